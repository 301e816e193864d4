// 应用后端的替身（stand-in for the app's backend）：一次请求——体里的参数、路径变量和会话用户。
package stubserver;

import java.util.Map;

public class Req
{
	/** 去掉 /app/ 前缀的路径，例如 "news/10/1700000000000" */
	public final String path;
	/** 请求体 a=b&c=d 的参数（值已按表单编码解码） */
	public final Map<String, String> params;
	/** 路由里 {name} 段的值 */
	public final Map<String, String> vars;
	public final StubServer server;
	public final Db db;
	private final String sessionId;

	Req(StubServer server, Db db, String path, Map<String, String> params, Map<String, String> vars, String sessionId) {
		this.server = server;
		this.db = db;
		this.path = path;
		this.params = params;
		this.vars = vars;
		this.sessionId = sessionId;
	}

	public boolean has(String name) {
		String v = str(name);
		return v != null && !v.isEmpty();
	}

	/** 路径变量或参数的值，先找路径变量；没有为 null */
	public String str(String name) {
		String v = vars.get(name);
		return v != null ? v : params.get(name);
	}

	/** 数字参数；没有或为空为 null，不是数字就失败 */
	public Long lng(String name) {
		String v = str(name);
		if (v == null || v.isEmpty() || v.equals("null"))
			return null;
		try {
			return Long.valueOf(v.trim());
		} catch (NumberFormatException e) {
			throw new Fail("参数错误：" + name);
		}
	}

	public Integer intg(String name) {
		Long v = lng(name);
		return v == null ? null : v.intValue();
	}

	public Double dbl(String name) {
		String v = str(name);
		if (v == null || v.isEmpty() || v.equals("null"))
			return null;
		try {
			return Double.valueOf(v.trim());
		} catch (NumberFormatException e) {
			throw new Fail("参数错误：" + name);
		}
	}

	/** 会话的用户；没有登录时回复 statusCode -99 */
	public User user() {
		User u = userOrNull();
		if (u == null)
			throw new Fail(-99, "请先登录");
		return u;
	}

	public User userOrNull() {
		Long id = sessionId == null ? null : db.sessions.get(sessionId);
		return id == null ? null : db.user(id);
	}

	/** 页码，从 1 开始（应用首页不带 page，翻页时发 2、3…） */
	public int page() {
		Integer p = intg("page");
		return p == null || p < 1 ? 1 : p;
	}

	public int size() {
		Integer s = intg("size");
		return s == null || s < 1 ? Page.SIZE : s;
	}

	/** 应用翻页时回传的 refreshTime（毫秒）；首页没有，为 null */
	public Long refreshTime() {
		return lng("refreshTime");
	}
}
