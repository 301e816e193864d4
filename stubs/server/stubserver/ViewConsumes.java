// 应用后端的替身（stand-in for the app's backend）：消费视图（应用的 entity.ViewConsume）——柜台消费（Consume）
// （含退货退回的负数消费）与已付款的订单（Order）合成的一行，新的在前。会员卡、商家消费查询、会员本人的消费记录共用 list(db)。
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ViewConsumes
{
	/** 视图的一行，键名同应用的 entity.ViewConsume；companyId、shopId、memberId 只供服务端筛选 */
	public static class ViewConsume extends Rec
	{
		/** "CONSUME" 柜台消费，"ORDER" 订单 */
		public String businessType;
		/** 消费或订单的 id */
		public Long businessId;
		/** 支付类型 "0"现金 "1"余额 "2"POS "3"支付宝 */
		public String type;
		/** 订单状态（Order.OrderStatus 的 value），消费为空 */
		public String status;
		public Double money = 0.0;
		public String memberName;
		public String memberMobile;
		public String shopName;
		@Hidden public Long companyId;
		@Hidden public Long shopId;
		@Hidden public Long memberId;
	}

	/** 付过款的订单状态 */
	private static final List<String> PAID = List.of(Order.DELIVERING, Order.APPLY_RETURN, Order.SUCCESS, Order.RETURN);

	/** 有效的柜台消费、退货退回的负数消费和付过款的订单，新的在前 */
	public static List<ViewConsume> list(Db db) {
		List<ViewConsume> list = new ArrayList<>();
		for (Consume c : db.consumes) {
			if (!Integer.valueOf(Consume.STATUS_VALID).equals(c.status) && c.money >= 0)
				continue;
			ViewConsume v = view(db, c, "CONSUME", c.companyId, c.shopId, c.memberId);
			v.type = c.type == null ? null : c.type.toString();
			v.money = c.money;
			if (c.shopName != null)
				v.shopName = c.shopName;
			list.add(v);
		}
		for (Order o : db.orders) {
			if (!PAID.contains(o.status))
				continue;
			ViewConsume v = view(db, o, "ORDER", o.companyId, o.shopId, o.memberId);
			v.status = o.status;
			v.type = Order.CASH.equals(o.payType) ? "0" : Order.MEMBER_SAVING.equals(o.payType) ? "1"
					: Order.ALIPAY_BAR.equals(o.payType) ? "3" : null;
			v.money = o.actualPay;
			if (o.shopName != null)
				v.shopName = o.shopName;
			list.add(v);
		}
		list.sort(Comparator.comparing((ViewConsume v) -> v.createDateStr == null ? "" : v.createDateStr)
				.thenComparing(v -> v.businessId).reversed());
		return list;
	}

	private static ViewConsume view(Db db, Rec rec, String businessType, Long companyId, Long shopId, Long memberId) {
		ViewConsume v = new ViewConsume();
		v.id = rec.id;
		v.createDateStr = rec.createDateStr;
		v.updateDateStr = rec.updateDateStr;
		v.businessType = businessType;
		v.businessId = rec.id;
		v.companyId = companyId;
		v.shopId = shopId;
		v.memberId = memberId;
		Shop shop = shopId == null ? null : db.shop(shopId);
		if (shop != null)
			v.shopName = shop.name;
		Member m = memberId == null ? null : db.member(memberId);
		if (m != null) {
			v.memberName = m.realName;
			v.memberMobile = m.user == null ? null : m.user.mobile;
		}
		return v;
	}
}
