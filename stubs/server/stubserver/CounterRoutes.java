// 应用后端的替身（stand-in for the app's backend）：门店柜台——消费、充值（现金、支付宝）、积分兑换、退换申请。
// 支付宝是计费替身：alipay/payqrcode 开一笔未付款的交易并给出二维码图片的地址（图片在本服务器上，zxing 画成 PNG），
// 只有测试自己调用 payAlipay 才会把它标为已付并给会员记入余额。
package stubserver;

import static stubserver.StubServer.map;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class CounterRoutes
{
	/** 充值方式，同应用的 entity.RechargeLog */
	public static final int RECHARGE_CASH = 1;
	public static final int RECHARGE_ALIPAY = 2;
	/** 二维码图片的路径前缀（GET，回 PNG） */
	private static final String QRCODE_PATH = "/app/alipay/qrcode/";

	private final StubServer server;

	public CounterRoutes(StubServer s) {
		this.server = s;
		s.onImage(QRCODE_PATH, this::qrcode);

		// 会员消费：shopId, memberId, amount, type(0现金 1余额 2POS), tickNo（小票号，可能是文字 "null"）, 余额支付带 authCode（支付密码）
		s.on("shop/consume", r -> {
			Shop shop = shopOf(r);
			Member m = memberOf(r, shop);
			double money = money(r, "消费金额不规范");
			Integer type = r.intg("type");
			if (type == null || type < 0 || type > 2)
				throw new Fail("支付方式错误");
			if (type == 1) {
				if (m.user.payPassword == null || !m.user.payPassword.equals(r.str("authCode")))
					throw new Fail("支付密码错误");
				if (m.balance < money)
					throw new Fail("会员余额不足");
				m.balance = round(m.balance - money);
			}
			Company company = r.db.company(shop.companyId);
			Consume c = new Consume();
			c.companyId = shop.companyId;
			c.userId = company.user.id;
			c.memberId = m.id;
			c.shopId = shop.id;
			c.shopName = shop.name;
			c.type = type;
			c.money = money;
			c.memberName = m.realName;
			c.memberMobile = m.user.mobile;
			String tickNo = r.str("tickNo");
			c.tickerNo = tickNo == null || tickNo.isEmpty() || tickNo.equals("null") ? null : tickNo;
			// 需审核的商家（type 2）：消费等待审核；其余不需要审核
			c.approveStatus = company.type != null && company.type == Company.TYPE_APPROVE ? 0 : 2;
			double points = Rules.consumePoints(r.db, shop.companyId, money);
			c.scoreLog = scoreLog(r.db, shop, m, points);
			m.score += points;
			m.totalScore += points;
			m.updateDateStr = Db.now();
			Rules.updateLevel(r.db, m);
			r.db.add(r.db.consumes, c);
			return map("consume", c, "member", m);
		});

		// 现金充值：shopId, memberId, amount, type（应用发 0，即现金）
		s.on("shop/recharege", r -> {
			Shop shop = shopOf(r);
			Member m = memberOf(r, shop);
			double money = money(r, "充值金额不规范");
			Integer type = r.intg("type");
			if (type == null || type != 0 && type != RECHARGE_CASH)
				throw new Fail("充值方式错误");
			RechargeLog log = recharge(r.db, shop, m, RECHARGE_CASH, money);
			return map("rechargeLog", log, "member", m);
		});

		// 积分兑换：shopId, memberId, amount（件数）, goodsId
		s.on("shop/exchange", r -> {
			Shop shop = shopOf(r);
			Member m = memberOf(r, shop);
			ExchangeGoods g = Db.byId(r.db.exchangeGoods, r.lng("goodsId"));
			if (g == null || !g.companyId.equals(shop.companyId) || Integer.valueOf(ExchangeGoods.DEL_FLAG_DELETED).equals(g.delFlag)
					|| g.shop != null && g.shop != shop)
				throw new Fail("商品不存在");
			Integer n = r.intg("amount");
			if (n == null)
				n = 1;
			if (n < 1)
				throw new Fail("兑换数量不规范");
			if (g.amount == null || g.amount < n)
				throw new Fail("商品库存不足");
			double need = g.score * n;
			if (m.score < need)
				throw new Fail("会员积分不足");
			if (g.exchangeTimes != null && g.exchangeTimes > 0) {
				int done = 0;
				for (ExchangeLog l : r.db.exchangeLogs)
					if (m.id.equals(l.memberId) && g.id.equals(l.goodsId))
						done += l.amount;
				if (done + n > g.exchangeTimes)
					throw new Fail("已超过该商品的兑换次数");
			}
			m.score -= need;
			m.updateDateStr = Db.now();
			g.amount -= n;
			g.updateDateStr = Db.now();
			scoreLog(r.db, shop, m, -need);
			ExchangeLog log = new ExchangeLog();
			log.companyId = shop.companyId;
			log.memberId = m.id;
			log.shopId = shop.id;
			log.shopName = shop.name;
			log.goodsId = g.id;
			log.goodsName = g.goodsName;
			log.memberName = m.realName;
			log.memberMobile = m.user.mobile;
			log.score = need;
			log.amount = n;
			r.db.add(r.db.exchangeLogs, log);
			return map("exchangeLog", log, "member", m);
		});

		// 支付宝充值：amount, shopId, memberId → 一笔未付款的交易及其二维码图片地址
		s.on("alipay/payqrcode", r -> {
			Shop shop = shopOf(r);
			Member m = memberOf(r, shop);
			double money = money(r, "充值金额不规范");
			AlipayTrade t = new AlipayTrade();
			t.companyId = shop.companyId;
			t.shopId = shop.id;
			t.memberId = m.id;
			t.money = money;
			r.db.add(r.db.alipayTrades, t);
			t.tradeNo = "WM" + t.createDateStr.replaceAll("\\D", "") + t.id;
			return map("qrcodeUrl", server.url() + "alipay/qrcode/" + t.tradeNo + ".png", "tradeNo", t.tradeNo);
		});

		// 可申请退换的消费：companyId, shopId, 可选 key（会员手机号），分页；每条带它最近的退换申请
		s.on("approve/list/consume", r -> {
			Shop shop = shopOf(r);
			String key = r.str("key");
			List<Consume> list = new ArrayList<>();
			for (Consume c : Page.newestFirst(r.db.consumes))
				if (shop.id.equals(c.shopId) && Integer.valueOf(Consume.STATUS_VALID).equals(c.status)
						&& (key == null || key.isEmpty() || c.memberMobile != null && c.memberMobile.contains(key)))
					list.add(c);
			Map<String, Object> page = Page.of(list, r);
			content(page).replaceAll(c -> map("consume", c, "goodsReturned", returnOf(r.db, (Consume) c)));
			return page;
		});

		// 可申请退款的充值（不含退款记录）：companyId, shopId, 可选 key，分页；每条带它最近的退款申请
		s.on("approve/list/recharge", r -> {
			Shop shop = shopOf(r);
			String key = r.str("key");
			List<RechargeLog> list = new ArrayList<>();
			for (RechargeLog l : Page.newestFirst(r.db.rechargeLogs))
				if (shop.id.equals(l.shopId) && l.money > 0
						&& (key == null || key.isEmpty() || l.memberMobile != null && l.memberMobile.contains(key)))
					list.add(l);
			Map<String, Object> page = Page.of(list, r);
			content(page).replaceAll(l -> map("rechargeLog", l, "rechargeReturned", returnOf(r.db, (RechargeLog) l)));
			return page;
		});

		// 消费退换申请：consumeId, reason → 待审批的 GoodsReturned
		s.on("approve/goods/apply", r -> {
			User u = r.user();
			Consume c = Db.byId(r.db.consumes, r.lng("consumeId"));
			if (c == null)
				throw new Fail("消费记录不存在");
			Shop shop = access(r, c.shopId);
			String reason = reason(r);
			if (!Integer.valueOf(Consume.STATUS_VALID).equals(c.status))
				throw new Fail("该消费已退货或作废");
			if (returnOf(r.db, c) != null)
				throw new Fail("该消费已申请过退换");
			GoodsReturned g = new GoodsReturned();
			g.companyId = c.companyId;
			g.shopId = shop.id;
			g.shopName = shop.name;
			g.consume = c;
			g.scoreLog = c.scoreLog;
			g.applicationUserId = u.id;
			g.applicationUserName = u.nickName;
			g.applicationReason = reason;
			g.approveStatus = 0;
			return map("goodsReturned", r.db.add(r.db.goodsReturns, g));
		});

		// 充值退款申请：rechargeLogId, reason → 待审批的 RechargeReturned
		s.on("approve/recharge/apply", r -> {
			User u = r.user();
			RechargeLog l = Db.byId(r.db.rechargeLogs, r.lng("rechargeLogId"));
			if (l == null || l.money <= 0)
				throw new Fail("充值记录不存在");
			Shop shop = access(r, l.shopId);
			String reason = reason(r);
			if (returnOf(r.db, l) != null)
				throw new Fail("该充值已申请过退款");
			RechargeReturned rr = new RechargeReturned();
			rr.companyId = l.companyId;
			rr.shopId = shop.id;
			rr.shopName = shop.name;
			rr.rechargeLog = l;
			rr.applicationUserId = u.id;
			rr.applicationReason = reason;
			rr.approveStatus = 0;
			return map("rechargeReturned", r.db.add(r.db.rechargeReturns, rr));
		});
	}

	/**
	 * 计费替身：把交易标为已付（只由测试调用，代替支付宝的付款通知），按充值规则给会员记入余额并记一条支付宝充值记录。
	 */
	public static RechargeLog payAlipay(StubServer s, String tradeNo) {
		synchronized (s) {
			Db db = s.db();
			for (AlipayTrade t : db.alipayTrades)
				if (t.tradeNo.equals(tradeNo)) {
					if (t.paid)
						throw new IllegalStateException("交易已付款：" + tradeNo);
					t.paid = true;
					t.updateDateStr = Db.now();
					t.rechargeLog = recharge(db, db.shop(t.shopId), db.member(t.memberId), RECHARGE_ALIPAY, t.money);
					return t.rechargeLog;
				}
			throw new IllegalArgumentException("没有这笔交易：" + tradeNo);
		}
	}

	/** 充值：按有效的充值规则记入余额，记一条充值记录（money 到账，actualMoney 实付） */
	static RechargeLog recharge(Db db, Shop shop, Member m, int payType, double money) {
		double credit = round(Rules.rechargeCredit(db, shop.companyId, shop.id, payType, money));
		m.balance = round(m.balance + credit);
		m.updateDateStr = Db.now();
		RechargeLog log = new RechargeLog();
		log.companyId = shop.companyId;
		log.memberId = m.id;
		log.shopId = shop.id;
		log.shopName = shop.name;
		log.type = payType;
		log.money = credit;
		log.actualMoney = money;
		log.memberName = m.realName;
		log.memberMobile = m.user.mobile;
		return db.add(db.rechargeLogs, log);
	}

	/** 记一笔积分变动（会员的积分记录） */
	static ScoreLog scoreLog(Db db, Shop shop, Member m, double score) {
		ScoreLog log = new ScoreLog();
		log.companyId = shop.companyId;
		log.memberId = m.id;
		log.shopId = shop.id;
		log.shopName = shop.name;
		log.score = score;
		return db.add(db.scoreLogs, log);
	}

	/** 参数 shopId 的门店，会话用户须是它的店员或其商家的店主 */
	private static Shop shopOf(Req r) {
		return access(r, r.lng("shopId"));
	}

	private static Shop access(Req r, Long shopId) {
		User u = r.user();
		Shop shop = shopId == null ? null : r.db.shop(shopId);
		if (shop == null)
			throw new Fail("门店不存在");
		Company c = r.db.company(shop.companyId);
		if (c != null && c.user == u)
			return shop;
		for (ShopUser su : r.db.shopUsersOf(u))
			if (su.shop == shop)
				return shop;
		throw new Fail("无权操作该门店");
	}

	/** 参数 memberId 的会员，须是门店所属商家的会员 */
	private static Member memberOf(Req r, Shop shop) {
		Member m = r.db.member(r.lng("memberId"));
		if (m == null || !m.companyId.equals(shop.companyId))
			throw new Fail("会员不存在");
		return m;
	}

	/** 参数 amount：正的金额，至多两位小数 */
	private static double money(Req r, String message) {
		String v = r.str("amount");
		if (v == null || !v.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(v) <= 0)
			throw new Fail(message);
		return Double.parseDouble(v);
	}

	private static String reason(Req r) {
		String reason = r.str("reason");
		if (reason == null || reason.trim().isEmpty())
			throw new Fail("请填写申请原因");
		return reason;
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> content(Map<String, Object> page) {
		return (List<Object>) ((Map<String, Object>) page.get("pages")).get("content");
	}

	/** 消费最近的退换申请，没有为 null */
	static GoodsReturned returnOf(Db db, Consume c) {
		GoodsReturned last = null;
		for (GoodsReturned g : db.goodsReturns)
			if (g.consume == c)
				last = g;
		return last;
	}

	/** 充值最近的退款申请，没有为 null */
	static RechargeReturned returnOf(Db db, RechargeLog l) {
		RechargeReturned last = null;
		for (RechargeReturned rr : db.rechargeReturns)
			if (rr.rechargeLog == l)
				last = rr;
		return last;
	}

	/** 交易的二维码图片（zxing 画），没有这笔交易为 null */
	private BufferedImage qrcode(String name) throws WriterException {
		String tradeNo = name.replace(".png", "");
		AlipayTrade trade = null;
		synchronized (server) {
			for (AlipayTrade t : server.db().alipayTrades)
				if (t.tradeNo.equals(tradeNo))
					trade = t;
		}
		System.out.println("[支付宝替身] 二维码 " + tradeNo + (trade == null ? " → 没有这笔交易" : ""));
		if (trade == null)
			return null;
		BitMatrix matrix = new QRCodeWriter().encode("https://qr.alipay.example/" + trade.tradeNo + "?amount=" + trade.money,
				BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++)
			for (int y = 0; y < matrix.getHeight(); y++)
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
		return image;
	}
}
