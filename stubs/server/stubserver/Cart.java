// 应用后端的替身（stand-in for the app's backend）：购物车条目，键名同应用的 entity.ShoppingCart（该区的开发者补字段）。
package stubserver;

public class Cart extends Rec
{
	public Long companyId;
	/** 购物车的标签：会员的手机号 */
	public String lable;
	public Goods goods;
	public Integer amount;
}
