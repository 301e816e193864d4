// 应用后端的替身（stand-in for the app's backend）：支付宝计费替身的一笔充值交易（扫码付款）。
// 生成时未付款；只有测试自己调用 CounterRoutes.payAlipay 才会标为已付，并给会员记入余额。
package stubserver;

public class AlipayTrade extends Rec
{
	/** 交易号，二维码内容和图片地址里用它 */
	public String tradeNo;
	public Long companyId;
	public Long shopId;
	public Long memberId;
	public Double money = 0.0;
	public boolean paid;
	/** 付款后记下的充值记录 */
	public RechargeLog rechargeLog;
}
