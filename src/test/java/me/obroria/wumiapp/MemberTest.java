/*
 * Drives the member screens under Robolectric against the stub server and checks what they show
 * against the stub's database. Most tests first post counter records through a session of user 2,
 * then log in as the card holder and open a screen through `openMemberHome` or
 * `openFromMemberHome`. Replies arrive asynchronously, so the tests poll with `waitUntil` or
 * `settle`. The shared state is `GlobalVariable`: its member id is reset to 0 before each login
 * and then polled for. Several tests set `server.offline` to check that lists stop their spinners
 * and keep working without replies.
 */
package me.obroria.wumiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import com.android.volley.toolbox.NetworkImageView;

import me.obroria.wumiapp.Custom.GlobalVariable;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.Member.ConsumeActivity;
import me.obroria.wumiapp.Member.MemberHomeActivity;
import me.obroria.wumiapp.Member.RechargeActivity;
import me.obroria.wumiapp.Member.ScoreActivity;
import stubserver.Company;
import stubserver.Db;
import stubserver.Member;

public class MemberTest extends AppTestBase {

	@Test
	public void memberHomeShowsFirstCompanyAndSwitchesCompany() {
		// Adds a second company and a card for user 3 in it, so the company picker has two entries
		// and switching companies must load a different member id.
		Db db = server.db();
		Company second = new Company();
		second.name = "第二商贸";
		second.type = Company.TYPE_APPROVE;
		db.add(db.companies, second);
		Member card = new Member();
		card.user = db.user(3L);
		card.companyId = second.id;
		card.realName = "王会员";
		db.add(db.members, card);

		MemberHomeActivity home = openMemberHome();
		View root = home.getWindow().getDecorView();
		assertEquals("吾米商贸", text(root, R.id.shop_name));
		assertEquals(View.VISIBLE, root.findViewById(R.id.member).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.no_member).getVisibility());
		// The first company listed is the one selected on open, and its id lands in the global
		// selection before any tap.
		assertEquals(Long.valueOf(10), GlobalVariable.selectCompandId);

		// Tapping the shop title opens a popup ListView of company names, which is read back
		// through the application shadow's latest popup.
		click(root, R.id.shop_name);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView names = (ListView) popup.getContentView();
		assertEquals(2, names.getAdapter().getCount());
		assertEquals("第二商贸", names.getAdapter().getItem(1));
		// Picking index 1 updates the title and the selected company id at once, but the member id
		// for that company comes from a later reply, so it is polled for.
		names.performItemClick(null, 1, 1);
		assertEquals("第二商贸", text(root, R.id.shop_name));
		assertEquals(second.id, GlobalVariable.selectCompandId);
		waitUntil("the second card's id", () -> GlobalVariable.getMemberId() == card.id);
		assertTrue(!popup.isShowing());

		// The profile screen is started with a flag that tells it to show the member view.
		click(root, R.id.user_info);
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getBooleanExtra("IsMemberView", false));

		click(root, R.id.quit);
		assertTrue(home.isFinishing());
	}

	@Test
	public void pointsShowTheCardAndItsLogPageByPage() {
		// The session of user 2 is used to post counter consumptions for member 14 at shop 11;
		// each post adds a score log that the points screen lists.
		String clerk = clerkSession();
		// Eleven consumptions are one more than a page: the first page shows 10 rows and loading
		// more adds the last one, giving 11.
		for (int i = 0; i < 11; i++)
			post(clerk, "shop/consume", "shopId=11&memberId=14&amount=" + (20 + i) + "&type=0&tickNo=T" + i);
		Member card = server.db().member(14L);

		ScoreActivity screen = openFromMemberHome(R.id.user_integral, ScoreActivity.class);
		View root = screen.getWindow().getDecorView();
		XListView list = root.findViewById(R.id.listView);
		// Points and log rows come from separate replies, so each is waited for.
		waitUntil("the first page", () -> rows(list) == 10);
		waitUntil("the points", () -> text(root, R.id.balance_score).equals("可用积分：" + Math.floor(card.score)));
		assertEquals("总积分：" + Math.floor(card.totalScore), text(root, R.id.total_score));
		java.util.List<stubserver.ScoreLog> logs = server.db().scoreLogs;
		// Rows are newest first: row 1 shows the log at index 10 (the 11th consumption), and row
		// 11 after paging shows index 0.
		assertEquals(String.valueOf(Math.floor(logs.get(10).score)), rowText(list, 1, R.id.score));
		assertEquals("吾米总店", rowText(list, 1, R.id.shopname));
		assertEquals(Db.today().replace("-", "/"), rowText(list, 1, R.id.date));

		// The XListView footer is the "load more" control; a second tap after the last row has
		// loaded changes its text instead of requesting again.
		TextView more = footer(list);
		more.performClick();
		waitUntil("the second page", () -> rows(list) == 11);
		assertEquals(String.valueOf(Math.floor(logs.get(0).score)), rowText(list, 11, R.id.score));
		more.performClick();
		assertEquals("没有更多了", more.getText().toString());

		// a new consumption, then a refresh: the header shows this reply's points, not the previous one's
		post(clerk, "shop/consume", "shopId=11&memberId=14&amount=50&type=0&tickNo=T11");
		// A refresh restarts at the first page, so the list drops back to 10 rows with the new log
		// at index 11 on top.
		list.autoRefresh();
		String newest = String.valueOf(Math.floor(logs.get(11).score));
		waitUntil("the refreshed log", () -> rows(list) == 10 && newest.equals(rowText(list, 1, R.id.score)));
		waitUntil("the new points", () -> text(root, R.id.balance_score).equals("可用积分：" + Math.floor(card.score)));
		assertEquals("总积分：" + Math.floor(card.totalScore), text(root, R.id.total_score));
	}

	@Test
	public void consumptionsListTheCounterRecordsAndTheirTotal() {
		// Two kinds of record go in: a cash one of 35.5 with a ticket number, and a type 1 one of
		// 20 with an auth code.
		String clerk = clerkSession();
		post(clerk, "shop/consume", "shopId=11&memberId=14&amount=35.5&type=0&tickNo=A1");
		post(clerk, "shop/consume", "shopId=11&memberId=14&amount=20&type=1&tickNo=null&authCode=123456");
		Db db = server.db();
		// The expected total mirrors what the screen sums: member 14's counter consumptions plus
		// that member's orders that are neither PAYING nor CLOSE.
		double total = 0;
		int records = 0;
		for (stubserver.Consume c : db.consumes)
			if (Long.valueOf(14).equals(c.memberId)) {
				total += c.money;
				records++;
			}
		for (stubserver.Order o : db.orders)
			if (Long.valueOf(14).equals(o.memberId) && !o.status.equals("PAYING") && !o.status.equals("CLOSE")) {
				total += o.actualPay;
				records++;
			}
		// Copied to a final local so the polling lambda can read it.
		final int count = records;

		ConsumeActivity screen = openFromMemberHome(R.id.member_consume, ConsumeActivity.class);
		View root = screen.getWindow().getDecorView();
		XListView list = root.findViewById(R.id.listView);
		waitUntil("the records", () -> rows(list) == count);
		assertEquals("消费总额：" + StringUtil.formatMoney(total), text(root, R.id.total_money));
		// newest first: the balance payment, then the cash one
		assertEquals("20.0", rowText(list, 1, R.id.money));
		assertEquals("吾米总店", rowText(list, 1, R.id.shopname));
		// Counter records carry no order, so their order number field is empty.
		assertEquals("", rowText(list, 1, R.id.orderId));
		assertEquals("35.5", rowText(list, 2, R.id.money));
		assertEquals("吾米总店", rowText(list, 2, R.id.shopname));

		// a counter record opens nothing
		list.performItemClick(null, 1, 1);
		// A null next activity means the item click started nothing.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void rechargesListTheCounterRecordsTheirTotalAndTheBalance() {
		String clerk = clerkSession();
		// Two recharges of 100 and 50.5; the total sums the `money` of every recharge log of the
		// card, and the balance label shows the card's balance.
		post(clerk, "shop/recharege", "shopId=11&memberId=14&amount=100&type=0");
		post(clerk, "shop/recharege", "shopId=11&memberId=14&amount=50.5&type=0");
		Member card = server.db().member(14L);
		double total = 0;
		for (stubserver.RechargeLog l : server.db().rechargeLogs)
			if (card.id.equals(l.memberId))
				total += l.money;

		RechargeActivity screen = openFromMemberHome(R.id.member_recharge, RechargeActivity.class);
		View root = screen.getWindow().getDecorView();
		XListView list = root.findViewById(R.id.listView);
		waitUntil("the records", () -> rows(list) == 2);
		assertEquals("充值总额：" + StringUtil.formatMoney(total), text(root, R.id.total_money));
		assertEquals("充值余额：" + StringUtil.formatMoney(card.balance), text(root, R.id.balance_money));
		// Newest first: 50.5 is row 1 and 100.0 is row 2.
		assertEquals("50.5", rowText(list, 1, R.id.money2));
		assertEquals("吾米总店", rowText(list, 1, R.id.shopname));
		assertEquals("100.0", rowText(list, 2, R.id.money2));
		// The row's money1 field is checked against the `money` of the log whose `actualMoney` is
		// 100, so the two amounts can differ.
		for (stubserver.RechargeLog l : server.db().rechargeLogs)
			if (l.actualMoney == 100)
				assertEquals(String.valueOf(l.money), rowText(list, 2, R.id.money1));
	}

	@Test
	public void anOrderRowOpensTheOrdersGoodsWithTheirPictures() {
		String clerk = clerkSession();
		// Each cart/add labels the line with the member's mobile, and the loop that follows keeps
		// the id of the last line in the list, which is the one just added.
		post(clerk, "cart/add", "goodsNo=102&companyId=10&quantity=2&lable=13800000003");
		long line = 0;
		for (stubserver.Cart c : server.db().carts)
			line = c.id;
		post(clerk, "cart/add", "goodsNo=103&companyId=10&quantity=1&lable=13800000003");
		long line2 = 0;
		for (stubserver.Cart c : server.db().carts)
			line2 = c.id;
		// Creating the order from both cart lines returns the new order in `datas.orders`; paying
		// it in cash moves it out of PAYING, so it counts as a consumption record.
		JsonObject made = post(clerk, "order/createbykey", "key=13800000003&shopId=11&shoppingCartIds=" + line + "," + line2 + "&recieveType=SELF").getAsJsonObject("datas");
		long orderId = made.getAsJsonArray("orders").get(0).getAsJsonObject().get("id").getAsLong();
		post(clerk, "pay/cash", "orderId=" + orderId + "&shopId=11&money=200");

		ConsumeActivity records = openFromMemberHome(R.id.member_consume, ConsumeActivity.class);
		XListView list = records.getWindow().getDecorView().findViewById(R.id.listView);
		// Order records show their number and status, unlike counter records, and tapping one
		// starts the member's order screen with the order id.
		waitUntil("the order's record", () -> rows(list) > 0 && rowText(list, 1, R.id.orderId).equals("订单编号：" + orderId));
		assertEquals("等待发货", rowText(list, 1, R.id.status));
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(records).getNextStartedActivity();
		assertEquals(me.obroria.wumiapp.Member.OrderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(orderId, intent.getLongExtra("OrderId", 0));

		me.obroria.wumiapp.Member.OrderActivity order = launch(me.obroria.wumiapp.Member.OrderActivity.class, intent);
		ListView goods = order.getWindow().getDecorView().findViewById(R.id.orderInfo);
		// The goods adapter is set only once the order's reply arrives.
		waitUntil("the order's goods", () -> goods.getAdapter() != null);
		assertEquals(2, goods.getAdapter().getCount());
		View row = goods.getAdapter().getView(0, null, goods);
		assertEquals("商品编号：102", text(row, R.id.goodsCode));
		assertEquals("吾米菜籽油", text(row, R.id.goodsName));
		// 59.00 is the unit price of goods 102; the count 2 shows separately.
		assertEquals("¥59.00", text(row, R.id.goodsMoney));
		assertEquals("x2", text(row, R.id.goodsCount));
		// The picture URL must point at the local stub server's goods image for code 102.
		String picture = ((NetworkImageView) row.findViewById(R.id.icon)).getImageURL();
		assertTrue(picture, picture.startsWith("http://127.0.0.1:") && picture.endsWith("goods/102.png"));
		assertEquals("x1", text(goods.getAdapter().getView(1, null, goods), R.id.goodsCount));
	}

	@Test
	public void aPlainUserHasNoCardAndCannotReadAnothersCard() {
		// Reset so the later check of 0 proves that no card was loaded for this user.
		GlobalVariable.setMemberId(0);
		HomeActivity home = launch(HomeActivity.class, login("13800000004", "123456"));
		click(home.getWindow().getDecorView(), R.id.image_member);
		MemberHomeActivity screen = launch(MemberHomeActivity.class, waitForStarted(home));
		View root = screen.getWindow().getDecorView();
		assertEquals(View.VISIBLE, root.findViewById(R.id.no_member).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.member).getVisibility());
		// The company list has loaded once the position helper's dialog is gone; until then the
		// title placeholder could still be replaced.
		waitUntil("the company list", () -> me.obroria.wumiapp.Custom.GetPosUtil.mDialog == null);
		assertEquals("选择商家", text(root, R.id.shop_name));
		assertEquals(0, GlobalVariable.getMemberId());

		// the member's own screens refuse someone else's card
		String plain = server.openSession(server.db().user(4L));
		// Each member endpoint must refuse a session whose user owns no card 14, with status 0 and
		// the same message.
		for (String path : new String[] { "member/14", "member/scorelog/list", "member/consumeMoney", "member/rechargeMoney" }) {
			JsonObject refused = reply(plain, path, "memberId=14");
			assertEquals(0, refused.get("statusCode").getAsInt());
			assertEquals("不是您的会员卡", refused.get("message").getAsString());
		}
		// With no session at all, the company list answers -99.
		assertEquals(-99, status(null, "member/companies", ""));
	}

	@Test
	public void theShopTitleWaitsForTheCompanyList() {
		login("13800000003", "123456");
		// Offline before launch, so the company list never arrives and tapping the title must not
		// open an empty picker.
		server.offline = true;
		MemberHomeActivity home = launch(MemberHomeActivity.class);
		settle();
		click(home.getWindow().getDecorView(), R.id.shop_name);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void theMemberListsStopLoadingWhenOffline() {
		openMemberHome();
		// The member home is opened online first so a member id is set, then every list screen is
		// launched offline.
		server.offline = true;
		for (Class<? extends android.app.Activity> type : java.util.List.of(ConsumeActivity.class, RechargeActivity.class, ScoreActivity.class)) {
			XListView list = launch(type).findViewById(R.id.listView);
			settle();
			// After a failed first load and after a failed load-more, the list must not be left
			// spinning.
			assertTrue(type.getSimpleName(), !spinning(list));
			footer(list).performClick();
			settle();
			assertTrue(type.getSimpleName(), !spinning(list));
		}
	}

	@Test
	public void aFailedLoadMoreStopsAndTheNextAsksForTheSamePage() {
		String clerk = clerkSession();
		// Eleven consumptions and eleven recharges give each of the three lists more than one page
		// of 10.
		for (int i = 0; i < 11; i++) {
			post(clerk, "shop/consume", "shopId=11&memberId=14&amount=" + (20 + i) + "&type=0&tickNo=T" + i);
			post(clerk, "shop/recharege", "shopId=11&memberId=14&amount=10&type=0");
		}
		openMemberHome();
		for (Class<? extends android.app.Activity> type : java.util.List.of(ConsumeActivity.class, RechargeActivity.class, ScoreActivity.class)) {
			XListView list = launch(type).findViewById(R.id.listView);
			waitUntil("the first page", () -> rows(list) == 10);
			settle();
			// This load-more fails; the footer tap after coming back online must still bring the
			// second page, so the failed page must not have been counted as loaded.
			server.offline = true;
			footer(list).performClick();
			settle();
			assertTrue(type.getSimpleName(), !spinning(list));
			server.offline = false;
			footer(list).performClick();
			waitUntil("the second page of " + type.getSimpleName(), () -> rows(list) > 10);
		}
	}

	@Test
	public void aFailedRefreshKeepsTheConsumptionRowsTappable() {
		openMemberHome();
		ConsumeActivity screen = launch(ConsumeActivity.class);
		XListView list = screen.findViewById(R.id.listView);
		waitUntil("the records", () -> rows(list) > 0);
		// Settles pending work so the offline switch affects only the refresh.
		settle();
		server.offline = true;
		list.autoRefresh();
		settle();
		// The failed refresh must end its spinner and leave the old rows in the adapter.
		assertTrue(!spinning(list));
		list.performItemClick(null, 1, 1);
		Intent order = shadowOf(screen).getNextStartedActivity();
		// The tapped row still opens the order whose number it shows, so the rows and the click
		// handler stay in step after the failure.
		assertEquals(rowText(list, 1, R.id.orderId), "订单编号：" + order.getLongExtra("OrderId", 0));
	}

	// ---- helpers ----

	/** Logs the member in, taps the home screen's member image and waits for the member id of the first company. */
	private static MemberHomeActivity openMemberHome() {
		// Reset so the wait below sees the id set by this login and not one left from before.
		GlobalVariable.setMemberId(0);
		HomeActivity home = launch(HomeActivity.class, login("13800000003", "123456"));
		click(home.getWindow().getDecorView(), R.id.image_member);
		MemberHomeActivity member = launch(MemberHomeActivity.class, waitForStarted(home));
		// Member 14 is the card of the user logged in here in the first company.
		waitUntil("the member id", () -> GlobalVariable.getMemberId() == 14);
		return member;
	}

	/** Opens the member home, taps one of its rows and launches the screen it starts. */
	private static <T extends android.app.Activity> T openFromMemberHome(int row, Class<T> type) {
		MemberHomeActivity home = openMemberHome();
		click(home.getWindow().getDecorView(), row);
		Intent intent = waitForStarted(home);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	/**
	 * Opens a server session for user 2; the tests use it only to post records and carts directly
	 * to the stub server.
	 */
	private static String clerkSession() {
		return server.openSession(server.db().user(2L));
	}
}
