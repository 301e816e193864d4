// 应用后端的替身（stand-in for the app's backend）：积分兑换商品，键名同应用的 entity.ExchangeGoods（该区的开发者补字段）。
package stubserver;

public class ExchangeGoods extends Rec
{
	public Long companyId;
}
