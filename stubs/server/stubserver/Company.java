// 应用后端的替身（stand-in for the app's backend）：商家，键名同应用的 entity.Company。user 为商家用户（店主）。
package stubserver;

public class Company extends Rec
{
	public static final int TYPE_DEFAULT = 1;
	public static final int TYPE_APPROVE = 2;

	public User user;
	public String name;
	public String email;
	public Double rbalance = 0.0;
	public Double totalDeposits = 0.0;
	public Double accumulatedSurplus = 0.0;
	public Double overSpend = 0.0;
	/** 短信余额（条） */
	public Long smsBalance = 0L;
	public String contacts;
	public String address;
	public String telPhone;
	/** 1待审核 2已审核 */
	public Integer type = TYPE_DEFAULT;
}
