// 应用后端的替身（stand-in for the app's backend）：门店，键名同应用的 entity.Shop。
package stubserver;

public class Shop extends Rec
{
	public Long companyId;
	public String name;
	public String address;
	/** "1"直营 "0"微店 "2"加盟 */
	public String type;
	/** 名称拼音，首字母用于分组 */
	public String ad;
}
