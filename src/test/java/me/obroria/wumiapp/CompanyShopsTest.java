/*
 * Robolectric tests that drive the company screens for shops, clerk accounts, the shop picker,
 * members and the member card against a stub server. Each test first seeds or changes records in
 * server.db() or sets server.offline, then works the screens through the base class's helpers
 * (openBusiness, launch, type, click, waitUntil, settle). It then checks both what the views show
 * and what the stub stored. The private helpers at the end add seed shops and members, turn stub
 * records into the app's entity classes, and fake taps on the side bar.
 */
package me.obroria.wumiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import me.obroria.wumiapp.Company.MemberAddActivity;
import me.obroria.wumiapp.Company.MemberListFragment;
import me.obroria.wumiapp.Company.MemberShowActivity;
import me.obroria.wumiapp.Company.ShopAddActivity;
import me.obroria.wumiapp.Company.ShopInfoActivity;
import me.obroria.wumiapp.Company.ShopUserAddActivity;
import me.obroria.wumiapp.Company.ShopUserInfoActivity;
import me.obroria.wumiapp.Company.ShopUserListActivity;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.SideBar;
import stubserver.Db;
import stubserver.Member;
import stubserver.Order;
import stubserver.Shop;
import stubserver.ShopUser;
import stubserver.User;

/** Issue 6: a company's shops and clerk accounts, the shop picker, and the company's members. */
public class CompanyShopsTest extends AppTestBase {

	/**
	 * Twelve added shops plus the company's two seeded ones give 14 rows: row 0 is the one B shop,
	 * rows 1 to 12 are the C shops, and row 13 is the W shop. Only the first row of a group shows
	 * its letter header.
	 */
	@Test
	public void shopListGroupsByLetterJumpsAndFilters() {
		Db db = server.db();
		// Each added shop's ad code begins with C, so all twelve fall into the C group.
		for (int i = 1; i <= 12; i++)
			shop(db, "城东" + i + "店", "CDD" + i);
		MainActivity main = openBusiness("13800000001");
		openMenu(main, "分店管理");
		View root = content(main).getView();
		ListView list = root.findViewById(R.id.shop_list);
		// The adapter is null until the first load answers, so the check tests it before calling
		// getCount.
		waitUntil("the shops", () -> list.getAdapter() != null && list.getAdapter().getCount() == 14);

		// groups B, C, W in letter order, each headed by its letter
		assertEquals("滨江分店", rowText(list, 0, R.id.sort_name));
		assertEquals("B", rowText(list, 0, R.id.sort_catalog));
		assertEquals("C", rowText(list, 1, R.id.sort_catalog));
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.sort_catalog).getVisibility());
		assertEquals("吾米总店", rowText(list, 13, R.id.sort_name));
		assertEquals("W", rowText(list, 13, R.id.sort_catalog));

		// the side bar's letter C scrolls the list to the C group
		SideBar bar = root.findViewById(R.id.sidrbar);
		// A tap at half the bar's height, which the test expects to pick letter C. The looper is
		// then idled so the posted scroll runs before the first visible position is read.
		touch(bar, bar.getHeight() * 1.5f / 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getFirstVisiblePosition());

		// the search box keeps the names that contain the text; the row opens that shop
		type(root, R.id.shop_search, "滨江");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("滨江分店", rowText(list, 0, R.id.sort_name));
		// The row click starts the shop info screen and passes the chosen shop as the SelectShop
		// serializable extra.
		list.performItemClick(row(list, 0), 0, 0);
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals("滨江分店", ((me.obroria.wumiapp.entity.Shop) info.getSerializableExtra("SelectShop")).getName());
		// A search that matches nothing shows the no-result view instead of an empty list.
		type(root, R.id.shop_search, "没有");
		assertEquals(View.VISIBLE, root.findViewById(R.id.shop_no_serach).getVisibility());
	}

	/**
	 * The new shop is also checked in the stub's records, where picker position 1 is stored as
	 * type code "2" under company 10.
	 */
	@Test
	public void addShopShowsInTheList() {
		MainActivity main = openBusiness("13800000001");
		openMenu(main, "分店管理");
		View root = content(main).getView();
		ListView list = root.findViewById(R.id.shop_list);
		waitUntil("the shops", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// The right tag in the included title bar opens the add screen. The started intent is
		// launched by hand because Robolectric does not start it by itself.
		click(root.findViewById(R.id.include), R.id.right_tag);
		ShopAddActivity add = launch(ShopAddActivity.class, shadowOf(main).getNextStartedActivity());
		View form = add.getWindow().getDecorView();
		type(form, R.id.shopadd_name, "西湖分店");
		type(form, R.id.shopadd_address, "杭州市西湖区北山路3号");
		click(form, R.id.type);
		ListView types = (ListView) latestPopup().getContentView();
		// Picks the second popup entry with no row view. The test expects the label to fill the
		// type field and the popup to close.
		types.performItemClick(null, 1, 1);
		assertEquals("加盟", ((TextView) form.findViewById(R.id.type)).getText().toString());
		assertFalse(latestPopup().isShowing());
		click(form.findViewById(R.id.include), R.id.right_tag);
		settle();
		assertTrue(add.isFinishing());

		// A new shop is appended to the stub's list, so the last element is the one just made.
		Shop made = server.db().shops.get(server.db().shops.size() - 1);
		assertEquals("西湖分店", made.name);
		assertEquals("杭州市西湖区北山路3号", made.address);
		assertEquals("2", made.type);
		assertEquals(Long.valueOf(10), made.companyId);

		// Calling onStart again makes the fragment reload. The new shop sorts into a fourth group,
		// X, at the end of the list.
		content(main).onStart();
		waitUntil("the new shop", () -> list.getAdapter().getCount() == 3);
		assertEquals("西湖分店", rowText(list, 2, R.id.sort_name));
		assertEquals("X", rowText(list, 2, R.id.sort_catalog));
	}

	/**
	 * Each bad submit must leave the screen open and add nothing to the server, which still holds
	 * its two seeded shops.
	 */
	@Test
	public void addShopRefusesAMissingNameOrType() {
		loginAs("13800000001");
		ShopAddActivity add = launch(ShopAddActivity.class);
		View form = add.getWindow().getDecorView();
		type(form, R.id.shopadd_address, "杭州");
		// Type text is typed straight into the type field rather than picked from the popup. For
		// these checks the field's text is what counts.
		type(form, R.id.type, "直营");
		click(form.findViewById(R.id.include), R.id.right_tag);
		settle();
		assertEquals("请填写店铺名称", ShadowToast.getTextOfLatestToast());
		type(form, R.id.shopadd_name, "西湖分店");
		// Clearing the type after the name is filled shows that the type check comes after the
		// name check.
		type(form, R.id.type, "");
		click(form.findViewById(R.id.include), R.id.right_tag);
		settle();
		assertEquals("请选择店铺类型", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(2, server.db().shops.size());
	}

	@Test
	public void editAndDeleteShop() {
		loginAs("13800000001");
		ShopInfoActivity info = launch(ShopInfoActivity.class, shopIntent(11L));
		ListView rows = info.findViewById(R.id.listView);
		assertEquals("直营", rowText(rows, 1, R.id.value));

		// name and address through the editor
		rows.performItemClick(row(rows, 0), 0, 0);
		Intent editor = shadowOf(info).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("吾米总店", editor.getStringExtra("Value"));
		// The editor's answer is delivered with RESULT_CANCELED but with Key and Value set. The
		// test expects the screen to apply the value anyway, so it must branch on the returned
		// data, not on the result code.
		shadowOf(info).receiveResult(editor, Activity.RESULT_CANCELED,
				new Intent().putExtra("Key", "店铺名称").putExtra("Value", "吾米旗舰店"));
		waitUntil("the new name", () -> "吾米旗舰店".equals(rowText(rows, 0, R.id.value)));
		assertEquals("吾米旗舰店", server.db().shop(11L).name);

		// an address that reads like a type code leaves the type row alone
		rows.performItemClick(row(rows, 2), 2, 2);
		editor = shadowOf(info).getNextStartedActivity();
		shadowOf(info).receiveResult(editor, Activity.RESULT_CANCELED,
				new Intent().putExtra("Key", "店铺地址").putExtra("Value", "2"));
		waitUntil("the new address", () -> "2".equals(rowText(rows, 2, R.id.value)));
		assertEquals("直营", rowText(rows, 1, R.id.value));
		assertEquals("2", server.db().shop(11L).address);
		assertEquals("1", server.db().shop(11L).type);

		// type through the popup
		rows.performItemClick(row(rows, 1), 1, 1);
		((ListView) latestPopup().getContentView()).performItemClick(null, 2, 2);
		waitUntil("the new type", () -> "微店".equals(rowText(rows, 1, R.id.value)));
		assertEquals("0", server.db().shop(11L).type);

		// delete after the confirmation
		ShopInfoActivity other = launch(ShopInfoActivity.class, shopIntent(12L));
		click(other.getWindow().getDecorView(), R.id.btn_delete);
		android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the shop closes", other::isFinishing);
		assertNull(server.db().shop(12L));
	}

	/**
	 * The account list holds a header and a footer around the clerk rows. Its count of 3 means one
	 * clerk, then 4 after the add and 3 again after the delete.
	 */
	@Test
	public void clerkAccountsAddRenameDelete() {
		loginAs("13800000001");
		ShopInfoActivity info = launch(ShopInfoActivity.class, shopIntent(11L));
		click(info.findViewById(R.id.include), R.id.right_tag);
		// The controller is kept so the list screen can be cycled through pause, stop, restart and
		// resume later, which reloads its clerks.
		ActivityController<ShopUserListActivity> accountsScreen = Robolectric.buildActivity(ShopUserListActivity.class,
				shadowOf(info).getNextStartedActivity()).setup();
		ShopUserListActivity accounts = accountsScreen.get();
		ListView list = accounts.findViewById(R.id.listView);
		waitUntil("the clerks", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("13800000002", rowText(list, 1, R.id.value));

		// an existing account: its name is filled in
		click(accounts.findViewById(R.id.include), R.id.right_tag);
		Intent addIntent = shadowOf(accounts).getNextStartedActivity();
		// The add screen learns its shop only from the ShopId long extra.
		assertEquals(11L, addIntent.getLongExtra("ShopId", 0));
		ShopUserAddActivity add = launch(ShopUserAddActivity.class, addIntent);
		View form = add.getWindow().getDecorView();
		type(form, R.id.account, "13800000004");
		// Moving focus to the name field is what starts the account lookup. A known account fills
		// in its name and shows the hint view.
		form.findViewById(R.id.name).requestFocus();
		waitUntil("the known name", () -> "赵用户".equals(text(form, R.id.name)));
		assertEquals(View.VISIBLE, form.findViewById(R.id.show).getVisibility());

		// a new account with the typed password
		add = launch(ShopUserAddActivity.class, addIntent);
		View form2 = add.getWindow().getDecorView();
		type(form2, R.id.account, "13900000009");
		type(form2, R.id.name, "钱店员");
		type(form2, R.id.password, "654321");
		click(form2.findViewById(R.id.include), R.id.right_tag);
		// Copied into a variable that is not reassigned, because the lambda below can only capture
		// effectively final locals and add is reassigned above.
		ShopUserAddActivity added = add;
		waitUntil("the add screen closes", added::isFinishing);
		accountsScreen.pause().stop().restart().resume();
		waitUntil("the new clerk", () -> list.getAdapter().getCount() == 4);
		assertEquals("13900000009", rowText(list, 2, R.id.value));

		// rename through the editor
		list.performItemClick(row(list, 2), 2, 2);
		ShopUserInfoActivity one = launch(ShopUserInfoActivity.class, shadowOf(accounts).getNextStartedActivity());
		ListView rows = one.findViewById(R.id.shopaccountinfo_list);
		// Row 1 holds the clerk's name and row 2 the shop's name.
		assertEquals("钱店员", rowText(rows, 1, R.id.value));
		assertEquals("吾米总店", rowText(rows, 2, R.id.value));
		rows.performItemClick(row(rows, 1), 1, 1);
		Intent editor = shadowOf(one).getNextStartedActivity();
		shadowOf(one).receiveResult(editor, Activity.RESULT_CANCELED,
				new Intent().putExtra("Key", "姓名").putExtra("Value", "钱大店员"));
		waitUntil("the new name", () -> "钱大店员".equals(rowText(rows, 1, R.id.value)));
		// The clerk just added is the last ShopUser in the stub, so the rename is checked on its
		// stored userName.
		ShopUser clerk = server.db().shopUsers.get(server.db().shopUsers.size() - 1);
		assertEquals("钱大店员", clerk.userName);

		// swipe the first clerk's row and tap 删除
		ViewGroup swiped = (ViewGroup) list.getChildAt(1 - list.getFirstVisiblePosition());
		((ViewGroup) swiped.getChildAt(1)).getChildAt(0).performClick();
		settle();
		// Advances the main looper's clock 300 ms so that posts delayed by up to that long run
		// before the count is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("13900000009", rowText(list, 1, R.id.value));
		// The deleted row belonged to user 2, who must now have no clerk accounts left.
		assertTrue(server.db().shopUsersOf(server.db().user(2L)).isEmpty());

		// the new clerk logs in with the typed password and sees the shop in the menu
		HomeActivity home = launch(HomeActivity.class, login("13900000009", "654321"));
		click(home.getWindow().getDecorView(), R.id.left_tag);
		MainActivity main = launch(MainActivity.class, waitForStarted(home));
		assertTrue(menuGroups(main).contains("吾米总店"));
	}

	/**
	 * In multi mode, confirming with nothing checked keeps the screen open. Checked shops come
	 * back joined by ';' in list order, for example ids "11;12".
	 */
	@Test
	public void shopPickerReturnsTheCheckedShops() {
		loginAs("13800000001");
		ShopListActivity multi = launch(ShopListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShopListActivity.class));
		ListView list = multi.findViewById(R.id.listView);
		waitUntil("the shops", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		click(multi.findViewById(R.id.include), R.id.right_tag);
		assertFalse(multi.isFinishing());
		list.performItemClick(row(list, 0), 0, 0);
		list.performItemClick(row(list, 1), 1, 1);
		click(multi.findViewById(R.id.include), R.id.right_tag);
		assertTrue(multi.isFinishing());
		Intent back = shadowOf(multi).getResultIntent();
		assertEquals("11;12", back.getStringExtra("ShopIds"));
		assertEquals("吾米总店;滨江分店", back.getStringExtra("ShopNames"));

		ShopListActivity single = launch(ShopListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopListActivity.class).putExtra("IsRadio", true));
		ListView one = single.findViewById(R.id.listView);
		waitUntil("the shops", () -> one.getAdapter() != null && one.getAdapter().getCount() == 2);
		// With IsRadio set, a second check replaces the first, so only shop 12 comes back.
		one.performItemClick(row(one, 0), 0, 0);
		one.performItemClick(row(one, 1), 1, 1);
		click(single.findViewById(R.id.include), R.id.right_tag);
		assertEquals("12", shadowOf(single).getResultIntent().getStringExtra("ShopIds"));
		assertEquals("滨江分店", shadowOf(single).getResultIntent().getStringExtra("ShopNames"));

		ShopListActivity cancel = launch(ShopListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShopListActivity.class));
		cancel.onBackPressed();
		// Leaving with Back must return no ShopIds extra.
		assertNull(shadowOf(cancel).getResultIntent().getStringExtra("ShopIds"));
	}

	/**
	 * The seeded member plus eleven added ones make twelve, listed newest first. Page one holds
	 * ten, page two holds two, and a third load-more finds nothing and switches the footer to its
	 * no-more label.
	 */
	@Test
	public void memberListSearchesAndPages() {
		Db db = server.db();
		for (int i = 1; i <= 11; i++)
			member(db, "1390000" + String.format("%04d", i), "顾客" + i);
		MainActivity main = openBusiness("13800000001");
		openMenu(main, "会员管理");
		View root = content(main).getView();
		ListView list = root.findViewById(R.id.listView);
		// header + 10 rows + footer
		waitUntil("the first page", () -> list.getAdapter().getCount() == 12);
		assertEquals("顾客11", rowText(list, 1, R.id.name));
		assertEquals("13900000011", rowText(list, 1, R.id.mobile));

		footer(list).performClick();
		// A count of 14 is the header, 12 rows and the footer, with the seeded member last at row
		// 12.
		waitUntil("the second page", () -> list.getAdapter().getCount() == 14);
		assertEquals("王会员", rowText(list, 12, R.id.name));
		footer(list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("没有更多了", footer(list).getText().toString());

		// a search with more hits than a page pages on from its first page
		View search = root.findViewById(R.id.include_search);
		// The prefix matches only the eleven added mobiles. The first page shows ten of them
		// (count 12) and load-more adds the oldest one at row 11 (count 13).
		type(search, R.id.edit_search, "1390000");
		click(search, R.id.btn_search);
		waitUntil("the search's first page", () -> list.getAdapter().getCount() == 12);
		assertEquals("加载更多", footer(list).getText().toString());
		footer(list).performClick();
		waitUntil("the search's second page", () -> list.getAdapter().getCount() == 13);
		assertEquals("顾客1", rowText(list, 11, R.id.name));

		type(search, R.id.edit_search, "王");
		click(search, R.id.btn_search);
		// A name search with a single hit gives a count of 3: header, one row and footer.
		waitUntil("the name search", () -> list.getAdapter().getCount() == 3);
		assertEquals("13800000003", rowText(list, 1, R.id.mobile));
		type(search, R.id.edit_search, "13900000005");
		click(search, R.id.btn_search);
		waitUntil("the mobile search", () -> list.getAdapter().getCount() == 3 && "顾客5".equals(rowText(list, 1, R.id.name)));

		// A member row opens the member card screen.
		list.performItemClick(row(list, 1), 1, 1);
		Intent card = shadowOf(main).getNextStartedActivity();
		assertEquals(MemberShowActivity.class.getName(), card.getComponent().getClassName());
	}

	/**
	 * The mobile field's lookup tells a known member from a new one. A known member's name is
	 * filled in and the add is refused with a toast. A new mobile with a typed name is stored as a
	 * member of company 10.
	 */
	@Test
	public void addMemberKnownAndNew() {
		loginAs("13800000001");
		MemberAddActivity add = launch(MemberAddActivity.class);
		View form = add.getWindow().getDecorView();
		View done = form.findViewById(R.id.include).findViewById(R.id.right_tag);

		// a member already: shown, and refused
		type(form, R.id.editMobile, "13800000003");
		form.findViewById(R.id.editName).requestFocus();
		waitUntil("the member's name", () -> "王会员".equals(text(form, R.id.editName)));
		assertEquals(View.VISIBLE, form.findViewById(R.id.show).getVisibility());
		done.performClick();
		assertEquals("该会员已存在", ShadowToast.getTextOfLatestToast());

		// a new mobile with a name becomes a member
		type(form, R.id.editMobile, "13800000004");
		// Focus goes back to the mobile field and then to the name field, so the focus change
		// fires again for the new number.
		form.findViewById(R.id.editMobile).requestFocus();
		form.findViewById(R.id.editName).requestFocus();
		// The test waits for the static progress dialog on GetPosUtil to be cleared, which marks
		// the lookup as finished, so the typed name is not overwritten.
		waitUntil("the lookup", () -> GetPosUtil.mDialog == null);
		type(form, R.id.editName, "赵会员");
		done.performClick();
		waitUntil("the add screen closes", add::isFinishing);
		Member made = server.db().memberOf(10L, server.db().user(4L));
		assertNotNull(made);
		assertEquals("赵会员", made.realName);

		MainActivity main = openBusiness("13800000001");
		openMenu(main, "会员管理");
		ListView list = content(main).getView().findViewById(R.id.listView);
		// A count of 4 is the header, two members and the footer, and the newly added member is
		// first.
		waitUntil("the list", () -> list.getAdapter().getCount() == 4);
		assertEquals("赵会员", rowText(list, 1, R.id.name));
	}

	/**
	 * Records are made through the stub's counter endpoints as clerk user 2, each needing status
	 * 1. The order is written straight into the stub's db because it has no endpoint here.
	 */
	@Test
	public void memberCardShowsCounterRecords() throws Exception {
		Db db = server.db();
		String clerk = server.openSession(db.user(2L));
		assertEquals(1, status(clerk, "shop/consume", "shopId=11&memberId=14&amount=30&type=0&tickNo=A1"));
		assertEquals(1, status(clerk, "shop/recharege", "shopId=11&memberId=14&amount=50&type=0"));
		Order order = new Order();
		order.companyId = 10L;
		order.shopId = 11L;
		order.shopName = "吾米总店";
		order.memberId = 14L;
		order.status = Order.SUCCESS;
		order.payType = Order.CASH;
		order.actualPay = 88.0;
		db.add(db.orders, order);
		assertEquals(1, status(clerk, "shop/exchange", "shopId=11&memberId=14&amount=1&goodsId=30"));
		for (int i = 0; i < 10; i++)
			assertEquals(1, status(clerk, "shop/consume", "shopId=11&memberId=14&amount=1&type=2&tickNo=B" + i));

		loginAs("13800000001");
		// The stub's record is turned into the app's Member class by writing it with the stub's
		// Gson and reading it back with a plain Gson.
		me.obroria.wumiapp.entity.Member member = new com.google.gson.Gson().fromJson(
				stubserver.StubServer.GSON.toJson(db.member(14L)), me.obroria.wumiapp.entity.Member.class);
		MemberShowActivity card = launch(MemberShowActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MemberShowActivity.class).putExtra("Member", member));
		View root = card.getWindow().getDecorView();
		assertEquals("手机号：13800000003", text(root, R.id.mobile));
		assertEquals("会员名：王会员", text(root, R.id.name));

		// consumption: 11 counter rows and the paid orders (the seed's and this one), newest first, two pages
		int paid = 11;
		for (Order o : db.orders)
			if (Long.valueOf(14).equals(o.memberId) && !Order.PAYING.equals(o.status) && !Order.CLOSE.equals(o.status))
				paid++;
		// Copied into an unchanged local so the lambda below can capture it.
		int total = paid;
		click(root, R.id.btn_consume);
		shadowOf(Looper.getMainLooper()).idle();
		ListView consumes = root.findViewById(R.id.content_view).findViewById(R.id.listView);
		// A count of 12 is the header, the first ten records and the footer.
		waitUntil("the consumption", () -> consumes.getAdapter().getCount() == 12);
		assertEquals("吾米总店", rowText(consumes, 1, R.id.shopname));
		footer(consumes).performClick();
		// The second page brings the total to at most 20 records, so the count is 2 plus min(20,
		// total).
		waitUntil("the second page", () -> consumes.getAdapter().getCount() == 2 + Math.min(20, total));
		// Newest first: the ten B consumptions fill rows 1 to 10. The order added before them is
		// at row 11, and the 30-amount consumption, made earlier still, is at row 12.
		assertEquals("30.0", rowText(consumes, 12, R.id.money));
		assertEquals("订单编号：" + order.id, rowText(consumes, 11, R.id.orderId));
		assertEquals("交易完成", rowText(consumes, 11, R.id.status));
		// An order row opens the order screen and passes the order's id as OrderId.
		consumes.performItemClick(row(consumes, 11), 11, 11);
		Intent open = shadowOf(card).getNextStartedActivity();
		assertEquals(me.obroria.wumiapp.Member.OrderActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(order.id, open.getSerializableExtra("OrderId"));

		click(root, R.id.btn_recharge);
		shadowOf(Looper.getMainLooper()).idle();
		ListView recharges = root.findViewById(R.id.content_view).findViewById(R.id.listView);
		waitUntil("the recharge", () -> recharges.getAdapter().getCount() == 3);
		assertEquals("吾米总店", rowText(recharges, 1, R.id.shopname));

		click(root, R.id.btn_goods);
		shadowOf(Looper.getMainLooper()).idle();
		ListView exchanges = root.findViewById(R.id.content_view).findViewById(R.id.listView);
		waitUntil("the exchange", () -> exchanges.getAdapter().getCount() == 3);
		// For an exchange, the row's money field shows the goods name.
		assertEquals("吾米水杯", rowText(exchanges, 1, R.id.money));
	}

	/**
	 * Calls the stub's endpoints directly. Status 1 is accepted, 0 is refused, and -99 comes back
	 * when no session is given.
	 */
	@Test
	public void memberLookupAndRecordsNeedTheCompanyStaff() throws Exception {
		Db db = server.db();
		String stranger = server.openSession(db.user(4L));
		String clerk = server.openSession(db.user(2L));
		String self = server.openSession(db.user(3L));
		// a stranger's mobile is found as no member; the member finds himself; an outsider is refused
		JsonObject none = reply(clerk, "member/find/10/13800000004", "");
		assertEquals(1, none.get("statusCode").getAsInt());
		assertFalse(none.getAsJsonObject("datas").has("member"));
		assertEquals(14, reply(self, "member/find/10/13800000003", "").getAsJsonObject("datas")
				.getAsJsonObject("member").get("id").getAsInt());
		assertEquals(0, status(stranger, "member/find/10/13800000003", ""));
		assertEquals(-99, status(null, "member/find/10/13800000003", ""));
		assertEquals(0, status(stranger, "member/list/ViewConsume", "memberId=14"));
		assertEquals(1, status(self, "member/rechargelog/14", ""));
		// a clerk adds members; only the owner manages shops
		assertEquals(1, status(clerk, "member/10/add", "key=13900000001&realName=新会员"));
		// Adding the same key a second time is refused.
		assertEquals(0, status(clerk, "member/10/add", "key=13900000001&realName=新会员"));
		assertEquals(0, status(clerk, "shop/update/10", "name=x&address=y&type=1"));
		assertEquals(0, status(clerk, "shop/delshop", "shopId=11"));
		assertNotNull(db.shop(11L));
	}

	/**
	 * The group letter keeps the case of the ad code, so "bjfd" groups under "b" and sorts before
	 * "wmzd".
	 */
	@Test
	public void shopListTakesLowercaseLettersAndAnEmptyCompany() {
		server.db().shop(11L).ad = "wmzd";
		server.db().shop(12L).ad = "bjfd";
		MainActivity main = openBusiness("13800000001");
		openMenu(main, "分店管理");
		ListView list = content(main).getView().findViewById(R.id.shop_list);
		waitUntil("the shops", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("b", rowText(list, 0, R.id.sort_catalog));

		// the last shops deleted: the reload empties the list
		server.db().shops.removeIf(s -> s.companyId == 10L);
		content(main).onStart();
		settle();
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * An editor closed without data leaves the shown values as they were, and a delete that fails
	 * for lack of network keeps the row.
	 */
	@Test
	public void cancelledEditorsAndAnOfflineClerkDeleteKeepTheScreens() {
		loginAs("13800000001");
		ShopInfoActivity info = launch(ShopInfoActivity.class, shopIntent(11L));
		ListView rows = info.findViewById(R.id.listView);
		rows.performItemClick(row(rows, 0), 0, 0);
		// A null data intent here shows the result handler copes with a missing answer.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("吾米总店", rowText(rows, 0, R.id.value));

		ShopUserListActivity accounts = launch(ShopUserListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopUserListActivity.class).putExtra("ShopId", 11L));
		ListView list = accounts.findViewById(R.id.listView);
		// rows counts data rows only, without the header and footer, so 1 means a single clerk.
		waitUntil("the clerks", () -> rows(list) == 1);
		list.performItemClick(row(list, 1), 1, 1);
		ShopUserInfoActivity one = launch(ShopUserInfoActivity.class, shadowOf(accounts).getNextStartedActivity());
		ListView fields = one.findViewById(R.id.shopaccountinfo_list);
		fields.performItemClick(row(fields, 1), 1, 1);
		shadowOf(one).receiveResult(shadowOf(one).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("李店员", rowText(fields, 1, R.id.value));

		// a delete with no network: the message shows and the clerk stays
		server.offline = true;
		swipeDelete(list, 0);
		waitForToast("请检查网络状态是否连接");
		assertEquals(1, rows(list));
	}

	/**
	 * Offline is set after the business screen opens, so only the member list's own loads fail.
	 * Each failed load must stop the spinner instead of leaving it running.
	 */
	@Test
	public void memberListStopsLoadingOnOfflineRepliesAndPagesOnAfter() {
		Db db = server.db();
		for (int i = 1; i <= 11; i++)
			member(db, "1390000" + String.format("%04d", i), "顾客" + i);
		MainActivity main = openBusiness("13800000001");
		server.offline = true;
		openMenu(main, "会员管理");
		MemberListFragment page = (MemberListFragment) content(main);
		ListView list = page.getView().findViewById(R.id.listView);
		settle();
		assertFalse(spinning(list));
		footer(list).performClick();
		settle();
		assertFalse(spinning(list));

		server.offline = false;
		// Back online, a pull refresh loads the first page of ten.
		page.onRefresh();
		settle();
		assertEquals(10, rows(list));
		// an offline refresh and load-more keep the rows; the next load-more brings page two
		server.offline = true;
		page.onRefresh();
		settle();
		footer(list).performClick();
		settle();
		assertFalse(spinning(list));
		server.offline = false;
		footer(list).performClick();
		settle();
		assertEquals(12, rows(list));
		assertEquals("王会员", rowText(list, 12, R.id.name));
	}

	/**
	 * Each value holds characters that separate or end form fields (&, = and #). Every store and
	 * search must deliver them unchanged, as the stored values are compared with the typed text.
	 */
	@Test
	public void typedTextWithAmpersandsArrivesWhole() {
		loginAs("13800000001");
		ShopAddActivity add = launch(ShopAddActivity.class);
		View form = add.getWindow().getDecorView();
		type(form, R.id.shopadd_name, "东&西店");
		type(form, R.id.shopadd_address, "北山路=3号 #2");
		type(form, R.id.type, "直营");
		click(form.findViewById(R.id.include), R.id.right_tag);
		waitUntil("the add screen closes", add::isFinishing);
		Shop made = server.db().shops.get(server.db().shops.size() - 1);
		assertEquals("东&西店", made.name);
		assertEquals("北山路=3号 #2", made.address);

		ShopInfoActivity info = launch(ShopInfoActivity.class, shopIntent(11L));
		ListView rows = info.findViewById(R.id.listView);
		rows.performItemClick(row(rows, 2), 2, 2);
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_CANCELED,
				new Intent().putExtra("Key", "店铺地址").putExtra("Value", "湖滨路1号&2号"));
		settle();
		assertEquals("湖滨路1号&2号", server.db().shop(11L).address);

		ShopUserAddActivity clerk = launch(ShopUserAddActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopUserAddActivity.class).putExtra("ShopId", 11L));
		View clerkForm = clerk.getWindow().getDecorView();
		type(clerkForm, R.id.account, "13900000009");
		type(clerkForm, R.id.name, "钱&孙");
		type(clerkForm, R.id.password, "a&b=1");
		click(clerkForm.findViewById(R.id.include), R.id.right_tag);
		waitUntil("the add screen closes", clerk::isFinishing);
		ShopUser su = server.db().shopUsers.get(server.db().shopUsers.size() - 1);
		assertEquals("钱&孙", su.userName);
		assertEquals("a&b=1", su.user.password);

		ShopUserInfoActivity one = launch(ShopUserInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ShopUserInfoActivity.class).putExtra("ShopUser", new com.google.gson.Gson().fromJson(
				stubserver.StubServer.GSON.toJson(su), me.obroria.wumiapp.entity.ShopUser.class)));
		ListView fields = one.findViewById(R.id.shopaccountinfo_list);
		fields.performItemClick(row(fields, 1), 1, 1);
		shadowOf(one).receiveResult(shadowOf(one).getNextStartedActivity(), Activity.RESULT_CANCELED,
				new Intent().putExtra("Key", "姓名").putExtra("Value", "钱&李"));
		settle();
		// su is the stub's own record, so the server's update shows up on it directly.
		assertEquals("钱&李", su.userName);

		MemberAddActivity member = launch(MemberAddActivity.class);
		View memberForm = member.getWindow().getDecorView();
		type(memberForm, R.id.editMobile, "13900000008");
		type(memberForm, R.id.editName, "周&吴");
		memberForm.findViewById(R.id.include).findViewById(R.id.right_tag).performClick();
		waitUntil("the add screen closes", member::isFinishing);

		MainActivity main = openBusiness("13800000001");
		openMenu(main, "会员管理");
		View root = content(main).getView();
		ListView list = root.findViewById(R.id.listView);
		settle();
		// A search text that begins with & must still match the one member whose name holds it.
		type(root.findViewById(R.id.include_search), R.id.edit_search, "&吴");
		click(root.findViewById(R.id.include_search), R.id.btn_search);
		settle();
		assertEquals(1, rows(list));
		assertEquals("周&吴", rowText(list, 1, R.id.name));
	}

	// ---- helpers ----

	private static void loginAs(String account) {
		// Logs in with the password the seeded accounts share; the login intent is not used.
		login(account, "123456");
	}

	/**
	 * Builds the ShopInfoActivity intent for a stub shop. The stub record is turned into the app's
	 * Shop entity through JSON, because the screen reads the SelectShop serializable extra.
	 */
	private static Intent shopIntent(long id) {
		me.obroria.wumiapp.entity.Shop shop = new com.google.gson.Gson().fromJson(
				stubserver.StubServer.GSON.toJson(server.db().shop(id)), me.obroria.wumiapp.entity.Shop.class);
		return new Intent(RuntimeEnvironment.getApplication(), ShopInfoActivity.class).putExtra("SelectShop", shop);
	}

	/**
	 * Adds a shop to company 10 with type "1". The ad code is what the list groups and sorts by.
	 */
	private static Shop shop(Db db, String name, String ad) {
		Shop s = new Shop();
		s.companyId = 10L;
		s.name = name;
		s.ad = ad;
		s.type = "1";
		return db.add(db.shops, s);
	}

	/**
	 * Creates the user first, with the mobile also as its name, then a company-10 member that
	 * points to it. The member is added after its user, so the user is already in the db when the
	 * member is stored.
	 */
	private static Member member(Db db, String mobile, String name) {
		User u = new User();
		u.name = mobile;
		u.mobile = mobile;
		db.add(db.users, u);
		Member m = new Member();
		m.user = u;
		m.companyId = 10L;
		m.realName = name;
		return db.add(db.members, m);
	}

	/**
	 * Robolectric records the last popup shown in the application, so this finds the popup a click
	 * just opened.
	 */
	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Sends a down and an up at the same point (x = 5) 10 ms apart, a plain tap at height y.
	 */
	private static void touch(View v, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0);
		v.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0);
		v.dispatchTouchEvent(up);
	}

	/**
	 * Collects the toString of each group in the side menu's expandable list, for example to look
	 * for a shop's name among them.
	 */
	private static List<String> menuGroups(Activity main) {
		ExpandableListAdapter adapter = menuList(main.getWindow().getDecorView()).getExpandableListAdapter();
		List<String> groups = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			groups.add(adapter.getGroup(g).toString());
		return groups;
	}

	/**
	 * Eleven of each record give every tab one page of ten and a second page of one. The high
	 * score is set ahead of the eleven exchanges, each of which must return 1.
	 */
	@Test
	public void memberCardTabsRecoverFromFailedLoads() {
		Db db = server.db();
		String clerk = server.openSession(db.user(2L));
		db.member(14L).score = 2000.0;
		for (int i = 0; i < 11; i++) {
			assertEquals(1, status(clerk, "shop/consume", "shopId=11&memberId=14&amount=1&type=0&tickNo=C" + i));
			assertEquals(1, status(clerk, "shop/recharege", "shopId=11&memberId=14&amount=10&type=0"));
			assertEquals(1, status(clerk, "shop/exchange", "shopId=11&memberId=14&amount=1&goodsId=30"));
		}
		loginAs("13800000001");
		me.obroria.wumiapp.entity.Member member = new com.google.gson.Gson().fromJson(
				stubserver.StubServer.GSON.toJson(db.member(14L)), me.obroria.wumiapp.entity.Member.class);
		View root = launch(MemberShowActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				MemberShowActivity.class).putExtra("Member", member)).getWindow().getDecorView();
		pagesAfterFailures(root, R.id.btn_recharge);
		pagesAfterFailures(root, R.id.btn_goods);

		// consumption: its first load fails offline
		server.offline = true;
		click(root, R.id.btn_consume);
		shadowOf(Looper.getMainLooper()).idle();
		// The consumption tab is checked by hand because its rows also include member 14's orders,
		// so its second page has no fixed size.
		me.maxwin.view.XListView consumes = root.findViewById(R.id.content_view).findViewById(R.id.listView);
		waitUntil("the failed load handled", () -> !spinning(consumes));
		// The load-more happens while nothing has loaded yet; after it, the online autoRefresh
		// must still bring the first ten.
		footer(consumes).performClick();
		server.offline = false;
		consumes.autoRefresh();
		waitUntil("the first page", () -> rows(consumes) == 10);
		// a refresh the server refuses (no such member) keeps the rows and the page to go on from
		Member m = db.member(14L);
		db.members.remove(m);
		consumes.autoRefresh();
		waitUntil("the refused refresh handled", () -> !spinning(consumes));
		consumes.performItemClick(row(consumes, 1), 1, 0);
		db.members.add(m);
		footer(consumes).performClick();
		waitUntil("the second page", () -> rows(consumes) > 10);
	}

	/** A tab of the member card: a load-more before its offline first load, then a failed load-more asked again. */
	private static void pagesAfterFailures(View root, int tab) {
		// The tab's first load fails offline, and a load-more clicked before any page exists must
		// not break the later online refresh.
		server.offline = true;
		click(root, tab);
		shadowOf(Looper.getMainLooper()).idle();
		me.maxwin.view.XListView list = root.findViewById(R.id.content_view).findViewById(R.id.listView);
		footer(list).performClick();
		settle();
		server.offline = false;
		list.autoRefresh();
		waitUntil("the first page", () -> rows(list) == 10);
		// A load-more that fails offline must stop the spinner and keep the page count. Asked
		// again online, it brings the eleventh record.
		server.offline = true;
		footer(list).performClick();
		waitUntil("the failed page handled", () -> !spinning(list));
		server.offline = false;
		footer(list).performClick();
		waitUntil("the second page", () -> rows(list) == 11);
	}
}
