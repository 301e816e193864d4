// 应用后端的替身（stand-in for the app's backend）：充值规则，键名同应用的 entity.RechargeRule（该区的开发者补字段）。
package stubserver;

public class RechargeRule extends Rec
{
	/** 所有充值方式 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_CASH = 1;
	public static final int TYPE_ALIPAY = 2;
	public static final int STATUS_VALID = 1;
	public static final int STATUS_INVALID = 2;

	public Long companyId;
	public String title;
	/** yyyy-MM-dd HH:mm:ss */
	public String startTimeStr;
	public String endTimeStr;
	public Integer type;
	public Integer status;
	public Shop shop;
	/** 实付金额 */
	public Double actualMoney = 0.0;
	/** 到账金额 */
	public Double money = 0.0;
}
