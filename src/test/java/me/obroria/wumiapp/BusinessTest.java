/*
 * Drives the business screen against the stub server: each test logs in through the login screen,
 * reaches MainActivity from the home screen, acts on its side menu, dashboard, lists and child
 * activities, then checks both the views and the server's Db. The helpers here build on
 * AppTestBase: business keeps the activity controller for stop and restart, pick opens a menu path
 * and returns the shown fragment, and maps reads the row maps behind a list. A second login in one
 * test needs fresh first. Replies arrive on worker threads, so steps after a request call settle
 * or waitUntil before asserting.
 */
package me.obroria.wumiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import me.obroria.wumiapp.Company.ConsumeApproveFragment;
import me.obroria.wumiapp.Company.ConsumeListFragment;
import me.obroria.wumiapp.Company.ConsumeReturnApproveFragment;
import me.obroria.wumiapp.Company.ExchangeListFragment;
import me.obroria.wumiapp.Company.GoodsListFragment;
import me.obroria.wumiapp.Company.IntegralActivityListFragment;
import me.obroria.wumiapp.Company.IntegralFragment;
import me.obroria.wumiapp.Company.MemberAddActivity;
import me.obroria.wumiapp.Company.MemberListFragment;
import me.obroria.wumiapp.Company.NewsAddActivity;
import me.obroria.wumiapp.Company.NewsListFragment;
import me.obroria.wumiapp.Company.NotifyAddActivity;
import me.obroria.wumiapp.Company.NotifyListActivity;
import me.obroria.wumiapp.Company.RechargeListFragment;
import me.obroria.wumiapp.Company.RechargeRuleListFragment;
import me.obroria.wumiapp.Company.RechargeReturnApproveFragment;
import me.obroria.wumiapp.Company.ShopListFragment;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Fragment.HomeFragment;
import me.obroria.wumiapp.Member.MemberHomeActivity;
import me.obroria.wumiapp.Shop.ConsumeFragment;
import me.obroria.wumiapp.Shop.ConsumeReturnApplyFragment;
import me.obroria.wumiapp.Shop.ExchangeFragment;
import me.obroria.wumiapp.Shop.GoodsQueryFragment;
import me.obroria.wumiapp.Shop.OrderListFragment;
import me.obroria.wumiapp.Shop.PayListFragment;
import me.obroria.wumiapp.Shop.RechargeFragment;
import me.obroria.wumiapp.Shop.RechargeReturnApplyFragment;
import me.obroria.wumiapp.Shop.ShoppingCartListFragment;
import me.obroria.wumiapp.Store.StoreActivity;
import stubserver.Consume;
import stubserver.Db;
import stubserver.Message;
import stubserver.News;
import stubserver.RechargeLog;
import stubserver.ShopUser;

/** The business screen: menu per role, dashboard, push notifications, news, notifications, the shop. */
public class BusinessTest extends AppTestBase {

	/**
	 * GetPosUtil.mDialog is static, so it outlives the previous test's activity in the same JVM
	 * unless it is dropped here.
	 */
	@Before
	public void forgetDialog() {
		GetPosUtil.mDialog = null;
	}

	// ---- helpers ----

	/** Back to the seed with no stored login, for a second login in one test. */
	private void fresh() {
		// Runs the reset the base class runs before each test, then drops the dialog, so the next
		// login starts from seed data.
		resetServer();
		forgetDialog();
	}

	/** Logs in and opens the business screen, keeping its controller (for stop/restart). */
	private static ActivityController<MainActivity> business(String account) {
		// Logs in with the fixed password, starts the home screen from the Intent login returned,
		// and taps its left tag.
		HomeActivity home = launch(HomeActivity.class, login(account, "123456"));
		click(home.getWindow().getDecorView(), R.id.left_tag);
		// Building the controller here instead of calling launch keeps it, so tests can pause,
		// stop, restart and resume MainActivity around a child activity.
		return Robolectric.buildActivity(MainActivity.class, waitForStarted(home)).setup();
	}

	/**
	 * Moves the main looper's clock by ms and runs what falls due. Tests use 600 ms after a
	 * shortcut tap and 250 ms after a swipe delete.
	 */
	private static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static boolean menuShowing(MainActivity main) {
		// pick relies on this to check that a tap closed the menu.
		return main.getSlidingMenu().getChildAt(0).getVisibility() == View.VISIBLE;
	}

	/** Shows the menu, taps group (and entry), and checks the menu closed on the fragment it opened. */
	private static Fragment pick(MainActivity main, String group, String... entry) {
		main.getSlidingMenu().showMenu();
		android.widget.ExpandableListView menu = menuList(main.getWindow().getDecorView());
		// Collapses every group so openMenu's tap expands the wanted group; otherwise it could
		// toggle shut a group an earlier pick left open.
		for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++)
			menu.collapseGroup(g);
		openMenu(main, group, entry);
		// Lets the requests the new page starts finish, so the returned page has handled its first
		// load.
		settle();
		assertFalse(group + " " + Arrays.toString(entry) + " leaves the menu open", menuShowing(main));
		return content(main);
	}

	/**
	 * Returns the menu's group labels in order, so each role's whole menu is compared as one list.
	 */
	private static List<String> groups(MainActivity main) {
		ExpandableListAdapter adapter = menuList(main.getWindow().getDecorView()).getExpandableListAdapter();
		List<String> list = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			list.add(adapter.getGroup(g).toString());
		return list;
	}

	private static ListView list(View root) {
		// All list pages use this id, so this works on a fragment's view as well as on an
		// activity's decor view.
		return root.findViewById(R.id.listView);
	}

	/** The app's row maps behind a list (header excluded). */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> maps(ListView list) {
		// Walks the positions between header and footer: with one of each and 12 rows, positions 1
		// to 12 become indexes 0 to 11. The cast checks only that each item is a Map, not the
		// types of its keys and values.
		ListAdapter a = list.getAdapter();
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++)
			rows.add((Map<String, Object>) a.getItem(i));
		return rows;
	}

	private static String tile(View root, int tile) {
		// Each dashboard tile has its own R.id.value child, so the tile is found first and the
		// value is looked up only under it.
		return text(root.findViewById(tile), R.id.value);
	}

	private static void addShopUser(long userId, long shopId) {
		// Edits the stub server's Db directly. Tests call this before logging in, so the shop
		// shows among the menu's groups.
		Db db = server.db();
		ShopUser su = new ShopUser();
		su.user = db.user(userId);
		su.shop = db.shop(shopId);
		db.add(db.shopUsers, su);
	}

	private static News addNews(String title, String content) {
		News n = new News();
		// All added news belong to company 10. add returns the stored news, so a caller can change
		// it afterwards, as the paging test does with the date.
		n.companyId = 10L;
		n.title = title;
		n.content = content;
		return server.db().add(server.db().news, n);
	}

	/** What a new process has: nothing in GlobalVariable. */
	private static void forgetGlobals() {
		// Empties the GlobalVariable fields the app's login fills. The stored login in shared
		// preferences stays, so the push test starts the screen as a fresh process would.
		GlobalVariable.setUserId(0);
		GlobalVariable.setCompanyId(0);
		GlobalVariable.setCompanyType(null);
		GlobalVariable.setIsCompanyUser(false);
		GlobalVariable.setIsShopUser(false);
		GlobalVariable.setIsMemberUser(false);
		GlobalVariable.setSessionId(null);
		GlobalVariable.getShopIdList().clear();
		GlobalVariable.getShopNameList().clear();
	}

	/**
	 * SHOP_ENTRIES and SHOP_FRAGMENTS are parallel arrays: entry i of a shop's group must open
	 * fragment i, so both need the same order and length. For example, 余额充值 at index 1 opens
	 * RechargeFragment.
	 */
	private static final String[] SHOP_ENTRIES = {"购物结算", "余额充值", "兑换商品", "库存查询", "消费退换申请", "消费退换查看",
			"充值退换申请", "充值退换查看", "订单管理", "现场购物", "支付管理"};
	private static final Class<?>[] SHOP_FRAGMENTS = {ConsumeFragment.class, RechargeFragment.class, ExchangeFragment.class,
			GoodsQueryFragment.class, ConsumeReturnApplyFragment.class, ConsumeReturnApproveFragment.class,
			RechargeReturnApplyFragment.class, RechargeReturnApproveFragment.class, OrderListFragment.class,
			ShoppingCartListFragment.class, PayListFragment.class};

	// ---- jobs ----

	@Test
	public void menuShowsTheGroupsOfEachRoleAndOpensTheirPages() {
		// company user of type 2 who is also the clerk of 滨江分店: every group and entry opens its page
		addShopUser(1, 12);
		// Shop 12 was added above, so there is one shop group, placed between the company groups
		// and 安全退出.
		MainActivity main = business("13800000001").get();
		assertEquals(Arrays.asList("首页", "分店管理", "消费审核", "记录查询", "兑换管理", "会员管理", "积分管理", "退换审核",
				"店铺通知", "滨江分店", "安全退出"), groups(main));
		// LinkedHashMap keeps insertion order, so the home page is picked last. The keys are
		// arrays, compared by identity, so no two paths collide.
		Map<String[], Class<?>> pages = new LinkedHashMap<>();
		pages.put(new String[]{"分店管理"}, ShopListFragment.class);
		pages.put(new String[]{"消费审核"}, ConsumeApproveFragment.class);
		pages.put(new String[]{"记录查询", "充值记录"}, RechargeListFragment.class);
		pages.put(new String[]{"记录查询", "消费记录"}, ConsumeListFragment.class);
		pages.put(new String[]{"记录查询", "兑换记录"}, ExchangeListFragment.class);
		pages.put(new String[]{"兑换管理"}, GoodsListFragment.class);
		pages.put(new String[]{"会员管理"}, MemberListFragment.class);
		pages.put(new String[]{"积分管理", "积分规则"}, IntegralFragment.class);
		pages.put(new String[]{"积分管理", "积分活动"}, IntegralActivityListFragment.class);
		pages.put(new String[]{"积分管理", "充值活动"}, RechargeRuleListFragment.class);
		pages.put(new String[]{"退换审核", "消费退换审核"}, ConsumeReturnApproveFragment.class);
		pages.put(new String[]{"退换审核", "充值退换审核"}, RechargeReturnApproveFragment.class);
		pages.put(new String[]{"店铺通知"}, NewsListFragment.class);
		// Adds one path per shop entry under the shop's group, pairing SHOP_ENTRIES[i] with
		// SHOP_FRAGMENTS[i].
		for (int i = 0; i < SHOP_ENTRIES.length; i++)
			pages.put(new String[]{"滨江分店", SHOP_ENTRIES[i]}, SHOP_FRAGMENTS[i]);
		pages.put(new String[]{"首页"}, HomeFragment.class);
		for (Map.Entry<String[], Class<?>> p : pages.entrySet()) {
			String[] path = p.getKey();
			// The first element names the group and the rest, if any, the entry, so a one-element
			// path taps only the group.
			Fragment page = pick(main, path[0], Arrays.copyOfRange(path, 1, path.length));
			assertSame(Arrays.toString(path), p.getValue(), page.getClass());
			// The page's view must sit directly under the content container, which shows the
			// fragment was placed there.
			assertSame(main.findViewById(R.id.fragment_content), page.getView().getParent());
		}
		// The shop entries picked earlier set the current shop, and picking the home page at the
		// end leaves it as it was.
		assertEquals(12L, GlobalVariable.getShopId());
		assertEquals("滨江分店", GlobalVariable.getShopName());
		// back from a page returns to the home page; on the home page it leaves
		pick(main, "兑换管理");
		// The first back press leaves the other page for the home page. The second press, on the
		// home page, finishes the activity.
		main.onBackPressed();
		settle();
		assertTrue(content(main) instanceof HomeFragment);
		main.onBackPressed();
		assertTrue(main.isFinishing());

		// company user of type 1 (no 消费审核) who is clerk of both shops: the shop groups start one earlier
		fresh();
		// Set before login, company type 1 drops the 消费审核 group, so each later group moves up one
		// place.
		server.db().company(10L).type = 1;
		addShopUser(1, 11);
		addShopUser(1, 12);
		main = business("13800000001").get();
		assertEquals(Arrays.asList("首页", "分店管理", "记录查询", "兑换管理", "会员管理", "积分管理", "退换审核", "店铺通知",
				"吾米总店", "滨江分店", "安全退出"), groups(main));
		assertSame(ShopListFragment.class, pick(main, "分店管理").getClass());
		assertSame(ExchangeListFragment.class, pick(main, "记录查询", "兑换记录").getClass());
		// Picking entries of the two shops in turn shows that the current shop follows the last
		// shop group used: 12, then 11.
		assertSame(ConsumeFragment.class, pick(main, "滨江分店", "购物结算").getClass());
		assertEquals(12L, GlobalVariable.getShopId());
		assertSame(RechargeFragment.class, pick(main, "吾米总店", "余额充值").getClass());
		assertEquals(11L, GlobalVariable.getShopId());
		assertEquals("吾米总店", GlobalVariable.getShopName());

		// shop-only clerk of 吾米总店
		fresh();
		// Clears the shop id left over from the part above, so the 11 checked below can only come
		// from this clerk's pick.
		GlobalVariable.setShopId(0);
		main = business("13800000002").get();
		assertEquals(Arrays.asList("首页", "记录查询", "会员管理", "店铺通知", "吾米总店", "安全退出"), groups(main));
		assertSame(ConsumeListFragment.class, pick(main, "记录查询", "消费记录").getClass());
		assertSame(MemberListFragment.class, pick(main, "会员管理").getClass());
		assertSame(NewsListFragment.class, pick(main, "店铺通知").getClass());
		assertSame(GoodsQueryFragment.class, pick(main, "吾米总店", "库存查询").getClass());
		assertEquals(11L, GlobalVariable.getShopId());

		// company user of type 2 without shops: 安全退出 asks, then clears the login and goes home
		fresh();
		main = business("13800000001").get();
		assertEquals(Arrays.asList("首页", "分店管理", "消费审核", "记录查询", "兑换管理", "会员管理", "积分管理", "退换审核",
				"店铺通知", "安全退出"), groups(main));
		main.getSlidingMenu().showMenu();
		openMenu(main, "安全退出");
		// The logout asks first, so the latest alert dialog is taken and its positive button
		// pressed.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A null result means the stored session is gone after the logout.
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).getString("sessionId", null));
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void dashboardShowsTheCompanysFiguresAndItsShortcutsOpenTheirScreens() {
		// Seeds company 10 before login with one recharge of 50, two consumes of 30 and 20.5
		// today, and one older consume.
		Db db = server.db();
		// 12345 is shown as 123.45 on the yimi tile below.
		db.company(10L).rbalance = 12345.0; // 分
		RechargeLog r = new RechargeLog();
		r.companyId = 10L;
		r.money = 50.0;
		db.add(db.rechargeLogs, r);
		for (double money : new double[]{30.0, 20.5}) {
			Consume c = new Consume();
			c.companyId = 10L;
			c.money = money;
			db.add(db.consumes, c);
		}
		Consume old = new Consume(); // not today: not counted
		old.companyId = 10L;
		old.money = 99.0;
		// With its date overwritten after add, the 99 falls outside today, so the count stays 2
		// and the sum 50.50.
		db.add(db.consumes, old).createDateStr = "2024-01-05 10:00:00";

		MainActivity main = business("13800000001").get();
		View root = content(main).getView();
		// The figures come in a reply after the page shows, so this waits on the money tile and
		// then expects the other tiles to be filled too.
		waitUntil("the figures", () -> !tile(root, R.id.money).isEmpty());
		assertEquals("吾米商贸", text(root, R.id.center_tag));
		assertEquals("100.00", tile(root, R.id.sms));
		assertEquals("123.45", tile(root, R.id.yimi));
		assertEquals("50.00", tile(root, R.id.nimi));
		assertEquals("笔数：2", tile(root, R.id.shopcart));
		// Today's two consumes: 30 + 20.5 = 50.50.
		assertEquals("余额：50.50", tile(root, R.id.money));
		assertEquals("2", text(root, R.id.messagecount));
		// Compared with Db.today instead of a fixed date, so the check holds on any day.
		assertEquals(Db.today(), text(root, R.id.date));

		click(root, R.id.notice);
		// A shortcut acts only after the clock moves, so 600 ms pass before looking for the
		// started activity.
		later(600);
		assertEquals(NotifyListActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
		click(root, R.id.add);
		later(600);
		assertEquals(MemberAddActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
		click(root, R.id.query);
		later(600);
		// The query shortcut swaps the page in place instead of starting an activity, so settle
		// lets the new list's request finish first.
		settle();
		assertTrue(content(main) instanceof MemberListFragment);
	}

	@Test
	public void openedPushNotificationShowsNewsOrMessagesEvenInAFreshProcess() {
		// The shop link and the news exist before login, so the restored session sees both.
		addShopUser(1, 12);
		addNews("开业酬宾", "全场八折");
		// Only the login runs, which stores the session. The business screen is not opened before
		// the push.
		login("13800000001", "123456");
		Application app = RuntimeEnvironment.getApplication();

		// "News": the business screen opens on the news list, and its menu works
		forgetGlobals();
		// The intent a JPush notification open delivers, limited to the app's package, with a JSON
		// extra naming what to show.
		Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"News\"}");
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast is handled while the looper idles, and MainActivity is started through the
		// application.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		MainActivity main = launch(MainActivity.class, started);
		settle();
		Fragment news = content(main);
		assertTrue(news instanceof NewsListFragment);
		assertEquals("开业酬宾", maps(list(news.getView())).get(0).get("Title"));
		// The full menu, shop group included, shows that the screen rebuilt the login state after
		// forgetGlobals emptied it.
		assertEquals(Arrays.asList("首页", "分店管理", "消费审核", "记录查询", "兑换管理", "会员管理", "积分管理", "退换审核",
				"店铺通知", "滨江分店", "安全退出"), groups(main));
		assertSame(OrderListFragment.class, pick(main, "滨江分店", "订单管理").getClass());
		assertEquals(12L, GlobalVariable.getShopId());

		// "Message": it opens the notification list
		forgetGlobals();
		// Reuses the same intent with the extra replaced; putExtra returns the intent itself.
		app.sendBroadcast(push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"Message\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		main = launch(MainActivity.class, shadowOf(app).getNextStartedActivity());
		// For a message push, MainActivity starts the notification list and keeps its home page
		// behind it.
		assertEquals(NotifyListActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
		settle();
		assertTrue(content(main) instanceof HomeFragment);
	}

	@Test
	public void companyUserPublishesReadsAndDeletesNewsAndAClerkSeesThem() {
		// The controller is kept so the business screen can be stopped while the form runs and
		// restarted afterwards.
		ActivityController<MainActivity> c = business("13800000001");
		MainActivity main = c.get();
		Fragment page = pick(main, "店铺通知");
		View root = page.getView();
		assertEquals(0, rows(list(root)));

		click(root, R.id.right_tag);
		Intent add = waitForStarted(main);
		// Adding passes no News extra; opening a row, below, passes one.
		assertNull(add.getSerializableExtra("News"));
		// Stopping now means restart and resume later bring the list back, and the checks after
		// the restart expect it to show the new news.
		c.pause().stop();
		NewsAddActivity adding = launch(NewsAddActivity.class, add);
		View form = adding.getWindow().getDecorView();
		type(form, R.id.editTitle, "新品上架");
		type(form, R.id.editContent, "春季新品到店");
		click(form, R.id.right_tag);
		// The form finishes only after publishing, so the Db is checked right away.
		waitUntil("published", adding::isFinishing);
		assertEquals(1, server.db().news.size());
		News kept = server.db().news.get(0);
		assertEquals(Long.valueOf(10), kept.companyId);
		assertEquals("新品上架", kept.title);
		assertEquals("春季新品到店", kept.content);

		// back on the list, it shows the news
		c.restart().resume();
		settle();
		ListView list = list(root);
		assertEquals("新品上架", maps(list).get(0).get("Title"));
		// The row's date must be the server's stored string, unchanged.
		assertEquals(kept.createDateStr, maps(list).get(0).get("Date"));

		// opening it shows it read-only
		list.performItemClick(null, 1, 0);
		NewsAddActivity reading = launch(NewsAddActivity.class, waitForStarted(main));
		View shown = reading.getWindow().getDecorView();
		assertEquals("新品上架", text(shown, R.id.editTitle));
		assertEquals("春季新品到店", text(shown, R.id.editContent));
		assertEquals(View.GONE, shown.findViewById(R.id.right_tag).getVisibility());
		// A null key listener means the field accepts no typing, which is how read-only is
		// checked.
		assertNull(((TextView) shown.findViewById(R.id.editTitle)).getKeyListener());
		assertNull(((TextView) shown.findViewById(R.id.editContent)).getKeyListener());

		// the swipe menu deletes it
		swipeDelete(list, 0);
		settle();
		// Moves the clock 250 ms so any delayed update of the list has run before the rows are
		// counted.
		later(250);
		assertTrue(server.db().news.isEmpty());
		assertEquals(0, rows(list));

		// a clerk sees the company's news, without the add button
		fresh();
		addNews("店员培训", "周一上午九点");
		main = business("13800000002").get();
		root = pick(main, "店铺通知").getView();
		assertEquals("店员培训", maps(list(root)).get(0).get("Title"));
		assertEquals(View.GONE, root.findViewById(R.id.right_tag).getVisibility());
	}

	@Test
	public void newsRulesAndPaging() {
		// an empty title is refused and the form stays open
		ActivityController<MainActivity> c = business("13800000001");
		View root = pick(c.get(), "店铺通知").getView();
		click(root, R.id.right_tag);
		NewsAddActivity adding = launch(NewsAddActivity.class, waitForStarted(c.get()));
		type(adding.getWindow().getDecorView(), R.id.editContent, "没有标题");
		click(adding.getWindow().getDecorView(), R.id.right_tag);
		// The refusal comes as a toast; the open form and the empty Db show that nothing was
		// stored.
		waitForToast("请填写标题");
		assertFalse(adding.isFinishing());
		assertTrue(server.db().news.isEmpty());

		// twelve news: ten on the first page, the footer loads the other two (newest first)
		fresh();
		// Added in order, so 新闻12 is the newest and comes first.
		for (int i = 1; i <= 12; i++)
			addNews("新闻" + i, "内容" + i);
		MainActivity main = business("13800000002").get();
		ListView list = list(pick(main, "店铺通知").getView());
		// A page holds 10 rows, so the first reply shows 新闻12 down to 新闻3.
		assertEquals(10, rows(list));
		assertEquals("新闻12", maps(list).get(0).get("Title"));
		// Added after the first page and dated later than all others. 12 rows ending with 新闻1 show
		// the second page continues after 新闻3, without repeating a row or taking in this one.
		addNews("翻页后发布", "不进入本次翻页").createDateStr = "2099-01-01 00:00:00"; // made after the first page
		footer(list).performClick();
		settle();
		assertEquals(12, rows(list));
		assertEquals("新闻1", maps(list).get(11).get("Title"));

		// a clerk may not delete the company's news: the server's message shows and the row stays
		swipeDelete(list, 0);
		settle();
		assertEquals("无权修改该商家", ShadowToast.getTextOfLatestToast());
		later(250);
		assertEquals(12, rows(list));
		// 13 = the twelve paged news plus the one added during paging, none deleted.
		assertEquals(13, server.db().news.size());
	}

	@Test
	public void notificationsListMarkReadAndDelete() {
		MainActivity main = business("13800000001").get();
		click(content(main).getView(), R.id.notice);
		later(600);
		ActivityController<NotifyListActivity> c = Robolectric.buildActivity(NotifyListActivity.class, waitForStarted(main)).setup();
		NotifyListActivity notify = c.get();
		settle();
		ListView list = list(notify.getWindow().getDecorView());
		List<Map<String, Object>> rows = maps(list);
		// The seed holds three messages for this user, newest first.
		assertEquals(3, rows.size());
		assertEquals("您的短信余额还剩100条", rows.get(0).get("Title"));
		assertEquals("2024-01-05 10:00:00", rows.get(0).get("Date"));
		assertEquals("王会员成为了吾米商贸的会员", rows.get(1).get("Title"));
		assertEquals("您的企业吾米商贸已通过审核", rows.get(2).get("Title"));
		// A Read key marks a row that is still unread: once message 21 is opened below, its row
		// loses the key.
		assertTrue(rows.get(0).containsKey("Read"));
		assertTrue(rows.get(1).containsKey("Read"));
		assertFalse(rows.get(2).containsKey("Read"));

		// opening an unread one shows its title and content and marks it read
		list.performItemClick(null, 2, 0);
		// The list is stopped while the detail runs, so restarting it brings back its rows for the
		// check on the read state.
		c.pause().stop();
		NotifyAddActivity detail = launch(NotifyAddActivity.class, waitForStarted(notify));
		View shown = detail.getWindow().getDecorView();
		// The detail's title differs from the list row, which shows the message body as Title, so
		// this waits for the detail's own reply.
		waitUntil("the message", () -> text(shown, R.id.editTitle).equals("新会员"));
		assertEquals("王会员成为了吾米商贸的会员", text(shown, R.id.editContent));
		Message m21 = Db.byId(server.db().messages, 21L);
		// Opening the message set its status on the server.
		assertEquals(Integer.valueOf(Message.STATUS_READ), m21.status);
		c.restart().resume();
		settle();
		assertFalse(maps(list).get(1).containsKey("Read"));

		// a swipe deletes one; the list reloads from the server
		swipeDelete(list, 0);
		waitUntil("the list reloaded without the deleted message", () -> rows(list) == 2);
		assertNull(Db.byId(server.db().messages, 22L));
		assertEquals("王会员成为了吾米商贸的会员", maps(list).get(0).get("Title"));
	}

	@Test
	public void shopPagesShowTheStoreAndTheIconsSwitchThem() {
		// from the home screen's shop image
		HomeActivity home = launch(HomeActivity.class, login("13800000001", "123456"));
		click(home.getWindow().getDecorView(), R.id.image_shop);
		Intent intent = waitForStarted(home);
		assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
		StoreActivity store = launch(StoreActivity.class, intent);
		View root = store.getWindow().getDecorView();
		android.support.v4.view.ViewPager pager = root.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		String url = store.getString(R.string.store_url);
		int[] icons = {R.id.home, R.id.category, R.id.shoppingcart};
		// Each page loads the store URL from resources, with its own path suffix for pages 1 and
		// 2.
		String[] urls = {url, url + "/category", url + "/cart"};
		// Row p holds the icon images expected while page p is current: that page's icon shows its
		// 2 image and the others their 1 image.
		int[][] images = {
				{R.mipmap.store_pager_home2, R.mipmap.store_pager_ategory1, R.mipmap.store_pager_shoppingcart1},
				{R.mipmap.store_pager_home1, R.mipmap.store_pager_ategory2, R.mipmap.store_pager_shoppingcart1},
				{R.mipmap.store_pager_home1, R.mipmap.store_pager_ategory1, R.mipmap.store_pager_shoppingcart2}};
		// Pages are visited 2, 1, 0, so each tap changes the current item; the pager starts on 0.
		for (int page : new int[]{2, 1, 0}) {
			click(root, icons[page]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(page, pager.getCurrentItem());
			android.support.v4.app.Fragment shown = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(page);
			WebView web = shown.getView().findViewById(R.id.webView);
			// The page's WebView must have loaded that page's address last.
			assertEquals(urls[page], shadowOf(web).getLastLoadedUrl());
			for (int i = 0; i < 3; i++)
				assertEquals(images[page][i],
						shadowOf(((ImageView) root.findViewById(icons[i])).getDrawable()).getCreatedFromResId());
		}

		// from the member home's vshop
		fresh();
		// A second login, as the member account, reaches the store through the member home's vshop
		// button.
		HomeActivity memberHome = launch(HomeActivity.class, login("13800000003", "123456"));
		click(memberHome.getWindow().getDecorView(), R.id.image_member);
		MemberHomeActivity member = launch(MemberHomeActivity.class, waitForStarted(memberHome));
		click(member.getWindow().getDecorView(), R.id.vshop);
		intent = waitForStarted(member);
		assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
		assertNotNull(launch(StoreActivity.class, intent).findViewById(R.id.viewPager));
	}

	@Test
	public void shortcutsTappedJustBeforeLeavingTheHomePage() {
		ActivityController<MainActivity> c = business("13800000001");
		MainActivity main = c.get();
		View root = content(main).getView();
		// Both shortcuts are tapped and another page is picked before their delay ends. After 600
		// ms the picked page must remain and no activity may have started.
		click(root, R.id.notice);
		click(root, R.id.query);
		pick(main, "兑换管理");
		later(600);
		assertTrue(content(main) instanceof GoodsListFragment);
		assertNull(shadowOf(main).peekNextStartedActivity());

		// Taps query on the home page, then stops the screen with saved state before the delay
		// runs out. The page switch must still take effect once the screen resumes.
		click(pick(main, "首页").getView(), R.id.query);
		c.pause().saveInstanceState(new android.os.Bundle()).stop();
		later(600);
		c.restart().resume();
		settle();
		assertTrue(content(main) instanceof MemberListFragment);
	}

	@Test
	public void shopPickerFinishBeforeOrAfterAFailedLoadStays() {
		login("13800000001", "123456");
		// Offline, the shop list's load fails with the network toast.
		server.offline = true;
		ShopListActivity shops = launch(ShopListActivity.class);
		// The right tag is tapped before and after the failed load, and neither tap finishes the
		// picker.
		click(shops.getWindow().getDecorView(), R.id.right_tag);
		waitForToast("请检查网络状态是否连接");
		click(shops.getWindow().getDecorView(), R.id.right_tag);
		assertFalse(shops.isFinishing());
	}

	@Test
	public void newsListPagesOnlyFromAReplyAndKeepsItsRowsUntilTheNext() {
		for (int i = 1; i <= 12; i++)
			addNews("新闻" + i, "内容" + i);
		MainActivity main = business("13800000001").get();
		// Offline before the page opens, so its first load and the footer's load both fail.
		server.offline = true;
		NewsListFragment page = (NewsListFragment) pick(main, "店铺通知");
		ListView list = list(page.getView());
		footer(list).performClick();
		settle();
		server.offline = false;
		// A refresh back online fills the first page of 10.
		page.onRefresh();
		settle();
		assertEquals(10, rows(list));

		// a row tapped while a refresh is on its way opens its news
		page.onRefresh();
		list.performItemClick(null, 1, 0);
		assertEquals("新闻12", ((me.obroria.wumiapp.entity.News) waitForStarted(main).getSerializableExtra("News")).getTitle());
		settle();
		// a load-more with no network is tried again by the next one
		server.offline = true;
		footer(list).performClick();
		settle();
		server.offline = false;
		footer(list).performClick();
		settle();
		assertEquals(12, rows(list));

		// typed text with & and = is published whole
		click(page.getView(), R.id.right_tag);
		NewsAddActivity adding = launch(NewsAddActivity.class, waitForStarted(main));
		type(adding.getWindow().getDecorView(), R.id.editTitle, "买一&送一");
		type(adding.getWindow().getDecorView(), R.id.editContent, "满100=减20%");
		click(adding.getWindow().getDecorView(), R.id.right_tag);
		waitUntil("published", adding::isFinishing);
		// The last news in the Db is the one just published.
		News made = server.db().news.get(server.db().news.size() - 1);
		assertEquals("买一&送一", made.title);
		assertEquals("满100=减20%", made.content);
	}

	@Test
	public void notificationsStopLoadingOnAnOfflineReplyAndKeepTheirRowsUntilTheNext() {
		login("13800000001", "123456");
		server.offline = true;
		// Built without an Intent while offline, so its first load fails.
		NotifyListActivity notify = Robolectric.buildActivity(NotifyListActivity.class).setup().get();
		ListView list = list(notify.getWindow().getDecorView());
		settle();
		// The failed reply must end both the refresh header and the footer's loading text.
		assertFalse(spinning(list));
		footer(list).performClick();
		settle();
		server.offline = false;
		// Back online, a refresh loads the 3 messages.
		notify.onRefresh();
		settle();
		assertEquals(3, rows(list));
		// A refresh is started and position 1 tapped before its reply; the detail still opens
		// message 22, the first row.
		notify.onRefresh();
		list.performItemClick(null, 1, 0);
		assertEquals(22L, waitForStarted(notify).getLongExtra("ReadId", 0));
		settle();
	}
}
