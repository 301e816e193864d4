// 应用后端的替身（stand-in for the app's backend）：订单——由购物车下单、列表、查询、发货、关闭、退货，
// 以及付款：现金、会员余额（支付密码）、支付宝条码。支付宝（收单）是个替身：付款码只有被测试自己调用
// alipayPaid(...) 标为已付时才算付款成功，否则答“未付款”。购物车与商品图片见 CartRoutes。
package stubserver;

import static stubserver.StubServer.map;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

public class OrderRoutes
{
	/** 支付宝替身：每份数据（reset 后换新）里已由顾客付款的付款码 */
	private static final Map<Db, Set<String>> ALIPAY_PAID = new WeakHashMap<>();

	/** 支付宝替身：把付款码 authCode 标为顾客已付款（供测试调用），一个码只能付一次 */
	public static synchronized void alipayPaid(StubServer s, String authCode) {
		ALIPAY_PAID.computeIfAbsent(s.db(), k -> new HashSet<>()).add(authCode);
	}

	private static synchronized boolean alipayCharge(Db db, String authCode) {
		Set<String> paid = ALIPAY_PAID.get(db);
		return paid != null && paid.remove(authCode);
	}

	private final CartRoutes cart;

	public OrderRoutes(StubServer s) {
		cart = new CartRoutes(s);

		// 由购物车下单：key（会员手机号）、shopId、shoppingCartIds、recieveType；选中的行离开购物车
		s.on("order/createbykey", r -> {
			Shop shop = r.db.shop(r.lng("shopId"));
			if (shop == null)
				throw new Fail("门店不存在");
			Member member = CartRoutes.member(r.db, shop.companyId, r.str("key"));
			if (member == null)
				throw new Fail("该用户未注册");
			List<Cart> lines = CartRoutes.lines(r, r.str("shoppingCartIds"));
			if (lines.isEmpty())
				throw new Fail("请选择要结算的商品");
			Order o = new Order();
			o.companyId = shop.companyId;
			o.shopId = shop.id;
			o.shopName = shop.name;
			o.memberId = member.id;
			o.memberName = member.realName;
			o.memberMobile = member.user.mobile;
			o.recieveType = r.str("recieveType");
			double total = 0;
			for (Cart line : lines) {
				if (!line.companyId.equals(shop.companyId) || !line.lable.equals(member.user.mobile))
					throw new Fail("购物车里没有该商品");
				Order.Detail d = new Order.Detail();
				d.id = r.db.nextId();
				d.goods = line.goods;
				d.count = line.amount;
				o.orderDetails.add(d);
				total += line.goods.price * line.amount;
			}
			o.shouldPay = Math.round(total * 100) / 100.0;
			r.db.add(r.db.orders, o);
			r.db.carts.removeAll(lines);
			return map("orders", List.of(o));
		});

		// 订单列表：companyId，可选 shopId、status、memberMobile、orderId、payType，分页，新的在前
		s.on("order/list", r -> {
			Long companyId = r.lng("companyId");
			if (!CartRoutes.companies(r).contains(companyId))
				throw new Fail("无权查看该商家的订单");
			Long shopId = r.lng("shopId"), orderId = r.lng("orderId");
			String status = r.str("status"), mobile = r.str("memberMobile"), payType = r.str("payType");
			List<Order> list = new ArrayList<>();
			for (Order o : Page.newestFirst(r.db.orders))
				if (o.companyId.equals(companyId) && (shopId == null || shopId.equals(o.shopId))
						&& (orderId == null || orderId.equals(o.id))
						&& (!r.has("status") || status.equals(o.status))
						&& (!r.has("memberMobile") || mobile.equals(o.memberMobile))
						&& (!r.has("payType") || payType.equals(o.payType)))
					list.add(linked(r.db, o));
			return Page.of(list, r);
		});

		// 一个订单及其会员：orderId
		s.on("order/query", r -> {
			r.user();
			return reply(r, order(r));
		});

		// 发货：orderId、deliverNo、deliverCompany；等待发货 → 交易完成
		s.on("order/deliver", r -> {
			Order o = order(r, Order.DELIVERING, "订单不是等待发货状态");
			if (!r.has("deliverNo") || !r.has("deliverCompany"))
				throw new Fail("请填写快递单号和快递公司");
			o.deliverNo = r.str("deliverNo");
			o.deliverCompany = r.str("deliverCompany");
			return reply(r, move(o, Order.SUCCESS));
		});

		// 关闭：orderId；只有等待付款的订单
		s.on("order/close", r -> reply(r, move(order(r, Order.PAYING, "只有等待付款的订单可以关闭"), Order.CLOSE)));

		// 退货：orderId、actionUserId；交易完成或申请退货 → 退货完成，退回所付的钱（余额付的回到余额）和所得积分
		s.on("order/return", r -> {
			Order o = order(r, o2 -> o2.status.equals(Order.SUCCESS) || o2.status.equals(Order.APPLY_RETURN), "订单不能退货");
			Member m = r.db.member(o.memberId);
			if (Order.MEMBER_SAVING.equals(o.payType))
				m.balance = Math.round((m.balance + o.actualPay) * 100) / 100.0;
			if (o.score != null) {
				CounterRoutes.scoreLog(r.db, r.db.shop(o.shopId), m, -o.score);
				m.score -= o.score;
				m.totalScore -= o.score;
				Rules.updateLevel(r.db, m);
			}
			o.actionUserId = r.user().id;
			return reply(r, move(o, Order.RETURN));
		});

		// 现金付款：orderId、shopId、money（收款金额，不少于应付）
		s.on("pay/cash", r -> {
			Order o = order(r, Order.PAYING, "订单不是等待付款状态");
			Double money = r.dbl("money");
			if (money == null || money < o.shouldPay)
				throw new Fail("收款金额不足");
			return reply(r, pay(r, o, Order.CASH));
		});

		// 会员余额付款：orderId、shopId、authCode（会员的支付密码）
		s.on("pay/saving", r -> {
			Order o = order(r, Order.PAYING, "订单不是等待付款状态");
			Member m = r.db.member(o.memberId);
			if (m.user.payPassword == null || !m.user.payPassword.equals(r.str("authCode")))
				throw new Fail("支付密码错误");
			if (m.balance < o.shouldPay)
				throw new Fail("余额不足");
			m.balance = Math.round((m.balance - o.shouldPay) * 100) / 100.0;
			return reply(r, pay(r, o, Order.MEMBER_SAVING));
		});

		// 支付宝条码付款：orderId、authCode（顾客的付款码）、shopId
		s.on("pay/barpay", r -> {
			Order o = order(r, Order.PAYING, "订单不是等待付款状态");
			if (!alipayCharge(r.db, r.str("authCode")))
				throw new Fail("支付宝：用户未付款");
			pay(r, o, Order.ALIPAY_BAR);
			return map("order", linked(r.db, o), "payInfoId", map("id", r.db.nextId(), "createDateStr", o.updateDateStr));
		});
	}

	/** 付款完成：实付即应付，得积分，转为等待发货 */
	private static Order pay(Req r, Order o, String payType) {
		r.user();
		o.payType = payType;
		o.actualPay = o.shouldPay;
		Member m = r.db.member(o.memberId);
		o.score = Rules.consumePoints(r.db, o.companyId, o.actualPay);
		CounterRoutes.scoreLog(r.db, r.db.shop(o.shopId), m, o.score);
		m.score += o.score;
		m.totalScore += o.score;
		Rules.updateLevel(r.db, m);
		return move(o, Order.DELIVERING);
	}

	private static Order move(Order o, String status) {
		o.status = status;
		o.updateDateStr = Db.now();
		return o;
	}

	private static Order order(Req r) {
		Order o = Db.byId(r.db.orders, r.lng("orderId"));
		if (o == null)
			throw new Fail("订单不存在");
		return linked(r.db, o);
	}

	/** 经营该订单商家的用户取订单，且订单须处于 status */
	private static Order order(Req r, String status, String failure) {
		return order(r, o -> o.status.equals(status), failure);
	}

	private static Order order(Req r, Predicate<Order> allowed, String failure) {
		Order o = order(r);
		if (!CartRoutes.companies(r).contains(o.companyId))
			throw new Fail("无权操作该订单");
		if (!allowed.test(o))
			throw new Fail(failure);
		return o;
	}

	/** 明细里（种子中只写了 id 的）商品换成商品记录本身 */
	private static Order linked(Db db, Order o) {
		for (Order.Detail d : o.orderDetails)
			if (d.goods != null)
				d.goods = Db.byId(db.goods, d.goods.id);
		return o;
	}

	private Map<String, Object> reply(Req r, Order o) {
		return map("order", o, "member", r.db.member(o.memberId), "fileBaseUrl", cart.fileBaseUrl());
	}
}
