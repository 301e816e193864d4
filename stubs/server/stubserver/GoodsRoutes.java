// 应用后端的替身（stand-in for the app's backend）：商家的积分兑换商品（列表、添加、修改、删除）。
package stubserver;

import java.util.ArrayList;
import java.util.List;

public class GoodsRoutes
{
	public GoodsRoutes(StubServer s) {
		// 兑换商品列表：companyId，可选 shopId、goodsName（名称包含），分页；已删除的不列
		s.on("company/exchangegoods", r -> {
			r.user();
			Long companyId = r.lng("companyId");
			Long shopId = r.lng("shopId");
			String name = r.str("goodsName");
			List<ExchangeGoods> list = new ArrayList<>();
			for (ExchangeGoods g : Page.newestFirst(r.db.exchangeGoods))
				if (g.companyId.equals(companyId) && !Integer.valueOf(ExchangeGoods.DEL_FLAG_DELETED).equals(g.delFlag)
						&& (shopId == null || g.shop != null && g.shop.id.equals(shopId))
						&& (name == null || name.isEmpty() || g.goodsName != null && g.goodsName.contains(name)))
					list.add(g);
			return Page.of(list, r);
		});

		// 添加：每个选中的门店（shopIds 以 ; 分隔）各一件
		s.on("company/{companyId}/add/exchangegoods", r -> {
			Long companyId = ownCompany(r);
			String ids = r.str("shopIds");
			if (ids == null || ids.isEmpty() || ids.equals("null"))
				throw new Fail("请选择门店");
			List<Shop> shops = new ArrayList<>();
			for (String id : ids.split(";"))
				shops.add(shopOf(r, companyId, id));
			List<ExchangeGoods> added = new ArrayList<>();
			for (Shop shop : shops) {
				ExchangeGoods g = new ExchangeGoods();
				g.companyId = companyId;
				g.shop = shop;
				fill(g, r);
				added.add(r.db.add(r.db.exchangeGoods, g));
			}
			return StubServer.map("exchangeGoods", added);
		});

		// 修改：id、goodsName、shop.id、score、amount、exchangeTimes
		s.on("company/{companyId}/update/exchangegoods", r -> {
			Long companyId = ownCompany(r);
			ExchangeGoods g = Db.byId(r.db.exchangeGoods, r.lng("id"));
			if (g == null || !g.companyId.equals(companyId) || Integer.valueOf(ExchangeGoods.DEL_FLAG_DELETED).equals(g.delFlag))
				throw new Fail("商品不存在");
			String shopId = r.str("shop.id");
			if (shopId == null || shopId.isEmpty() || shopId.equals("null"))
				throw new Fail("请选择门店");
			g.shop = shopOf(r, companyId, shopId);
			fill(g, r);
			g.updateDateStr = Db.now();
			return StubServer.map("exchangeGoods", g);
		});

		// 删除（做删除标记，兑换记录仍可指向它）
		s.on("company/{companyId}/del/{goodsId}", r -> {
			Long companyId = ownCompany(r);
			ExchangeGoods g = Db.byId(r.db.exchangeGoods, r.lng("goodsId"));
			if (g == null || !g.companyId.equals(companyId) || Integer.valueOf(ExchangeGoods.DEL_FLAG_DELETED).equals(g.delFlag))
				throw new Fail("商品不存在");
			g.delFlag = ExchangeGoods.DEL_FLAG_DELETED;
			g.updateDateStr = Db.now();
			return null;
		});
	}

	/** 路径里的 companyId，须是会话用户拥有的商家 */
	static Long ownCompany(Req r) {
		User u = r.user();
		Company c = r.db.company(r.lng("companyId"));
		if (c == null || c.user != u)
			throw new Fail("无权操作该商家");
		return c.id;
	}

	private static Shop shopOf(Req r, Long companyId, String id) {
		Shop shop;
		try {
			shop = r.db.shop(Long.valueOf(id.trim()));
		} catch (NumberFormatException e) {
			throw new Fail("参数错误：shopIds");
		}
		if (shop == null || !shop.companyId.equals(companyId))
			throw new Fail("门店不存在");
		return shop;
	}

	private static void fill(ExchangeGoods g, Req r) {
		g.goodsName = r.str("goodsName");
		Double score = r.dbl("score");
		Integer amount = r.intg("amount");
		Integer times = r.intg("exchangeTimes");
		if (score == null || amount == null || times == null)
			throw new Fail("兑换积分、商品数量和兑换次数为必填");
		g.score = score;
		g.amount = amount;
		g.exchangeTimes = times;
	}
}
