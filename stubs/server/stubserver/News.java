// 应用后端的替身（stand-in for the app's backend）：商家新闻，键名同应用 NewsListFragment 读的 News。
package stubserver;

public class News extends Rec
{
	public Long companyId;
	public String title;
	public String content;
}
