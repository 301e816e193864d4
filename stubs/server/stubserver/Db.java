// 应用后端的替身（stand-in for the app's backend）：内存中的全部数据，启动和 reset() 时从 seed.json 读入。
//
// 新的一类记录：写一个 extends Rec 的类，在下面加一个 public List 字段即可（seed.json 里同名的键会读进来）。
// seed.json 里指向别的记录的字段只写 id，例如 "user": {"id": 1}、"shop": {"id": 11}；
// 读入后 link() 把它们换成同 id 的那条记录本身（对任何 Rec 子类的字段都有效）。
package stubserver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class Db
{
	public List<User> users = new ArrayList<>();
	public List<Company> companies = new ArrayList<>();
	public List<Shop> shops = new ArrayList<>();
	public List<ShopUser> shopUsers = new ArrayList<>();
	public List<Member> members = new ArrayList<>();
	public List<Message> messages = new ArrayList<>();
	public List<News> news = new ArrayList<>();
	public List<Consume> consumes = new ArrayList<>();
	public List<RechargeLog> rechargeLogs = new ArrayList<>();
	public List<ExchangeGoods> exchangeGoods = new ArrayList<>();
	public List<ExchangeLog> exchangeLogs = new ArrayList<>();
	public List<ScoreLog> scoreLogs = new ArrayList<>();
	public List<ScoreRule> scoreRules = new ArrayList<>();
	public List<ScoreLevel> scoreLevels = new ArrayList<>();
	public List<RechargeRule> rechargeRules = new ArrayList<>();
	public List<GoodsReturned> goodsReturns = new ArrayList<>();
	public List<RechargeReturned> rechargeReturns = new ArrayList<>();
	public List<Goods> goods = new ArrayList<>();
	public List<Order> orders = new ArrayList<>();
	public List<Cart> carts = new ArrayList<>();
	public List<Activity> activities = new ArrayList<>();
	/** 支付宝（计费替身）的充值交易 */
	public List<AlipayTrade> alipayTrades = new ArrayList<>();

	/** 短信验证码替身：手机号 → 最近发出的 6 位码 */
	transient Map<String, String> smsCodes = new HashMap<>();
	/** 会话：Session-Id → 用户 id */
	transient Map<String, Long> sessions = new HashMap<>();
	private transient long lastId;

	static Db load(Path seed) {
		try {
			Db db = new Gson().fromJson(Files.readString(seed, StandardCharsets.UTF_8), Db.class);
			db.link();
			return db;
		} catch (IOException e) {
			throw new RuntimeException("读不到种子数据 " + seed.toAbsolutePath(), e);
		}
	}

	/** 所有记录共用一个编号计数 */
	public long nextId() {
		return ++lastId;
	}

	/** 给记录编号、记下创建时间并加入列表 */
	public <T extends Rec> T add(List<T> list, T rec) {
		rec.id = nextId();
		rec.createDateStr = now();
		rec.updateDateStr = rec.createDateStr;
		list.add(rec);
		return rec;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static boolean isToday(Rec rec) {
		return rec.createDateStr != null && rec.createDateStr.startsWith(today());
	}

	public static <T extends Rec> T byId(List<T> list, Long id) {
		for (T t : list)
			if (t.id.equals(id))
				return t;
		return null;
	}

	public User user(Long id) {
		return byId(users, id);
	}

	/** 按登录名或手机号找用户 */
	public User userByName(String name) {
		for (User u : users)
			if (name != null && (name.equals(u.name) || name.equals(u.mobile)))
				return u;
		return null;
	}

	public Company company(Long id) {
		return byId(companies, id);
	}

	/** 用户作为店主拥有的商家，没有为 null */
	public Company companyOf(User owner) {
		for (Company c : companies)
			if (c.user == owner)
				return c;
		return null;
	}

	public Shop shop(Long id) {
		return byId(shops, id);
	}

	public List<Shop> shopsOf(Long companyId) {
		List<Shop> list = new ArrayList<>();
		for (Shop s : shops)
			if (s.companyId.equals(companyId))
				list.add(s);
		return list;
	}

	public List<ShopUser> shopUsersOf(User user) {
		List<ShopUser> list = new ArrayList<>();
		for (ShopUser su : shopUsers)
			if (su.user == user)
				list.add(su);
		return list;
	}

	public Member member(Long id) {
		return byId(members, id);
	}

	public List<Member> membersOf(User user) {
		List<Member> list = new ArrayList<>();
		for (Member m : members)
			if (m.user == user)
				list.add(m);
		return list;
	}

	public Member memberOf(Long companyId, User user) {
		for (Member m : members)
			if (m.user == user && m.companyId.equals(companyId))
				return m;
		return null;
	}

	/** 所有 List 字段里的记录 */
	@SuppressWarnings("unchecked")
	private List<List<Rec>> lists() {
		List<List<Rec>> all = new ArrayList<>();
		try {
			for (Field f : Db.class.getDeclaredFields())
				if (List.class.isAssignableFrom(f.getType()) && f.get(this) != null)
					all.add((List<Rec>) f.get(this));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return all;
	}

	/** 把种子里只写了 id 的引用换成那条记录本身，并让编号计数从最大的 id 之后开始 */
	private void link() {
		Map<Class<?>, Map<Long, Rec>> index = new HashMap<>();
		for (List<Rec> list : lists())
			for (Rec r : list) {
				index.computeIfAbsent(r.getClass(), k -> new HashMap<>()).put(r.id, r);
				lastId = Math.max(lastId, r.id);
			}
		try {
			for (List<Rec> list : lists())
				for (Rec r : list)
					for (Class<?> c = r.getClass(); c != Rec.class; c = c.getSuperclass())
						for (Field f : c.getDeclaredFields()) {
							if (Modifier.isStatic(f.getModifiers()) || !Rec.class.isAssignableFrom(f.getType()))
								continue;
							Rec ref = (Rec) f.get(r);
							if (ref == null)
								continue;
							Rec target = index.getOrDefault(f.getType(), Map.of()).get(ref.id);
							if (target == null)
								throw new IllegalStateException("种子数据里 " + c.getSimpleName() + "#" + r.id + "." + f.getName() + " 指向不存在的 id " + ref.id);
							f.set(r, target);
						}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
