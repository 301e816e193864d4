// 应用后端的替身（stand-in for the app's backend）：代替应用连接的 HTTP 服务器，
// 在 127.0.0.1 上用 JDK 的 com.sun.net.httpserver 回答应用 POST 的每个路径，数据全在内存里（见 Db、seed.json）。
//
// 加接口（每个区一个文件）：
//   1. 写 XxxRoutes.java，构造函数 XxxRoutes(StubServer s) 里逐个登记：
//        s.on("news/{companyId}", r -> { ... return StubServer.map("key", value); });
//      路径不带 /app/ 前缀、不带 .json；{name} 段的值用 r.str("name") / r.lng("name") 取，体里的参数也一样。
//      返回值就是回复的 datas（任何 Gson 能序列化的对象或 Map；null 则没有 datas），
//      失败 throw new Fail("原因")，需要登录的处理器调 r.user()（没有会话时自动回复 -99）。
//      分页列表 return Page.of(list, r)。
//   2. 在下面构造函数的列表里加一行 new XxxRoutes(this);
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer
{
	/** 一个图片路径的内容：名字 → 图片，没有为 null（回 404） */
	public interface Images
	{
		BufferedImage image(String name) throws Exception;
	}

	/** 一个接口的处理：返回 datas，或抛 Fail */
	public interface Handler
	{
		Object handle(Req r) throws Exception;
	}

	private static class Route
	{
		final String[] parts;
		final Handler handler;
		final int literals;

		Route(String pattern, Handler handler) {
			this.parts = split(pattern);
			this.handler = handler;
			int n = 0;
			for (String p : parts)
				if (!p.startsWith("{"))
					n++;
			this.literals = n;
		}

		/** 路径与之相符时返回路径变量，否则 null */
		Map<String, String> match(String[] path) {
			if (path.length != parts.length)
				return null;
			Map<String, String> vars = new HashMap<>();
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].startsWith("{"))
					vars.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
				else if (!parts[i].equals(path[i]))
					return null;
			}
			return vars;
		}
	}

	/** 回复用的 Gson：不输出 @Hidden 字段（密码） */
	public static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getAnnotation(Hidden.class) != null;
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	private final List<Route> routes = new ArrayList<>();
	private final Map<String, Images> images = new LinkedHashMap<>();
	private final Path seed;
	private final Random random = new Random();
	private HttpServer http;
	private volatile Db db;
	/** 测试用：为 true 时每个请求都得不到回复（HTTP 503），应用看到的是断网；reset() 恢复 */
	public volatile boolean offline;

	private StubServer(Path seed) {
		this.seed = seed;
		this.db = Db.load(seed);
		// 各区的接口，每区一行
		new AccountRoutes(this);
		new ShopRoutes(this);
		new MemberRoutes(this);
		new CounterRoutes(this);
		new RecordRoutes(this);
		new MemberHomeRoutes(this);
		new GoodsRoutes(this);
		new RuleRoutes(this);
		new NewsRoutes(this);
		new OrderRoutes(this);
	}

	/** 在 127.0.0.1:port 上启动（0 = 任一空闲端口），数据取自 stubs/server/seed.json（或系统属性 stubserver.seed） */
	public static StubServer start(int port) {
		StubServer s = new StubServer(Path.of(System.getProperty("stubserver.seed", "stubs/server/seed.json")));
		try {
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		s.http.createContext("/", s::serve);
		for (Map.Entry<String, Images> e : s.images.entrySet())
			s.http.createContext(e.getKey(), ex -> servePng(ex, e.getKey(), e.getValue()));
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** 应用的地址前缀，GlobalVariable 的 wumiapp.url 设为它 */
	public String url() {
		return "http://127.0.0.1:" + port() + "/app/";
	}

	public void stop() {
		http.stop(0);
	}

	/** 数据回到种子，会话和验证码清空 */
	public synchronized void reset() {
		db = Db.load(seed);
		offline = false;
	}

	public Db db() {
		return db;
	}

	/** 登记一个接口；pattern 如 "user/login"、"shop/deluser/{shopId}/{userId}" */
	public void on(String pattern, Handler handler) {
		Route route = new Route(pattern, handler);
		for (Route r : routes)
			if (String.join("/", r.parts).equals(String.join("/", route.parts)))
				throw new IllegalStateException("接口重复登记：" + pattern);
		routes.add(route);
	}

	/** 登记一个 GET 图片路径：prefix + 名字 回 PNG，如 "/files/" 下的商品图片 */
	public void onImage(String prefix, Images source) {
		images.put(prefix, source);
	}

	private static void servePng(HttpExchange ex, String prefix, Images source) throws IOException {
		BufferedImage image;
		try {
			image = source.image(ex.getRequestURI().getPath().substring(prefix.length()));
		} catch (Exception e) {
			image = null;
		}
		if (image == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		try (OutputStream os = ex.getResponseBody()) {
			png.writeTo(os);
		}
	}

	/** 便于写 datas：map("company", c, "shops", list) */
	public static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			m.put((String) keyValues[i], keyValues[i + 1]);
		return m;
	}

	/** 短信替身：生成 6 位验证码，记下并打印在控制台，不真发 */
	public synchronized String sendCode(String mobile) {
		String code = String.format("%06d", random.nextInt(1000000));
		db.smsCodes.put(mobile, code);
		System.out.println("[短信替身] 发给 " + mobile + " 的验证码：" + code);
		return code;
	}

	/** 最近发给该手机号、还没用掉的验证码（给测试用），没有为 null */
	public String lastCode(String mobile) {
		return db.smsCodes.get(mobile);
	}

	/** 核对并用掉验证码，不对就失败 */
	public void checkCode(String mobile, String code) {
		String kept = db.smsCodes.get(mobile);
		if (kept == null || !kept.equals(code))
			throw new Fail("验证码错误");
		db.smsCodes.remove(mobile);
	}

	/** 给用户开一个会话，返回 Session-Id（登录用；测试也可直接用） */
	public synchronized String openSession(User user) {
		String id = UUID.randomUUID().toString().replace("-", "");
		db.sessions.put(id, user.id);
		return id;
	}

	static String[] split(String path) {
		List<String> parts = new ArrayList<>();
		for (String p : path.split("/"))
			if (!p.isEmpty())
				parts.add(p);
		return parts.toArray(new String[0]);
	}

	/** 请求体 a=b&c=d：按 & 分，再按第一个 = 分，值按表单编码（UTF-8）解码 */
	static Map<String, String> parse(String body) {
		Map<String, String> params = new LinkedHashMap<>();
		if (body == null)
			return params;
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			if (eq < 0)
				params.put(pair, "");
			else
				params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
		}
		return params;
	}

	/** 表单解码；不是合法编码的值（如单独的 %）原样保留 */
	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		if (offline) {
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/app/"))
			path = path.substring(5);
		if (path.endsWith(".json"))
			path = path.substring(0, path.length() - 5);
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		params.putAll(parse(body.trim()));
		String sessionId = ex.getRequestHeaders().getFirst("Session-Id");

		Map<String, Object> reply = handle(path, params, sessionId);
		System.out.println("[后端替身] " + path + " → " + reply.get("statusCode") + " " + reply.get("message"));

		byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private synchronized Map<String, Object> handle(String path, Map<String, String> params, String sessionId) {
		String[] parts = split(path);
		Route best = null;
		Map<String, String> vars = null;
		for (Route r : routes) {
			Map<String, String> v = r.match(parts);
			if (v != null && (best == null || r.literals > best.literals)) {
				best = r;
				vars = v;
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		if (best == null) {
			reply.put("statusCode", 0);
			reply.put("message", "接口不存在：" + path);
			return reply;
		}
		try {
			Object datas = best.handler.handle(new Req(this, db, path, params, vars, sessionId));
			reply.put("statusCode", 1);
			reply.put("message", "成功");
			if (datas != null)
				reply.put("datas", datas);
		} catch (Fail f) {
			reply.put("statusCode", f.code);
			reply.put("message", f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply.put("statusCode", 0);
			reply.put("message", "服务器错误：" + e);
		}
		return reply;
	}

	/** 单独启动：java stubserver.StubServer [端口]（默认 8080），在仓库根目录运行 */
	public static void main(String[] args) {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("后端替身已启动：" + s.url());
		System.out.println("账号（密码均为 123456）：13800000001 商家用户，13800000002 店员，13800000003 会员，13800000004 普通用户");
	}
}
