// 应用后端的替身（stand-in for the app's backend）：会员自己的页面——所在商家、会员卡、积分记录、消费与充值总额。
package stubserver;

import static stubserver.StubServer.map;

import java.util.ArrayList;
import java.util.List;

public class MemberHomeRoutes
{
	public MemberHomeRoutes(StubServer s) {
		// 登录用户是会员的商家，按入会先后
		s.on("member/companies", r -> {
			List<Company> companies = new ArrayList<>();
			for (Member m : r.db.membersOf(r.user()))
				companies.add(r.db.company(m.companyId));
			return map("companies", companies);
		});

		// 自己的一张会员卡（余额、积分）
		s.on("member/{memberId}", r -> map("member", own(r)));

		// 会员卡的积分记录，新的在前
		s.on("member/scorelog/list", r -> {
			Member m = own(r);
			List<ScoreLog> list = new ArrayList<>();
			for (ScoreLog l : Page.newestFirst(r.db.scoreLogs))
				if (m.id.equals(l.memberId))
					list.add(l);
			return Page.of(list, r);
		});

		// 会员卡的消费总额：消费记录（member/list/ViewConsume 列出的柜台消费和已付款订单）之和
		s.on("member/consumeMoney", r -> {
			Member m = own(r);
			double sum = 0;
			for (ViewConsumes.ViewConsume v : ViewConsumes.list(r.db))
				if (m.id.equals(v.memberId))
					sum += v.money;
			return map("consumeSum", Math.round(sum * 100) / 100.0);
		});

		// 会员卡的充值总额（到账金额之和）和余额
		s.on("member/rechargeMoney", r -> {
			Member m = own(r);
			double sum = 0;
			for (RechargeLog l : r.db.rechargeLogs)
				if (m.id.equals(l.memberId))
					sum += l.money;
			return map("rechargeSum", Math.round(sum * 100) / 100.0, "balance", m.balance);
		});
	}

	/** 参数 memberId 的会员卡，须是登录用户自己的 */
	static Member own(Req r) {
		User u = r.user();
		Member m = r.db.member(r.lng("memberId"));
		if (m == null)
			throw new Fail("会员不存在");
		if (m.user != u)
			throw new Fail("不是您的会员卡");
		return m;
	}
}
