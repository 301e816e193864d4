// 应用后端的替身（stand-in for the app's backend）：商家的会员——按手机号找会员、会员列表、新增会员，
// 会员卡上的消费、充值、兑换记录。
package stubserver;

import static stubserver.StubServer.map;

import java.util.ArrayList;
import java.util.List;

public class MemberRoutes
{
	public MemberRoutes(StubServer s) {
		// 该商家里手机号为 mobile 的会员；不是会员时成功而没有 member
		s.on("member/find/{companyId}/{mobile}", r -> {
			User u = r.user();
			String mobile = r.str("mobile");
			if (!mobile.equals(u.mobile) && !mobile.equals(u.name))
				staffCompany(r, r.lng("companyId"));
			User found = r.db.userByName(mobile);
			return map("member", found == null ? null : r.db.memberOf(r.lng("companyId"), found));
		});

		// 会员列表：key 为手机号或姓名的一部分，新的在前
		s.on("member/list", r -> {
			Company c = staffCompany(r, r.lng("companyId"));
			String key = r.str("key");
			List<Member> list = new ArrayList<>();
			for (Member m : Page.newestFirst(r.db.members))
				if (m.companyId.equals(c.id) && (key == null || key.isEmpty()
						|| (m.realName != null && m.realName.contains(key))
						|| (m.user.mobile != null && m.user.mobile.contains(key))))
					list.add(m);
			return Page.of(list, r);
		});

		// 新增会员：key 为手机号；没有该用户则以手机号开一个（还没有密码的）账号
		s.on("member/{companyId}/add", r -> {
			Company c = staffCompany(r, r.lng("companyId"));
			String mobile = r.str("key");
			if (mobile == null || !mobile.matches("1\\d{10}"))
				throw new Fail("请输入正确的手机号码");
			if (!r.has("realName"))
				throw new Fail("请输入会员名");
			User u = r.db.userByName(mobile);
			if (u == null) {
				u = new User();
				u.name = mobile;
				u.mobile = mobile;
				u.nickName = r.str("realName");
				r.db.add(r.db.users, u);
			} else if (r.db.memberOf(c.id, u) != null)
				throw new Fail("该会员已存在");
			Member m = new Member();
			m.user = u;
			m.companyId = c.id;
			m.realName = r.str("realName");
			r.db.add(r.db.members, m);
			Rules.updateLevel(r.db, m);
			return map("member", m);
		});

		// 会员的消费（柜台消费与已付款订单），新的在前
		s.on("member/list/ViewConsume", r -> {
			Member m = visibleMember(r, r.lng("memberId"));
			List<ViewConsumes.ViewConsume> list = new ArrayList<>();
			for (ViewConsumes.ViewConsume v : ViewConsumes.list(r.db))
				if (m.id.equals(v.memberId))
					list.add(v);
			return Page.of(list, r);
		});

		s.on("member/rechargelog/{memberId}", r -> {
			Member m = visibleMember(r, r.lng("memberId"));
			List<RechargeLog> list = new ArrayList<>();
			for (RechargeLog log : Page.newestFirst(r.db.rechargeLogs))
				if (m.id.equals(log.memberId))
					list.add(log);
			return Page.of(list, r);
		});

		s.on("member/exchangelog/{memberId}", r -> {
			Member m = visibleMember(r, r.lng("memberId"));
			List<ExchangeLog> list = new ArrayList<>();
			for (ExchangeLog log : Page.newestFirst(r.db.exchangeLogs))
				if (m.id.equals(log.memberId))
					list.add(log);
			return Page.of(list, r);
		});
	}

	/** 会话用户是店主或店员的该商家 */
	static Company staffCompany(Req r, Long companyId) {
		User u = r.user();
		Company c = r.db.company(companyId);
		if (c == null)
			throw new Fail("商家不存在");
		if (c.user == u)
			return c;
		for (ShopUser su : r.db.shopUsersOf(u))
			if (su.shop.companyId.equals(c.id))
				return c;
		throw new Fail("没有该商家的权限");
	}

	/** 会员本人，或其商家的店主、店员能看的会员 */
	static Member visibleMember(Req r, Long memberId) {
		Member m = r.db.member(memberId);
		if (m == null)
			throw new Fail("会员不存在");
		if (m.user != r.user())
			staffCompany(r, m.companyId);
		return m;
	}
}
