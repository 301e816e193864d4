// 应用后端的替身（stand-in for the app's backend）：充值退款申请，键名同应用的 entity.RechargeReturned（该区的开发者补字段）。
package stubserver;

public class RechargeReturned extends Rec
{
	public Long companyId;
}
