// 应用后端的替身（stand-in for the app's backend）：门店店员账号（门店 + 用户），键名同应用的 entity.ShopUser。
package stubserver;

public class ShopUser extends Rec
{
	public User user;
	public Shop shop;
	public String userName;
}
