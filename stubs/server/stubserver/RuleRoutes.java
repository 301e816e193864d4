// 应用后端的替身（stand-in for the app's backend）：商家的积分等级、积分时间段规则、积分活动、充值规则。
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RuleRoutes
{
	public RuleRoutes(StubServer s) {
		// ---- 会员积分等级 ----
		// 列表：companyId → datas.memberScoreLevels（按所需积分从低到高）
		s.on("score/memberlevel/list", r -> {
			Long companyId = company(r, r.lng("companyId"));
			List<ScoreLevel> list = new ArrayList<>();
			for (ScoreLevel l : r.db.scoreLevels)
				if (l.companyId.equals(companyId))
					list.add(l);
			list.sort(Comparator.comparing((ScoreLevel l) -> l.maxScoreValue == null ? Long.MIN_VALUE : l.maxScoreValue));
			return StubServer.map("memberScoreLevels", list);
		});

		// 新增或（带 id）修改：companyId、title、remark、maxScoreValue；之后公司会员的等级按新的等级表重算
		s.on("score/memberlevel/update", r -> {
			Long companyId = company(r, r.lng("companyId"));
			String title = r.str("title");
			if (title == null || title.isEmpty())
				throw new Fail("请填写等级名称");
			ScoreLevel l;
			if (r.has("id")) {
				l = Db.byId(r.db.scoreLevels, r.lng("id"));
				if (l == null || !l.companyId.equals(companyId))
					throw new Fail("积分等级不存在");
				l.updateDateStr = Db.now();
			} else {
				l = new ScoreLevel();
				l.companyId = companyId;
				r.db.add(r.db.scoreLevels, l);
			}
			l.title = title;
			l.remark = r.str("remark");
			l.maxScoreValue = r.lng("maxScoreValue");
			for (Member m : r.db.members)
				if (m.companyId.equals(companyId))
					Rules.updateLevel(r.db, m);
			return StubServer.map("memberScoreLevel", l);
		});

		// ---- 时间段积分规则 ----
		s.on("score/rule/list/{companyId}", r -> {
			Long companyId = company(r, r.lng("companyId"));
			List<ScoreRule> list = new ArrayList<>();
			for (ScoreRule rule : Page.newestFirst(r.db.scoreRules))
				if (rule.companyId.equals(companyId))
					list.add(rule);
			return StubServer.map("scoreRules", list);
		});

		// 不带 id 新建（title、startTimeStr、endTimeStr、score、status、type 都要）；带 id 只改发来的字段
		s.on("score/rule/update/{companyId}", r -> {
			Long companyId = company(r, r.lng("companyId"));
			ScoreRule rule;
			boolean create = !r.has("id");
			if (create) {
				rule = new ScoreRule();
				rule.companyId = companyId;
			} else {
				rule = Db.byId(r.db.scoreRules, r.lng("id"));
				if (rule == null || !rule.companyId.equals(companyId))
					throw new Fail("积分规则不存在");
			}
			if (create || r.params.containsKey("title"))
				rule.title = r.str("title");
			if (create || r.params.containsKey("startTimeStr"))
				rule.startTimeStr = Rules.dateTime(r.str("startTimeStr"), "开始时间");
			if (create || r.params.containsKey("endTimeStr"))
				rule.endTimeStr = Rules.dateTime(r.str("endTimeStr"), "结束时间");
			if (create || r.params.containsKey("score")) {
				rule.score = r.dbl("score");
				if (rule.score == null)
					throw new Fail("请填写积分规则");
			}
			if (create || r.params.containsKey("type"))
				rule.type = oneOf(r.intg("type"), "奖励规则", ScoreRule.TYPE_TIME_ADD, ScoreRule.TYPE_TIME_DOUBLE);
			if (create || r.params.containsKey("status"))
				rule.status = oneOf(r.intg("status"), "是否启用", ScoreRule.STATUS_VALID, ScoreRule.STATUS_INVALID);
			if (rule.endTimeStr.compareTo(rule.startTimeStr) < 0)
				throw new Fail("结束时间不能早于开始时间");
			if (create)
				r.db.add(r.db.scoreRules, rule);
			else
				rule.updateDateStr = Db.now();
			return StubServer.map("scoreRule", rule);
		});

		// ---- 积分活动 ----
		s.on("score/activity/{companyId}", r -> activities(r));
		s.on("score/activity/{companyId}/{refreshTime}", r -> activities(r));

		s.on("score/activity/update", r -> {
			Long companyId = company(r, r.lng("companyId"));
			String title = r.str("title");
			if (title == null || title.isEmpty())
				throw new Fail("请填写活动标题");
			Activity a;
			if (r.has("id")) {
				a = Db.byId(r.db.activities, r.lng("id"));
				if (a == null || !a.companyId.equals(companyId))
					throw new Fail("活动不存在");
				a.updateDateStr = Db.now();
			} else {
				a = new Activity();
				a.companyId = companyId;
				r.db.add(r.db.activities, a);
			}
			a.title = title;
			a.content = r.str("content");
			return StubServer.map("activity", a);
		});

		s.on("score/activity/del/{companyId}/{id}", r -> {
			Long companyId = company(r, r.lng("companyId"));
			Activity a = Db.byId(r.db.activities, r.lng("id"));
			if (a == null || !a.companyId.equals(companyId))
				throw new Fail("活动不存在");
			r.db.activities.remove(a);
			return null;
		});

		// ---- 充值规则 ----
		s.on("rechargerule/list", r -> {
			Long companyId = company(r, r.lng("companyId"));
			List<RechargeRule> list = new ArrayList<>();
			for (RechargeRule rule : Page.newestFirst(r.db.rechargeRules))
				if (rule.companyId.equals(companyId))
					list.add(rule);
			return StubServer.map("rechargeRules", list);
		});

		// 不带 id：每个选中的门店（shopIds 以 ; 分隔）各建一条；带 id：改这一条（shopIds 为它的一个门店）
		s.on("rechargerule/update", r -> {
			User u = r.user();
			Company c = r.db.companyOf(u);
			if (c == null)
				throw new Fail("您还没有商家");
			String ids = r.str("shopIds");
			if (ids == null || ids.isEmpty() || ids.equals("null"))
				throw new Fail("请选择门店");
			List<Shop> shops = new ArrayList<>();
			for (String id : ids.split(";")) {
				Shop shop;
				try {
					shop = r.db.shop(Long.valueOf(id.trim()));
				} catch (NumberFormatException e) {
					throw new Fail("参数错误：shopIds");
				}
				if (shop == null || !shop.companyId.equals(c.id))
					throw new Fail("门店不存在");
				shops.add(shop);
			}
			RechargeRule rule = null;
			if (r.has("id")) {
				rule = Db.byId(r.db.rechargeRules, r.lng("id"));
				if (rule == null || !rule.companyId.equals(c.id))
					throw new Fail("充值规则不存在");
				if (shops.size() != 1)
					throw new Fail("只能选择一个门店");
			}
			String start = Rules.dateTime(r.str("startTimeStr"), "开始时间");
			String end = Rules.dateTime(r.str("endTimeStr"), "结束时间");
			if (end.compareTo(start) < 0)
				throw new Fail("结束时间不能早于开始时间");
			Double actual = r.dbl("actualMoney"), money = r.dbl("money");
			if (actual == null || money == null)
				throw new Fail("请填写充值金额和到账金额");
			if (actual <= 0 || money < actual)
				throw new Fail("到账金额不能少于充值金额");
			Integer type = oneOf(r.intg("type"), "充值方式", RechargeRule.TYPE_ALL, RechargeRule.TYPE_CASH, RechargeRule.TYPE_ALIPAY);
			Integer status = oneOf(r.intg("status"), "是否启用", RechargeRule.STATUS_VALID, RechargeRule.STATUS_INVALID);
			List<RechargeRule> saved = new ArrayList<>();
			for (Shop shop : shops) {
				if (rule == null) {
					RechargeRule n = new RechargeRule();
					n.companyId = c.id;
					r.db.add(r.db.rechargeRules, n);
					saved.add(n);
				} else {
					rule.updateDateStr = Db.now();
					saved.add(rule);
				}
				RechargeRule x = saved.get(saved.size() - 1);
				x.title = r.str("title");
				x.shop = shop;
				x.startTimeStr = start;
				x.endTimeStr = end;
				x.actualMoney = actual;
				x.money = money;
				x.type = type;
				x.status = status;
			}
			return StubServer.map("rechargeRules", saved);
		});
	}

	/** 会话用户须是该商家的店主 */
	static Long company(Req r, Long companyId) {
		User u = r.user();
		Company c = r.db.company(companyId);
		if (c == null || c.user != u)
			throw new Fail("无权操作该商家");
		return c.id;
	}

	private static Map<String, Object> activities(Req r) {
		Long companyId = company(r, r.lng("companyId"));
		List<Activity> list = new ArrayList<>();
		for (Activity a : Page.newestFirst(r.db.activities))
			if (a.companyId.equals(companyId))
				list.add(a);
		return Page.of(list, r);
	}

	private static Integer oneOf(Integer v, String name, int... allowed) {
		if (v != null)
			for (int a : allowed)
				if (a == v)
					return v;
		throw new Fail(name + "错误");
	}
}
