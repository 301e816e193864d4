// 应用后端的替身（stand-in for the app's backend）：商家的记录与审批——消费审核、消费/充值/兑换记录、
// 消费退换与充值退款的审批（柜台的消费、充值、兑换和退换申请由柜台的接口记下）。
package stubserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RecordRoutes
{
	public RecordRoutes(StubServer s) {
		// 消费审核的列表：companyId [shopId] [approveStatus] [memberKey 手机号、姓名或小票号]，新的在前
		s.on("member/consume/query/{companyId}", r -> {
			Company c = company(r, false);
			List<Consume> list = new ArrayList<>();
			for (Consume co : newestFirst(r.db.consumes)) {
				if (!c.id.equals(co.companyId) || co.approveStatus == null || co.approveStatus == 2)
					continue;
				fill(r.db, co);
				if (r.has("shopId") && !r.lng("shopId").equals(co.shopId))
					continue;
				if (r.has("approveStatus") && !r.intg("approveStatus").equals(co.approveStatus))
					continue;
				if (r.has("memberKey") && !matches(r.str("memberKey"), co.memberName, co.memberMobile, co.tickerNo))
					continue;
				list.add(co);
			}
			return Page.of(list, r);
		});

		// 批准一笔待审核的消费：consumeId, approveStatus（1 通过，-1 不通过）
		s.on("approve/consume", r -> {
			User u = r.user();
			Consume co = Db.byId(r.db.consumes, r.lng("consumeId"));
			if (co == null)
				throw new Fail("消费记录不存在");
			if (r.db.company(co.companyId) == null || r.db.company(co.companyId).user != u)
				throw new Fail("没有权限");
			Integer status = r.intg("approveStatus");
			if (status == null || (status != 1 && status != -1))
				throw new Fail("审批状态不正确");
			if (co.approveStatus == null || co.approveStatus != 0)
				throw new Fail("该消费已审核");
			approveConsume(co, status, u);
			return null;
		});

		// 对账批准：companyId, maxMoney；从最早的待审核（未退货的）消费起依次批准，合计不超过对账金额
		s.on("approve/consumes", r -> {
			Company c = company(r, true);
			Double max = r.dbl("maxMoney");
			if (max == null || max <= 0)
				throw new Fail("请输入正确的对账金额");
			List<Consume> waiting = new ArrayList<>();
			for (Consume co : r.db.consumes)
				if (c.id.equals(co.companyId) && co.approveStatus != null && co.approveStatus == 0
						&& Integer.valueOf(Consume.STATUS_VALID).equals(co.status))
					waiting.add(co);
			waiting.sort((a, b) -> a.id.compareTo(b.id));
			double total = 0;
			int count = 0;
			for (Consume co : waiting) {
				if (total + co.money > max + 1e-9)
					break;
				total += co.money;
				approveConsume(co, 1, r.user());
				count++;
			}
			return StubServer.map("count", count, "money", total);
		});

		// 消费记录（柜台消费、订单付款和退货退回的负数消费；店员只看到自己门店的）：companyId [shopId] [type 支付类型]
		// [maxMoney 金额不超过它，0 即退款] [time] [memberKey 手机号或姓名]
		s.on("member/viewConsume/query", r -> {
			Company c = company(r, false);
			List<ViewConsumes.ViewConsume> all = ViewConsumes.list(r.db);
			List<Long> shops = visibleShops(r, c);
			List<ViewConsumes.ViewConsume> list = new ArrayList<>();
			for (ViewConsumes.ViewConsume v : all) {
				if (!c.id.equals(v.companyId) || (shops != null && !shops.contains(v.shopId)))
					continue;
				if (r.has("shopId") && !r.lng("shopId").equals(v.shopId))
					continue;
				if (r.has("type") && !r.str("type").equals(v.type))
					continue;
				if (r.has("maxMoney") && !(v.money <= r.dbl("maxMoney") && v.money < 0))
					continue;
				if (!inTime(r, v) || (r.has("memberKey") && !matches(r.str("memberKey"), v.memberName, v.memberMobile)))
					continue;
				list.add(v);
			}
			return Page.of(list, r);
		});

		// 充值记录（店员只看到自己门店的）：companyId [shopId] [type 1现金 2支付宝] [maxMoney 金额不超过它，0 即退款] [time] [memberKey]
		s.on("member/rechargelog/query/{companyId}", r -> {
			Company c = company(r, false);
			List<Long> shops = visibleShops(r, c);
			List<RechargeLog> list = new ArrayList<>();
			for (RechargeLog l : newestFirst(r.db.rechargeLogs)) {
				if (!c.id.equals(l.companyId) || (shops != null && !shops.contains(l.shopId)))
					continue;
				fill(r.db, l);
				if (r.has("shopId") && !r.lng("shopId").equals(l.shopId))
					continue;
				if (r.has("type") && !r.intg("type").equals(l.type))
					continue;
				if (r.has("maxMoney") && !(l.money <= r.dbl("maxMoney") && l.money < 0))
					continue;
				if (!inTime(r, l) || (r.has("memberKey") && !matches(r.str("memberKey"), l.memberName, l.memberMobile)))
					continue;
				list.add(l);
			}
			return Page.of(list, r);
		});

		// 兑换记录（店员只看到自己门店的）：companyId [shopId] [time] [memberKey]
		s.on("member/exchangelog/query/{companyId}", r -> {
			Company c = company(r, false);
			List<Long> shops = visibleShops(r, c);
			List<ExchangeLog> list = new ArrayList<>();
			for (ExchangeLog l : newestFirst(r.db.exchangeLogs)) {
				if (!c.id.equals(l.companyId) || (shops != null && !shops.contains(l.shopId)))
					continue;
				Member m = r.db.member(l.memberId);
				if (m != null) {
					l.memberName = m.realName;
					l.memberMobile = m.user == null ? null : m.user.mobile;
				}
				if (l.shopName == null && r.db.shop(l.shopId) != null)
					l.shopName = r.db.shop(l.shopId).name;
				if (r.has("shopId") && !r.lng("shopId").equals(l.shopId))
					continue;
				if (!inTime(r, l) || (r.has("memberKey") && !matches(r.str("memberKey"), l.memberName, l.memberMobile)))
					continue;
				list.add(l);
			}
			return Page.of(list, r);
		});

		// 消费退换申请：companyId [type 审批状态] [memberKey]；店员只看到自己门店的
		s.on("approve/query/goodsreturned", r -> {
			Company c = company(r, false);
			List<Long> shops = visibleShops(r, c);
			List<GoodsReturned> list = new ArrayList<>();
			for (GoodsReturned g : newestFirst(r.db.goodsReturns)) {
				if (!c.id.equals(g.companyId) || (shops != null && !shops.contains(g.shopId)))
					continue;
				if (g.consume != null)
					fill(r.db, g.consume);
				if (r.has("type") && !r.intg("type").equals(g.approveStatus))
					continue;
				if (r.has("memberKey") && (g.consume == null || !matches(r.str("memberKey"), g.consume.memberName, g.consume.memberMobile)))
					continue;
				list.add(g);
			}
			return Page.of(list, r);
		});

		// 审批消费退换：goodsReturnedId, status（1 批准，-1 不批准）, reason。批准即退货：
		// 消费记为退货，扣回它所得的积分，余额支付的退回余额，并记一笔负的消费和负的积分变动
		s.on("approve/goods/approve/{id}/{status}", r -> {
			User u = r.user();
			GoodsReturned g = Db.byId(r.db.goodsReturns, r.lng("id"));
			if (g == null)
				throw new Fail("申请不存在");
			if (r.db.company(g.companyId) == null || r.db.company(g.companyId).user != u)
				throw new Fail("没有权限");
			int status = approveStatus(r);
			if (g.approveStatus != 0)
				throw new Fail("该申请已审批");
			g.approveStatus = status;
			g.approveReason = r.str("reason");
			g.approveUserId = u.id;
			g.approveUserName = u.nickName;
			g.updateDateStr = Db.now();
			Consume co = g.consume;
			if (status == 1 && co != null) {
				Member m = r.db.member(co.memberId);
				double points = co.scoreLog != null ? co.scoreLog.score : Rules.consumePoints(r.db, co.companyId, co.money);
				co.status = Consume.STATUS_RETURNED;
				co.updateDateStr = Db.now();
				if (m != null) {
					m.score -= points;
					m.totalScore -= points;
					if (Integer.valueOf(1).equals(co.type))
						m.balance = Math.round((m.balance + co.money) * 100) / 100.0;
					m.updateDateStr = Db.now();
					Rules.updateLevel(r.db, m);
				}
				Consume back = new Consume();
				back.companyId = co.companyId;
				back.userId = co.userId;
				back.memberId = co.memberId;
				back.shopId = co.shopId;
				back.shopName = co.shopName;
				back.type = co.type;
				back.money = -co.money;
				back.status = Consume.STATUS_RETURNED;
				back.approveStatus = 2;
				back.tickerNo = co.tickerNo;
				r.db.add(r.db.consumes, back);
				fill(r.db, back);
				ScoreLog sl = new ScoreLog();
				sl.companyId = co.companyId;
				sl.memberId = co.memberId;
				sl.shopId = co.shopId;
				sl.shopName = co.shopName;
				sl.score = -points;
				back.scoreLog = r.db.add(r.db.scoreLogs, sl);
			}
			return null;
		});

		// 充值退款申请：companyId [type 审批状态] [memberKey]；店员只看到自己门店的
		s.on("approve/query/rechargereturned", r -> {
			Company c = company(r, false);
			List<Long> shops = visibleShops(r, c);
			List<RechargeReturned> list = new ArrayList<>();
			for (RechargeReturned g : newestFirst(r.db.rechargeReturns)) {
				if (!c.id.equals(g.companyId) || (shops != null && !shops.contains(g.shopId)))
					continue;
				if (g.rechargeLog != null)
					fill(r.db, g.rechargeLog);
				if (r.has("type") && !r.intg("type").equals(g.approveStatus))
					continue;
				if (r.has("memberKey") && (g.rechargeLog == null || !matches(r.str("memberKey"), g.rechargeLog.memberName, g.rechargeLog.memberMobile)))
					continue;
				list.add(g);
			}
			return Page.of(list, r);
		});

		// 审批充值退款：rechargeReturnedId, status（1 批准，-1 不批准）, reason。批准即从会员余额扣回
		// 那笔充值记入的金额，并记一笔负的充值
		s.on("approve/recharge/approve", r -> {
			User u = r.user();
			RechargeReturned g = Db.byId(r.db.rechargeReturns, r.lng("rechargeReturnedId"));
			if (g == null)
				throw new Fail("申请不存在");
			if (r.db.company(g.companyId) == null || r.db.company(g.companyId).user != u)
				throw new Fail("没有权限");
			int status = approveStatus(r);
			if (g.approveStatus != 0)
				throw new Fail("该申请已审批");
			RechargeLog l = g.rechargeLog;
			Member m = l == null ? null : r.db.member(l.memberId);
			if (status == 1 && m != null && m.balance < l.money - 1e-9)
				throw new Fail("会员余额不足，不能退款");
			g.approveStatus = status;
			g.approveReason = r.str("reason");
			g.approveUserId = u.id;
			g.updateDateStr = Db.now();
			if (status == 1 && l != null) {
				if (m != null) {
					m.balance = Math.round((m.balance - l.money) * 100) / 100.0;
					m.updateDateStr = Db.now();
				}
				RechargeLog back = new RechargeLog();
				back.companyId = l.companyId;
				back.memberId = l.memberId;
				back.shopId = l.shopId;
				back.shopName = l.shopName;
				back.type = l.type;
				back.money = -l.money;
				back.actualMoney = -l.actualMoney;
				r.db.add(r.db.rechargeLogs, back);
				fill(r.db, back);
			}
			return null;
		});
	}

	/** 新的在前：按创建时间，同一时刻按编号 */
	static <T extends Rec> List<T> newestFirst(List<T> list) {
		List<T> copy = new ArrayList<>(list);
		copy.sort(Comparator.comparing((T r) -> r.createDateStr == null ? "" : r.createDateStr).thenComparing(r -> r.id).reversed());
		return copy;
	}

	/** 请求的商家（路径或参数的 companyId）；会话用户须是其店主，或（ownerOnly 为假时）其门店的店员 */
	static Company company(Req r, boolean ownerOnly) {
		User u = r.user();
		Company c = r.db.company(r.lng("companyId"));
		if (c == null)
			throw new Fail("商家不存在");
		if (c.user == u)
			return c;
		if (!ownerOnly)
			for (ShopUser su : r.db.shopUsersOf(u))
				if (su.shop != null && c.id.equals(su.shop.companyId))
					return c;
		throw new Fail("没有权限");
	}

	/** 店主看全部门店（null），店员只看自己的门店 */
	private static List<Long> visibleShops(Req r, Company c) {
		User u = r.user();
		if (c.user == u)
			return null;
		List<Long> ids = new ArrayList<>();
		for (ShopUser su : r.db.shopUsersOf(u))
			if (su.shop != null)
				ids.add(su.shop.id);
		return ids;
	}

	private static int approveStatus(Req r) {
		Integer status = r.intg("status");
		if (status == null || (status != 1 && status != -1))
			throw new Fail("审批状态不正确");
		return status;
	}

	private static void approveConsume(Consume co, int status, User u) {
		co.approveStatus = status;
		co.actionUserId = u.id;
		co.actionUserName = u.nickName;
		co.updateDateStr = Db.now();
	}

	/** 补上会员姓名、手机号和门店名 */
	static void fill(Db db, Consume co) {
		Member m = db.member(co.memberId);
		if (m != null) {
			co.memberName = m.realName;
			co.memberMobile = m.user == null ? null : m.user.mobile;
		}
		if (co.shopName == null && db.shop(co.shopId) != null)
			co.shopName = db.shop(co.shopId).name;
	}

	static void fill(Db db, RechargeLog l) {
		Member m = db.member(l.memberId);
		if (m != null) {
			l.memberName = m.realName;
			l.memberMobile = m.user == null ? null : m.user.mobile;
		}
		if (l.shopName == null && db.shop(l.shopId) != null)
			l.shopName = db.shop(l.shopId).name;
	}

	/** 关键字是其中某个值的一部分 */
	static boolean matches(String key, String... values) {
		for (String v : values)
			if (v != null && v.contains(key))
				return true;
		return false;
	}

	/** time=day|week|month：今天、本周（周一起）、本月内创建的 */
	static boolean inTime(Req r, Rec rec) {
		String time = r.str("time");
		if (time == null || time.isEmpty())
			return true;
		LocalDate today = LocalDate.now();
		LocalDate from;
		switch (time) {
		case "day":
			from = today;
			break;
		case "week":
			from = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
			break;
		case "month":
			from = today.withDayOfMonth(1);
			break;
		default:
			throw new Fail("参数错误：time");
		}
		return rec.createDateStr != null && rec.createDateStr.compareTo(from.toString()) >= 0;
	}

}
