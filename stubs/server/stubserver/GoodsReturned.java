// 应用后端的替身（stand-in for the app's backend）：消费退货申请，键名同应用的 entity.GoodsReturned（该区的开发者补字段）。
package stubserver;

public class GoodsReturned extends Rec
{
	public Long companyId;
}
