// 应用后端的替身（stand-in for the app's backend）：柜台的现场购物——按手机号找会员、会员的购物车（以手机号为标签），
// 以及商品图片：本服务器的 GET /files/goods/{id}.png 为每件商品画一张纯色 PNG，回复里的 fileBaseUrl 指向 /files/。
package stubserver;

import static stubserver.StubServer.map;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;


public class CartRoutes
{
	private final StubServer server;

	public CartRoutes(StubServer s) {
		server = s;
		s.onImage("/files/", this::picture);

		// 按手机号找商家的会员：companyId、userKey；不是会员时 member 为 null
		s.on("member/find", r -> {
			r.user();
			return map("member", member(r.db, r.lng("companyId"), r.str("userKey")));
		});

		// 会员的购物车：lable = 会员手机号
		s.on("cart/list", r -> cart(r, r.str("lable")));

		// 加商品：goodsNo（商品编号）、companyId、quantity、lable；同一商品已在车里就加数量
		s.on("cart/add", r -> {
			Long companyId = r.lng("companyId");
			String lable = r.str("lable");
			Goods goods = Db.byId(r.db.goods, number(r.str("goodsNo"), "商品不存在"));
			if (goods == null || !goods.companyId.equals(companyId))
				throw new Fail("商品不存在");
			if (member(r.db, companyId, lable) == null)
				throw new Fail("该用户未注册");
			Integer quantity = r.intg("quantity");
			if (quantity == null || quantity < 1)
				throw new Fail("商品数量不正确");
			Cart line = null;
			for (Cart c : r.db.carts)
				if (c.companyId.equals(companyId) && c.lable.equals(lable) && c.goods == goods)
					line = c;
			if (line == null) {
				line = new Cart();
				line.companyId = companyId;
				line.lable = lable;
				line.goods = goods;
				line.amount = 0;
				r.db.add(r.db.carts, line);
			}
			line.amount += quantity;
			line.updateDateStr = Db.now();
			return cart(r, lable);
		});

		// 改数量：shoppingCartId、quantity 为变化量（+1 / -1），数量不能少于 1
		s.on("cart/update", r -> {
			Cart line = line(r, r.lng("shoppingCartId"));
			Integer step = r.intg("quantity");
			if (step == null || line.amount + step < 1)
				throw new Fail("商品数量不能少于1");
			line.amount += step;
			line.updateDateStr = Db.now();
			return cart(r, line.lable);
		});

		// 删除一行：shoppingCartId
		s.on("cart/delete", r -> {
			Cart line = line(r, r.lng("shoppingCartId"));
			r.db.carts.remove(line);
			return cart(r, line.lable);
		});

		// 选中各行的合计与实付：shoppingCartIds = id,id（没有会员折扣，实付即合计）
		s.on("cart/calculate", r -> {
			double total = 0;
			for (Cart line : lines(r, r.str("shoppingCartIds")))
				total += line.goods.price * line.amount;
			total = Math.round(total * 100) / 100.0;
			return map("totalMoney", total, "money", total);
		});
	}

	/** 商家里手机号为 mobile 的会员，没有为 null */
	static Member member(Db db, Long companyId, String mobile) {
		for (Member m : db.members)
			if (m.companyId.equals(companyId) && m.user != null && m.user.mobile != null && m.user.mobile.equals(mobile))
				return m;
		return null;
	}

	/** 会话用户经营的商家（店主的商家和店员所在门店的商家） */
	static List<Long> companies(Req r) {
		User u = r.user();
		List<Long> ids = new ArrayList<>();
		Company own = r.db.companyOf(u);
		if (own != null)
			ids.add(own.id);
		for (ShopUser su : r.db.shopUsersOf(u))
			ids.add(su.shop.companyId);
		return ids;
	}

	private Object cart(Req r, String lable) {
		List<Long> companies = companies(r);
		List<Cart> list = new ArrayList<>();
		for (Cart c : r.db.carts)
			if (companies.contains(c.companyId) && c.lable.equals(lable))
				list.add(c);
		return map("fileBaseUrl", fileBaseUrl(), "list", list);
	}

	private static Cart line(Req r, Long id) {
		Cart line = Db.byId(r.db.carts, id);
		if (line == null || !companies(r).contains(line.companyId))
			throw new Fail("购物车里没有该商品");
		return line;
	}

	/** 逗号分隔的购物车行 */
	static List<Cart> lines(Req r, String ids) {
		List<Cart> list = new ArrayList<>();
		if (ids != null)
			for (String id : ids.split(","))
				if (!id.isEmpty())
					list.add(line(r, number(id, "购物车里没有该商品")));
		return list;
	}

	private static Long number(String no, String failure) {
		try {
			return Long.valueOf(no.trim());
		} catch (RuntimeException e) {
			throw new Fail(failure);
		}
	}

	/** 商品图片的地址前缀，回复里的 fileBaseUrl */
	String fileBaseUrl() {
		return "http://127.0.0.1:" + server.port() + "/files/";
	}

	/** GET /files/goods/{id}.png：该商品的图片（按编号取色的纯色 PNG），没有该商品为 null */
	private BufferedImage picture(String name) {
		Goods goods = null;
		for (Goods g : server.db().goods)
			if (name.equals(g.picUrl))
				goods = g;
		if (goods == null)
			return null;
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((goods.id % 12) / 12f, 0.6f, 0.9f);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				img.setRGB(x, y, rgb);
		return img;
	}
}
