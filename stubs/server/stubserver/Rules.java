// 应用后端的替身（stand-in for the app's backend）：公司的积分与充值规则，柜台的消费、充值接口调用它们。
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Rules
{
	/**
	 * 一笔消费得的积分：消费金额取整，再按公司今天有效（启用且在起止日期内）的时间段规则，
	 * 先乘上各加倍规则（type 3）的倍数，再加上各增加规则（type 2）的积分。
	 */
	public static double consumePoints(Db db, long companyId, double money) {
		double points = Math.floor(money);
		double add = 0;
		for (ScoreRule rule : db.scoreRules)
			if (rule.companyId == companyId && Integer.valueOf(ScoreRule.STATUS_VALID).equals(rule.status)
					&& rule.score != null && today(rule.startTimeStr, rule.endTimeStr)) {
				if (Integer.valueOf(ScoreRule.TYPE_TIME_DOUBLE).equals(rule.type))
					points *= rule.score;
				else if (Integer.valueOf(ScoreRule.TYPE_TIME_ADD).equals(rule.type))
					add += rule.score;
			}
		return points + add;
	}

	/**
	 * 充值实付 money 时记入余额的金额：公司今天有效（启用且在起止日期内）、门店相符、
	 * 充值方式相符（或为所有方式）且实付金额等于 money 的规则，记入它的到账金额；没有则记入 money。
	 */
	public static double rechargeCredit(Db db, long companyId, long shopId, int payType, double money) {
		for (RechargeRule rule : db.rechargeRules)
			if (rule.companyId == companyId && Integer.valueOf(RechargeRule.STATUS_VALID).equals(rule.status)
					&& rule.shop != null && rule.shop.id == shopId
					&& (Integer.valueOf(RechargeRule.TYPE_ALL).equals(rule.type) || Integer.valueOf(payType).equals(rule.type))
					&& rule.actualMoney != null && rule.actualMoney == money && rule.money != null
					&& today(rule.startTimeStr, rule.endTimeStr))
				return rule.money;
		return money;
	}

	/**
	 * 会员的等级随其累计积分：所需积分不超过累计积分的等级中最高的那个，一个也没达到则没有等级；
	 * 公司没有设等级时不变。
	 */
	public static void updateLevel(Db db, Member member) {
		ScoreLevel best = null;
		boolean any = false;
		double total = member.totalScore == null ? 0 : member.totalScore;
		for (ScoreLevel level : db.scoreLevels)
			if (level.companyId.equals(member.companyId) && level.maxScoreValue != null) {
				any = true;
				if (level.maxScoreValue <= total && (best == null || level.maxScoreValue > best.maxScoreValue))
					best = level;
			}
		if (any)
			member.level = best == null ? null : best.title;
	}

	/** 今天是否在起止日期之内（按日比较，两端都含） */
	static boolean today(String start, String end) {
		String today = Db.today();
		return start != null && end != null && start.substring(0, 10).compareTo(today) <= 0
				&& end.substring(0, 10).compareTo(today) >= 0;
	}

	/**
	 * 应用发来的日期时间如 "2024-3-7 0:0:0"（不补零），或回显的 "2024-03-07 00:00:00"，统一成 yyyy-MM-dd HH:mm:ss。
	 * 只读开头的日期时间，后面多出的文字不管（应用改规则时会在回显的时间后再接一个 " 0:0:0"）。
	 */
	static String dateTime(String s, String name) {
		if (s == null || s.trim().isEmpty())
			throw new Fail("请选择" + name);
		try {
			SimpleDateFormat in = new SimpleDateFormat("y-M-d H:m:s");
			in.setLenient(false);
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(in.parse(s.trim()));
		} catch (ParseException e) {
			throw new Fail(s.contains("-") ? name + "格式错误" : "请选择" + name);
		}
	}
}
