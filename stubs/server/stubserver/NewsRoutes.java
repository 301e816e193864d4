// 应用后端的替身（stand-in for the app's backend）：商家新闻（店主发布、删除，店主和店员查看）
// 与用户的通知消息（列表、阅读即标为已读、删除）。
package stubserver;

import static stubserver.StubServer.map;

import java.util.ArrayList;
import java.util.List;

public class NewsRoutes
{
	public NewsRoutes(StubServer s) {
		// 商家的新闻，新的在前；翻页时路径带首页回复的 refreshTime
		s.on("news/{companyId}", NewsRoutes::newsList);
		s.on("news/{companyId}/{refreshTime}", NewsRoutes::newsList);

		// 店主发布新闻
		s.on("news/update", r -> {
			Company c = AccountRoutes.ownCompany(r, r.lng("companyId"));
			if (!r.has("title"))
				throw new Fail("请填写标题");
			News n = new News();
			n.companyId = c.id;
			n.title = r.str("title");
			n.content = r.str("content");
			r.db.add(r.db.news, n);
			return map("news", n);
		});

		// 店主删除本商家的一条新闻
		s.on("news/del/{companyId}/{newsId}", r -> {
			Company c = AccountRoutes.ownCompany(r, r.lng("companyId"));
			News n = Db.byId(r.db.news, r.lng("newsId"));
			if (n == null || !c.id.equals(n.companyId))
				throw new Fail("新闻不存在");
			r.db.news.remove(n);
			return null;
		});

		// 会话用户的通知消息，新的在前
		s.on("message/list", r -> {
			User u = r.user();
			List<Message> list = new ArrayList<>();
			for (Message m : Page.newestFirst(r.db.messages))
				if (u.id.equals(m.userId))
					list.add(m);
			return Page.of(list, r);
		});

		// 打开一条消息：回复其内容并标为已读
		s.on("message/read", r -> {
			Message m = ownMessage(r);
			if (!Integer.valueOf(Message.STATUS_READ).equals(m.status)) {
				m.status = Message.STATUS_READ;
				m.updateDateStr = Db.now();
			}
			return map("message", m);
		});

		s.on("message/del", r -> {
			r.db.messages.remove(ownMessage(r));
			return null;
		});
	}

	/** 店主或其门店的店员才能看商家的新闻 */
	static Object newsList(Req r) {
		User u = r.user();
		Company c = r.db.company(r.lng("companyId"));
		if (c == null)
			throw new Fail("商家不存在");
		boolean clerk = false;
		for (ShopUser su : r.db.shopUsersOf(u))
			clerk |= c.id.equals(su.shop.companyId);
		if (c.user != u && !clerk)
			throw new Fail("无权查看该商家的新闻");
		List<News> list = new ArrayList<>();
		for (News n : Page.newestFirst(r.db.news))
			if (c.id.equals(n.companyId))
				list.add(n);
		return Page.of(list, r);
	}

	/** 参数 messageId 指向的、发给会话用户的消息 */
	static Message ownMessage(Req r) {
		User u = r.user();
		Message m = Db.byId(r.db.messages, r.lng("messageId"));
		if (m == null || !u.id.equals(m.userId))
			throw new Fail("消息不存在");
		return m;
	}
}
