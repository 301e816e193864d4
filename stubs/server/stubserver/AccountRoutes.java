// 应用后端的替身（stand-in for the app's backend）：账号与商家资料的接口——登录、注册、找回密码、
// 改手机号、改密码、改个人和商家资料、创建商家、首页统计。
package stubserver;

import static stubserver.StubServer.map;

public class AccountRoutes
{
	public AccountRoutes(StubServer s) {
		// 登录：name 为登录名或手机号；回复用户及其身份（店主的商家、店员账号、会员卡）
		s.on("user/login", r -> {
			User u = r.db.userByName(r.str("name"));
			if (u == null || u.password == null || !u.password.equals(r.str("password")))
				throw new Fail("用户名或密码错误");
			return map("sessionId", s.openSession(u),
					"user", u,
					"company", r.db.companyOf(u),
					"shopUsers", r.db.shopUsersOf(u),
					"members", r.db.membersOf(u));
		});

		// 门店所属的商家
		s.on("shop/find/company", r -> {
			Shop shop = r.db.shop(r.lng("shopId"));
			if (shop == null)
				throw new Fail("门店不存在");
			return map("company", r.db.company(shop.companyId));
		});

		// 注册或换绑手机号前发验证码：号码须未被使用
		s.on("user/regauthcode", r -> {
			String mobile = mobile(r);
			if (r.db.userByName(mobile) != null)
				throw new Fail("该手机号已注册");
			s.sendCode(mobile);
			return null;
		});

		s.on("user/register", r -> {
			String name = r.str("name");
			if (name == null || !name.matches("1\\d{10}"))
				throw new Fail("请输入正确的手机号码");
			if (r.db.userByName(name) != null)
				throw new Fail("该手机号已注册");
			String password = newPassword(r.str("password"), r.str("rePassword"));
			s.checkCode(name, r.str("authCode"));
			User u = new User();
			u.name = name;
			u.mobile = name;
			u.password = password;
			r.db.add(r.db.users, u);
			return null;
		});

		// 找回密码：号码须已注册
		s.on("member/forgetpwd/authcode", r -> {
			String mobile = mobile(r);
			if (r.db.userByName(mobile) == null)
				throw new Fail("该手机号未注册");
			s.sendCode(mobile);
			return null;
		});

		s.on("member/forgetpwd/reset", r -> {
			User u = r.db.userByName(r.str("mobile"));
			if (u == null)
				throw new Fail("该手机号未注册");
			String password = newPassword(r.str("newPwd"), r.str("reNewPwd"));
			s.checkCode(r.str("mobile"), r.str("authCode"));
			u.password = password;
			u.updateDateStr = Db.now();
			return null;
		});

		// 换绑手机号：验证码发往新号码；登录名原是旧号码的，一并改为新号码
		s.on("user/update/mobile", r -> {
			User u = r.user();
			String mobile = mobile(r);
			User other = r.db.userByName(mobile);
			if (other != null && other != u)
				throw new Fail("该手机号已注册");
			s.checkCode(mobile, r.str("authCode"));
			if (u.name != null && u.name.equals(u.mobile))
				u.name = mobile;
			u.mobile = mobile;
			u.updateDateStr = Db.now();
			return null;
		});

		// 改密码：type 0 登录密码，1 支付密码（还没设过支付密码时不核对旧密码）
		s.on("user/editpwd", r -> {
			User u = r.user();
			boolean pay = Integer.valueOf(1).equals(r.intg("type"));
			String old = pay ? u.payPassword : u.password;
			if (old != null && !old.equals(r.str("oldPassword")))
				throw new Fail("原密码错误");
			String password = newPassword(r.str("password"), r.str("rePassword"));
			if (pay)
				u.payPassword = password;
			else
				u.password = password;
			u.updateDateStr = Db.now();
			return null;
		});

		// 改本人资料的一项：sex / nickName / email / address
		s.on("user/update", r -> {
			User u = r.user();
			if (!u.id.equals(r.lng("id")))
				throw new Fail("只能修改自己的资料");
			if (r.params.containsKey("sex")) {
				Integer sex = r.intg("sex");
				if (sex == null || (sex != 0 && sex != 1))
					throw new Fail("性别不正确");
				u.sex = sex;
			} else if (r.params.containsKey("nickName"))
				u.nickName = r.str("nickName");
			else if (r.params.containsKey("email"))
				u.email = r.str("email");
			else if (r.params.containsKey("address"))
				u.address = r.str("address");
			else
				throw new Fail("没有要修改的资料");
			u.updateDateStr = Db.now();
			return map("user", u);
		});

		// 店主改商家资料的一项：name / contacts / telPhone / email / address
		s.on("company/update", r -> {
			Company c = ownCompany(r, r.lng("id"));
			if (r.params.containsKey("name")) {
				if (!r.has("name"))
					throw new Fail("请填写企业名称");
				c.name = r.str("name");
			} else if (r.params.containsKey("contacts"))
				c.contacts = r.str("contacts");
			else if (r.params.containsKey("telPhone"))
				c.telPhone = r.str("telPhone");
			else if (r.params.containsKey("email"))
				c.email = r.str("email");
			else if (r.params.containsKey("address"))
				c.address = r.str("address");
			else
				throw new Fail("没有要修改的资料");
			c.updateDateStr = Db.now();
			return map("company", c);
		});

		// 创建商家：会话用户成为店主，商家待审核
		s.on("company/register", r -> {
			User u = r.user();
			if (r.db.companyOf(u) != null)
				throw new Fail("您已创建过企业");
			if (!r.has("name"))
				throw new Fail("请填写企业名称");
			Company c = new Company();
			c.user = u;
			c.name = r.str("name");
			c.contacts = r.str("contacts");
			c.telPhone = r.str("telPhone");
			c.email = r.str("email");
			c.address = r.str("address");
			r.db.add(r.db.companies, c);
			return map("company", c);
		});

		// 首页：短信余额、今日充值、今日消费笔数与金额、会话用户的未读消息数
		s.on("info/company", r -> {
			User u = r.user();
			Company c = r.db.company(r.lng("companyId"));
			if (c == null)
				throw new Fail("商家不存在");
			double recharge = 0, income = 0;
			int trades = 0;
			for (RechargeLog log : r.db.rechargeLogs)
				if (c.id.equals(log.companyId) && Db.isToday(log))
					recharge += log.money;
			for (Consume cs : r.db.consumes)
				if (c.id.equals(cs.companyId) && Db.isToday(cs) && Integer.valueOf(Consume.STATUS_VALID).equals(cs.status)) {
					trades++;
					income += cs.money;
				}
			int unread = 0;
			for (Message m : r.db.messages)
				if (u.id.equals(m.userId) && Integer.valueOf(Message.STATUS_NOT_READ).equals(m.status))
					unread++;
			return map("clientUserId", u.id,
					"smsBalance", c.smsBalance.doubleValue(),
					"todayRecharge", String.format("%.2f", recharge),
					"todayTrade", (double) trades,
					"todayIncome", income,
					"accountBalance", c.rbalance / 100,
					"messages", unread);
		});
	}

	/** 参数 mobile，须是 11 位手机号 */
	static String mobile(Req r) {
		String mobile = r.str("mobile");
		if (mobile == null || !mobile.matches("1\\d{10}"))
			throw new Fail("请输入正确的手机号码");
		return mobile;
	}

	/** 新密码与确认密码：不能为空，须一致 */
	static String newPassword(String password, String rePassword) {
		if (password == null || password.isEmpty())
			throw new Fail("请输入密码");
		if (!password.equals(rePassword))
			throw new Fail("两次输入的密码不一致");
		return password;
	}

	/** 会话用户拥有的那家商家 */
	static Company ownCompany(Req r, Long companyId) {
		User u = r.user();
		Company c = r.db.company(companyId);
		if (c == null)
			throw new Fail("商家不存在");
		if (c.user != u)
			throw new Fail("无权修改该商家");
		return c;
	}
}
