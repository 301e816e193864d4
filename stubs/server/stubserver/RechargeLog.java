// 应用后端的替身（stand-in for the app's backend）：充值记录，键名同应用的 entity.RechargeLog（companyId 只为服务端统计）。
package stubserver;

public class RechargeLog extends Rec
{
	public Long companyId;
	public Long memberId;
	public Long shopId;
	public String shopName;
	public Integer type;
	public Double money = 0.0;
	public Double actualMoney = 0.0;
	public String memberName;
	public String memberMobile;
}
