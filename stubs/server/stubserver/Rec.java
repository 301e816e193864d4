// 应用后端的替身（stand-in for the app's backend）：所有记录的基类，键名同应用的 entity.Describertable。
package stubserver;

public class Rec
{
	public Long id;
	public String createDateStr;
	public String updateDateStr;
}
