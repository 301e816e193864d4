// 应用后端的替身（stand-in for the app's backend）：充值退款申请，键名同应用的 entity.RechargeReturned（该区的开发者补字段）。
package stubserver;

public class RechargeReturned extends Rec
{
	public Long companyId;
	public Long shopId;
	public String shopName;
	public RechargeLog rechargeLog;
	public Long applicationUserId;
	public String applicationReason;
	/** 0待审批 1通过 -1不通过 */
	public Integer approveStatus = 0;
	public Long approveUserId;
	public String approveReason;
}
