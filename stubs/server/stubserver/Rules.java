// 应用后端的替身（stand-in for the app's backend）：公司的积分与充值规则，柜台的消费、充值接口调用它们。
package stubserver;

public class Rules
{
	/** 一笔消费得的积分（公司的时间段规则、会员等级） */
	public static double consumePoints(Db db, long companyId, double money) {
		return Math.floor(money);
	}

	/** 充值实付 money 时记入余额的金额（有效的充值规则：日期、店铺、支付方式） */
	public static double rechargeCredit(Db db, long companyId, long shopId, int payType, double money) {
		return money;
	}

	/** 会员的等级随其累计积分 */
	public static void updateLevel(Db db, Member member) {
	}
}
