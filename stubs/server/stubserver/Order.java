// 应用后端的替身（stand-in for the app's backend）：订单，键名同应用的 entity.Order（该区的开发者补字段）。
package stubserver;

public class Order extends Rec
{
	public Long companyId;
}
