// 应用后端的替身（stand-in for the app's backend）：商家的分店与店员账号——分店列表（按拼音首字母分组）、
// 新增/修改/删除分店，店员账号的列表、查找、新增、改名、删除。
package stubserver;

import static stubserver.StubServer.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ShopRoutes
{
	public ShopRoutes(StubServer s) {
		// 会话用户所属商家的分店（店主的商家，或店员所在门店的商家）
		s.on("shop/list", r -> {
			User u = r.user();
			Company c = r.db.companyOf(u);
			if (c == null)
				for (ShopUser su : r.db.shopUsersOf(u))
					c = r.db.company(su.shop.companyId);
			if (c == null)
				throw new Fail("您没有所属的商家");
			return map("shops", r.db.shopsOf(c.id));
		});

		// 分店按名称拼音（大写）的首字母分组，组内按拼音排
		s.on("shop/list/{companyId}", r -> {
			Company c = ownCompany(r, r.lng("companyId"));
			Map<String, List<Shop>> groups = new TreeMap<>();
			List<Shop> shops = r.db.shopsOf(c.id);
			shops.sort((a, b) -> ad(a).compareTo(ad(b)));
			for (Shop shop : shops) {
				String letter = ad(shop).isEmpty() ? "#" : ad(shop).substring(0, 1);
				groups.computeIfAbsent(letter, k -> new ArrayList<>()).add(shop);
			}
			return map("shops", groups);
		});

		// 没有 id 为新增分店（name、address、type）；有 id 则改所带的那一项
		s.on("shop/update/{companyId}", r -> {
			Company c = ownCompany(r, r.lng("companyId"));
			if (!r.has("id")) {
				Shop shop = new Shop();
				shop.companyId = c.id;
				shop.name = name(r);
				shop.address = r.str("address");
				shop.type = type(r);
				shop.ad = pinyin(shop.name);
				return map("shop", r.db.add(r.db.shops, shop));
			}
			Shop shop = r.db.shop(r.lng("id"));
			if (shop == null || !shop.companyId.equals(c.id))
				throw new Fail("门店不存在");
			if (r.params.containsKey("name")) {
				shop.name = name(r);
				shop.ad = pinyin(shop.name);
			} else if (r.params.containsKey("address"))
				shop.address = r.str("address");
			else if (r.params.containsKey("type"))
				shop.type = type(r);
			else
				throw new Fail("没有要修改的资料");
			shop.updateDateStr = Db.now();
			return map("shop", shop);
		});

		// 删除分店及其店员账号
		s.on("shop/delshop", r -> {
			Shop shop = ownShop(r, r.lng("shopId"));
			r.db.shops.remove(shop);
			r.db.shopUsers.removeIf(su -> su.shop == shop);
			return null;
		});

		s.on("shop/listuser/{shopId}", r -> {
			Shop shop = ownShop(r, r.lng("shopId"));
			List<ShopUser> list = new ArrayList<>();
			for (ShopUser su : r.db.shopUsers)
				if (su.shop == shop)
					list.add(su);
			return map("shopUsers", list);
		});

		// 按登录名或手机号找账号：已是本店店员则回其店员记录，否则回该用户（名称为昵称）；没有该用户则无 shopUser
		s.on("shop/find", r -> {
			Shop shop = ownShop(r, r.lng("shopId"));
			User u = r.db.userByName(r.str("userKey"));
			if (u == null)
				return map();
			ShopUser found = shopUser(r.db, shop, u);
			if (found == null) {
				found = new ShopUser();
				found.user = u;
				found.shop = shop;
				found.userName = u.nickName;
			}
			return map("shopUser", found);
		});

		// 新增店员：key 为手机号；没有该用户则以 key、password 开一个账号，昵称为 realName
		s.on("shop/adduser/{shopId}", r -> {
			Shop shop = ownShop(r, r.lng("shopId"));
			String key = r.str("key");
			User u = r.db.userByName(key);
			if (u == null) {
				if (key == null || !key.matches("1\\d{10}"))
					throw new Fail("请输入正确的手机号码");
				if (!r.has("password"))
					throw new Fail("请输入密码");
				u = new User();
				u.name = key;
				u.mobile = key;
				u.password = r.str("password");
				u.nickName = r.str("realName");
				r.db.add(r.db.users, u);
			} else if (shopUser(r.db, shop, u) != null)
				throw new Fail("该账号已是本店店员");
			ShopUser su = new ShopUser();
			su.user = u;
			su.shop = shop;
			su.userName = r.has("realName") ? r.str("realName") : u.nickName;
			return map("shopUser", r.db.add(r.db.shopUsers, su));
		});

		s.on("shop/updateuser/{id}", r -> {
			ShopUser su = Db.byId(r.db.shopUsers, r.lng("id"));
			if (su == null)
				throw new Fail("账号不存在");
			ownShop(r, su.shop.id);
			if (!r.has("userName"))
				throw new Fail("请填写姓名");
			su.userName = r.str("userName");
			su.updateDateStr = Db.now();
			return map("shopUser", su);
		});

		s.on("shop/deluser/{shopId}/{userId}", r -> {
			Shop shop = ownShop(r, r.lng("shopId"));
			ShopUser su = shopUser(r.db, shop, r.db.user(r.lng("userId")));
			if (su == null)
				throw new Fail("账号不存在");
			r.db.shopUsers.remove(su);
			return null;
		});
	}

	/** 会话用户作为店主拥有的该商家 */
	static Company ownCompany(Req r, Long companyId) {
		User u = r.user();
		Company c = r.db.company(companyId);
		if (c == null || c.user != u)
			throw new Fail("没有该商家的权限");
		return c;
	}

	/** 会话用户的商家的该门店 */
	static Shop ownShop(Req r, Long shopId) {
		Shop shop = r.db.shop(shopId);
		if (shop == null)
			throw new Fail("门店不存在");
		ownCompany(r, shop.companyId);
		return shop;
	}

	static ShopUser shopUser(Db db, Shop shop, User u) {
		for (ShopUser su : db.shopUsers)
			if (su.shop == shop && su.user == u)
				return su;
		return null;
	}

	private static String name(Req r) {
		if (!r.has("name"))
			throw new Fail("请填写店铺名称");
		return r.str("name");
	}

	/** "1"直营 "0"微店 "2"加盟 */
	private static String type(Req r) {
		String type = r.str("type");
		if (!"0".equals(type) && !"1".equals(type) && !"2".equals(type))
			throw new Fail("请选择店铺类型");
		return type;
	}

	private static String ad(Shop shop) {
		return shop.ad != null ? shop.ad : pinyin(shop.name);
	}

	// GB2312 一级汉字按拼音排列，各首字母的起始区位码
	private static final int[] BOUNDS = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635,
			3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };
	private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	/** 名称的拼音首字母串，大写（如 吾米总店 → WMZD）；字母数字照抄，其他字略去 */
	static String pinyin(String name) {
		StringBuilder sb = new StringBuilder();
		if (name == null)
			return "";
		for (char ch : name.toCharArray()) {
			if (ch < 128) {
				if (Character.isLetterOrDigit(ch))
					sb.append(Character.toUpperCase(ch));
				continue;
			}
			byte[] b = String.valueOf(ch).getBytes(java.nio.charset.Charset.forName("GB2312"));
			if (b.length != 2)
				continue;
			int code = ((b[0] & 0xff) - 160) * 100 + ((b[1] & 0xff) - 160);
			for (int i = 0; i < LETTERS.length(); i++)
				if (code >= BOUNDS[i] && code < BOUNDS[i + 1])
					sb.append(LETTERS.charAt(i));
		}
		return sb.toString();
	}
}
