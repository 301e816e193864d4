// 应用后端的替身（stand-in for the app's backend）：积分活动，键名同应用的 entity.Activity（该区的开发者补字段）。
package stubserver;

public class Activity extends Rec
{
	public Long companyId;
	public String title;
	public String content;
}
