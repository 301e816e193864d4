/*
 * Drives the company owner's record and approval screens end to end against the stub server. Each
 * test seeds consumptions, recharges, exchanges or return requests, either by posting to server
 * routes or by adding rows to the stub database. It then opens a screen through the menu, filters,
 * pages, clicks rows and answers dialogs, and checks both the rows shown and the stub database.
 * Private helpers find dialog fields, open filter popups and replay loads that get no reply. The
 * shared server.offline flag is switched around screen actions to make loads fail, and it must be
 * switched back before any load is expected to succeed.
 */
package me.obroria.wumiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Company.ConsumeReturnApproveFragment;
import me.obroria.wumiapp.Company.RechargeReturnApproveFragment;
import me.obroria.wumiapp.Member.OrderActivity;
import stubserver.Consume;
import stubserver.CounterRoutes;
import stubserver.ExchangeLog;
import stubserver.GoodsReturned;
import stubserver.Member;
import stubserver.RechargeReturned;
import stubserver.RechargeLog;
import stubserver.Order;
import stubserver.User;

/** Company records and approvals: consumption audit, records, returns and refunds. */
public class CompanyRecordsTest extends AppTestBase {

	@Test
	public void auditsConsumptionsOneByOneAndInBulk() {
		// Three cash sales: a and b in shop 11, c in shop 12. Row 2 shows 50.0 because b sits in
		// the middle of the three rows whichever way they are ordered.
		Consume a = consume(11L, 30.0, "A001");
		Consume b = consume(11L, 50.0, "A002");
		Consume c = consume(12L, 20.0, "B001");
		MainActivity main = openBusiness("13800000001");
		openMenu(main, "消费审核");
		View view = content(main).getView();
		XListView list = view.findViewById(R.id.listView);
		waitRows(list, 3);
		assertEquals("待审核", rowText(list, 1, R.id.status));
		assertEquals("50.0", rowText(list, 2, R.id.money));

		// search by receipt number
		type(view, R.id.edit_search, "A002");
		click(view, R.id.btn_search);
		// Row position 1 is the first row throughout these tests, and tickerAt reads the receipt
		// number from the adapter item at that position.
		waitUntil("one row", () -> rows(list) == 1 && "A002".equals(tickerAt(list, 1)));
		// An empty search must bring all three rows back before the shop filter is tried,
		// otherwise the filter would act on the single searched row.
		type(view, R.id.edit_search, "");
		click(view, R.id.btn_search);
		waitRows(list, 3);

		// filter by shop 滨江分店
		click(view, R.id.search_all_btn);
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		ListView options = popup.getContentView().findViewById(R.id.listview);
		// The shop options arrive asynchronously, so clicking before all three entries are present
		// could pick a missing option.
		waitUntil("shops", () -> options.getAdapter() != null && options.getAdapter().getCount() == 3);
		// Option 2 is shop 12, so only c's receipt B001 remains.
		options.performItemClick(null, 2, 2);
		waitUntil("shop 12's row", () -> rows(list) == 1 && "B001".equals(tickerAt(list, 1)));

		// approve the one row
		list.performItemClick(row(list, 1), 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The approved row stays in the list with its new status. An actionUserId of 1 shows that
		// the owner's session made the decision.
		waitUntil("approved", () -> rows(list) == 1 && "已通过".equals(rowText(list, 1, R.id.status)));
		assertEquals(Integer.valueOf(1), c.approveStatus);
		assertEquals(Long.valueOf(1), c.actionUserId);

		// bulk approval: empty amount refused, then 40 approves only the oldest (30)
		click(view, R.id.allApprove);
		AlertDialog bulk = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with the amount left empty only raises a toast, so the dialog is fetched
		// again for the second attempt.
		bulk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("请输入对账金额");
		click(view, R.id.allApprove);
		bulk = ShadowAlertDialog.getLatestAlertDialog();
		EditText amount = findEdit(bulk);
		amount.setText("40");
		bulk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// a's 30 fits within 40, while adding b's 50 would reach 80, so b stays at status 0.
		waitUntil("bulk approval", () -> Integer.valueOf(1).equals(a.approveStatus));
		assertEquals(Integer.valueOf(0), b.approveStatus);
	}

	@Test
	public void listsConsumptionRecordsWithFilters() {
		// The clerk (user 2) posts the shop 11 sales and the owner (user 1) posts the shop 12
		// sale. Type 0 is the cash sale, type 2 the 20 and type 1 the balance sale, which carries
		// an auth code.
		String clerk = server.openSession(server.db().user(2L));
		String boss = server.openSession(server.db().user(1L));
		post(clerk, "shop/consume", "shopId=11&memberId=14&amount=30&type=0&tickNo=T1");
		post(clerk, "shop/consume", "shopId=11&memberId=14&amount=20&type=2&tickNo=T2");
		post(boss, "shop/consume", "shopId=12&memberId=14&amount=10&type=1&tickNo=T3&authCode=123456");
		// The third-from-last consume is T1, the 30 cash sale. It is returned and the return
		// approved, so it leaves the list and a -30 refund row appears.
		Consume cash = server.db().consumes.get(server.db().consumes.size() - 3);
		post(clerk, "approve/goods/apply", "consumeId=" + cash.id + "&reason=坏了");
		post(boss, "approve/goods/approve/" + server.db().goodsReturns.get(0).id + "/1", "goodsReturnedId=" + server.db().goodsReturns.get(0).id + "&status=1&reason=同意");
		server.db().orders.clear(); // only this test's order
		Order order = new Order();
		order.companyId = 10L;
		order.shopId = 12L;
		order.memberId = 14L;
		order.status = Order.DELIVERING;
		order.payType = Order.CASH;
		order.actualPay = 88.0;
		server.db().add(server.db().orders, order);
		// The old cash sale gets an earlier creation time, so the today filter drops it later.
		Consume old = consume(11L, 5.0, "OLD");
		old.createDateStr = "2024-01-10 10:00:00";

		MainActivity main = openBusiness("13800000001");
		openMenu(main, "记录查询", "消费记录");
		View view = content(main).getView();
		XListView list = view.findViewById(R.id.listView);
		// the returned 30 is gone; its refund -30, POS 20, balance 10, the order and the old one show
		waitRows(list, 5);
		// Row 1 is the order, shown with its number and the delivering status text.
		assertEquals("订单编号：" + order.id, rowText(list, 1, R.id.order_id));
		assertEquals("等待发货", rowText(list, 1, R.id.status));

		// A partial number matching no member empties the list, and the member's full number then
		// restores all five rows.
		type(view, R.id.edit_search, "139");
		click(view, R.id.btn_search);
		waitRows(list, 0);
		type(view, R.id.edit_search, "13800000003");
		click(view, R.id.btn_search);
		waitRows(list, 5);

		// payment type 退款 (sent as maxMoney=0)
		ListView options = openFilter(main, view, R.id.type2);
		options.performItemClick(null, 5, 5);
		waitUntil("the refund", () -> rows(list) == 1 && "-30.0".equals(rowText(list, 1, R.id.money)));
		options = openFilter(main, view, R.id.type2);
		options.performItemClick(null, 2, 2);
		waitUntil("the balance payment", () -> rows(list) == 1 && "10.0".equals(rowText(list, 1, R.id.money)));
		options = openFilter(main, view, R.id.type2);
		// Option 0 lifts the payment filter, bringing back all five rows.
		options.performItemClick(null, 0, 0);
		waitRows(list, 5);
		// time 今天, then shop 滨江分店
		options = openFilter(main, view, R.id.type3);
		options.performItemClick(null, 3, 3);
		// Today leaves 4 rows because the old sale is excluded. Shop 12 then keeps only the
		// balance sale and the order, both made there.
		waitRows(list, 4);
		ListView shops = openFilter(main, view, R.id.type1);
		waitUntil("shops", () -> shops.getAdapter() != null && shops.getAdapter().getCount() == 3);
		shops.performItemClick(null, 2, 2);
		waitRows(list, 2);

		// an order row opens the order
		list.performItemClick(row(list, 1), 1, 0);
		Intent intent = waitForStarted(main);
		assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals((long) order.id, intent.getLongExtra("OrderId", 0));
	}

	@Test
	public void listsRechargeAndExchangeRecordsWithFiltersAndPaging() {
		String clerk = server.openSession(server.db().user(2L));
		String boss = server.openSession(server.db().user(1L));
		// Ten clerk recharges of 10 in shop 11 fill exactly one page of the list.
		for (int i = 0; i < 10; i++)
			post(clerk, "shop/recharege", "shopId=11&memberId=14&amount=10&type=0");
		// The owner's Alipay payment of 50 in shop 12 is completed through the stub routes, using
		// the trade number from the QR-code reply.
		String trade = post(boss, "alipay/payqrcode", "amount=50&shopId=12&memberId=14").getAsJsonObject("datas").get("tradeNo").getAsString();
		CounterRoutes.payAlipay(server, trade);
		// Returning the first recharge adds a -10 refund row. The old type 2 log of 70 in shop 12
		// gets an earlier time so that today excludes it.
		post(clerk, "approve/recharge/apply", "rechargeLogId=" + server.db().rechargeLogs.get(0).id + "&reason=多充了");
		post(boss, "approve/recharge/approve", "rechargeReturnedId=" + server.db().rechargeReturns.get(0).id + "&status=1&reason=好");
		RechargeLog old = new RechargeLog();
		old.companyId = 10L;
		old.memberId = 14L;
		old.shopId = 12L;
		old.type = 2;
		old.money = old.actualMoney = 70.0;
		server.db().add(server.db().rechargeLogs, old).createDateStr = "2024-01-10 10:00:00";

		MainActivity main = openBusiness("13800000001");
		openMenu(main, "记录查询", "充值记录");
		View view = content(main).getView();
		XListView list = view.findViewById(R.id.listView);
		// Thirteen logs exist: ten recharges, the 50, the -10 refund and the old 70. The first
		// page shows 10 and the footer loads the other 3.
		waitRows(list, 10);
		footer(list).performClick();
		waitRows(list, 13);
		type(view, R.id.edit_search, "139");
		click(view, R.id.btn_search);
		waitRows(list, 0);
		// Clearing the search reloads from the first page, so the count falls back to 10 rather
		// than staying at 13.
		type(view, R.id.edit_search, "");
		click(view, R.id.btn_search);
		waitRows(list, 10);
		openFilter(main, view, R.id.type2).performItemClick(null, 3, 3); // 退款
		waitUntil("the refund", () -> rows(list) == 1 && "-10.0".equals(rowText(list, 1, R.id.money1)));
		openFilter(main, view, R.id.type2).performItemClick(null, 2, 2); // 支付宝
		// Two rows remain, the 50 and the old 70. Today removes the old one next.
		waitRows(list, 2);
		openFilter(main, view, R.id.type3).performItemClick(null, 3, 3); // 今天
		// Filters stack: payment type plus today leaves only the 50.
		waitUntil("today's alipay", () -> rows(list) == 1 && "50.0".equals(rowText(list, 1, R.id.money1)));
		ListView shops = openFilter(main, view, R.id.type1);
		waitUntil("shops", () -> shops.getAdapter() != null && shops.getAdapter().getCount() == 3);
		shops.performItemClick(null, 1, 1); // 吾米总店
		// Option 1 is a shop other than 12, and the one remaining payment was made in shop 12, so
		// nothing is left.
		waitRows(list, 0);

		server.db().member(14L).score = 2000.0;
		for (int i = 0; i < 11; i++)
			post(clerk, "shop/exchange", "shopId=11&memberId=14&amount=1&goodsId=30");
		post(boss, "shop/exchange", "shopId=12&memberId=14&amount=1&goodsId=31");
		ExchangeLog oldExchange = new ExchangeLog();
		oldExchange.companyId = 10L;
		oldExchange.memberId = 14L;
		oldExchange.shopId = 12L;
		oldExchange.goodsName = "旧礼品";
		server.db().add(server.db().exchangeLogs, oldExchange).createDateStr = "2024-01-10 10:00:00";
		// The records group is called once more before its exchange entry, the same sequence used
		// whenever a second records list is opened.
		openMenu(main, "记录查询");
		openMenu(main, "记录查询", "兑换记录");
		View exchanges = content(main).getView();
		XListView list2 = exchanges.findViewById(R.id.listView);
		// Thirteen exchange logs, eleven from the clerk, one from the owner and the old one, again
		// split as 10 and 3 across two pages.
		waitRows(list2, 10);
		assertEquals("吾米雨伞", rowText(list2, 1, R.id.goods_name));
		assertEquals("13800000003", rowText(list2, 1, R.id.mobile));
		footer(list2).performClick();
		waitRows(list2, 13);
		ListView shops2 = openFilter(main, exchanges, R.id.type1);
		waitUntil("shops", () -> shops2.getAdapter() != null && shops2.getAdapter().getCount() == 3);
		shops2.performItemClick(null, 2, 2); // 滨江分店
		// Shop 12 holds the owner's exchange and the old one, and today then drops the old one.
		waitRows(list2, 2);
		openFilter(main, exchanges, R.id.type2).performItemClick(null, 3, 3); // 今天
		waitUntil("today's umbrella", () -> rows(list2) == 1 && "吾米雨伞".equals(rowText(list2, 1, R.id.goods_name)));
		type(exchanges, R.id.edit_search, "139");
		click(exchanges, R.id.btn_search);
		// The non-matching search empties the list even with the shop and time filters still set.
		waitRows(list2, 0);
	}

	@Test
	public void companyApprovesOrRefusesConsumptionReturnsAndClerkViewsThem() {
		String clerk = server.openSession(server.db().user(2L));
		Member m = server.db().member(14L);
		double score = m.score;
		// The clerk sells 40 from balance and 25 for cash. The 160 left shows the balance started
		// at 200, and cashPoints records the points the cash sale earned.
		post(clerk, "shop/consume", "shopId=11&memberId=14&amount=40&type=1&tickNo=T1&authCode=123456");
		Consume paid = last(server.db().consumes);
		post(clerk, "shop/consume", "shopId=11&memberId=14&amount=25&type=0&tickNo=T2");
		Consume cash = last(server.db().consumes);
		double cashPoints = cash.scoreLog.score;
		assertEquals(160.0, m.balance, 0.001);
		// Both sales get return requests, so the list holds two pending rows with the 25 cash
		// request in row 1.
		post(clerk, "approve/goods/apply", "consumeId=" + paid.id + "&reason=坏了");
		post(clerk, "approve/goods/apply", "consumeId=" + cash.id + "&reason=不要了");

		MainActivity main = openBusiness("13800000001");
		openMenu(main, "退换审核", "消费退换审核");
		View view = content(main).getView();
		XListView list = view.findViewById(R.id.listView);
		waitRows(list, 2);
		assertEquals("25.0", rowText(list, 1, R.id.money));
		assertEquals("待审核", rowText(list, 2, R.id.status));

		// approve the balance payment: balance and points come back
		list.performItemClick(row(list, 2), 2, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText reason = findEdit(dialog);
		assertEquals(0xFF999999, reason.getCurrentHintTextColor());
		reason.setText("同意退货");
		// The positive button approves with the typed reason, which the server stores as
		// approveReason.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("操作成功");
		waitUntil("approved", () -> rows(list) == 2 && "已通过".equals(rowText(list, 2, R.id.status)));
		GoodsReturned approved = server.db().goodsReturns.get(0);
		assertEquals(Integer.valueOf(1), approved.approveStatus);
		assertEquals("同意退货", approved.approveReason);
		// Approval marks the sale returned and puts the 40 back, taking the balance from 160 to
		// 200. It also appends a -40 consume record and leaves the score at the start plus only
		// the cash sale's points.
		assertEquals(Integer.valueOf(Consume.STATUS_RETURNED), paid.status);
		assertEquals(200.0, m.balance, 0.001);
		assertEquals(score + cashPoints, m.score, 0.001);
		assertEquals(-40.0, last(server.db().consumes).money, 0.001);

		// refuse the cash one: nothing changes but the request
		list.performItemClick(row(list, 1), 1, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		findEdit(dialog).setText("已使用");
		// The negative button refuses. The request's status becomes -1 while the cash sale stays
		// valid and the score is untouched.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil("refused", () -> rows(list) == 2 && "未通过".equals(rowText(list, 1, R.id.status)));
		assertEquals(Integer.valueOf(-1), server.db().goodsReturns.get(1).approveStatus);
		assertEquals(Integer.valueOf(Consume.STATUS_VALID), cash.status);
		assertEquals(score + cashPoints, m.score, 0.001);

		// status filter 未通过
		click(view, R.id.search_all_btn);
		// This popup's option list uses the listView id, unlike the records screens' listview.
		// Option 2 is the refused status, which leaves the 25 row.
		ListView options = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		options.performItemClick(null, 2, 2);
		waitUntil("the refused one", () -> rows(list) == 1 && "25.0".equals(rowText(list, 1, R.id.money)));

		// the clerk views them, read only
		MainActivity shop = openBusiness("13800000002");
		openMenu(shop, "吾米总店", "消费退换查看");
		View clerkView = content(shop).getView();
		XListView clerkList = clerkView.findViewById(R.id.listView);
		waitRows(clerkList, 2);
		assertEquals("消费退换查看", ((TextView) clerkView.findViewById(R.id.center_tag)).getText().toString());
		// A row click on the clerk's screen must open no dialog, which the unchanged latest-dialog
		// reference shows.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		clerkList.performItemClick(row(clerkList, 1), 1, 0);
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void companyApprovesOrRefusesRechargeRefunds() {
		String clerk = server.openSession(server.db().user(2L));
		Member m = server.db().member(14L);
		// Recharges of 100 and 30 both get refund requests, then a 250 balance sale leaves 80, so
		// the balance started at 200.
		post(clerk, "shop/recharege", "shopId=11&memberId=14&amount=100&type=0");
		post(clerk, "shop/recharege", "shopId=11&memberId=14&amount=30&type=0");
		post(clerk, "approve/recharge/apply", "rechargeLogId=" + server.db().rechargeLogs.get(0).id + "&reason=多充了");
		post(clerk, "approve/recharge/apply", "rechargeLogId=" + server.db().rechargeLogs.get(1).id + "&reason=充错了");
		post(clerk, "shop/consume", "shopId=11&memberId=14&amount=250&type=1&tickNo=T1&authCode=123456");
		assertEquals(80.0, m.balance, 0.001);

		MainActivity main = openBusiness("13800000001");
		openMenu(main, "退换审核", "充值退换审核");
		View view = content(main).getView();
		XListView list = view.findViewById(R.id.listView);
		waitRows(list, 2);
		assertEquals("100.0", rowText(list, 2, R.id.money));

		// the 100 cannot be taken back from a balance of 80
		list.performItemClick(row(list, 2), 2, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0xFF999999, findEdit(dialog).getCurrentHintTextColor());
		// Approving the 100 is refused with a toast and the request stays at status 0, so the same
		// row can still be refused afterwards.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("会员余额不足，不能退款");
		assertEquals(Integer.valueOf(0), server.db().rechargeReturns.get(0).approveStatus);
		list.performItemClick(row(list, 2), 2, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		findEdit(dialog).setText("已消费");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil("refused", () -> rows(list) == 2 && "未通过".equals(rowText(list, 2, R.id.status)));

		// the 30 is taken back; the list reloads from its first page without repeating rows
		list.performItemClick(row(list, 1), 1, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		findEdit(dialog).setText("同意");
		// Approving the 30 takes the balance from 80 to 50 and appends a -30 recharge log. The
		// earlier refusal stays at -1.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("操作成功");
		waitUntil("approved", () -> rows(list) == 2 && "已通过".equals(rowText(list, 1, R.id.status)));
		assertEquals(50.0, m.balance, 0.001);
		RechargeReturned done = server.db().rechargeReturns.get(1);
		assertEquals(Integer.valueOf(1), done.approveStatus);
		assertEquals("同意", done.approveReason);
		assertEquals(-30.0, last(server.db().rechargeLogs).money, 0.001);
		assertEquals(Integer.valueOf(-1), server.db().rechargeReturns.get(0).approveStatus);
	}

	@Test
	public void consumptionAuditLoadsThatGetNoReplyStopAndKeepTheRowsAndPage() {
		// Eleven sales make a first page of 10 and a second page of 1, which loadsWithNoReply
		// counts on.
		for (int i = 0; i < 11; i++)
			consume(11L, 1.0 + i, "T" + i);
		MainActivity main = business().get();
		// The server goes offline only after business() returns, so the screen's first list load
		// is the one that gets no reply.
		server.offline = true;
		openMenu(main, "消费审核");
		loadsWithNoReply(content(main).getView().findViewById(R.id.listView));
	}

	@Test
	public void consumptionReturnLoadsThatGetNoReplyStopAndTheScreenStillApprovesWhenRestored() {
		String clerk = server.openSession(server.db().user(2L));
		// Each of the 11 sales gets a return request, giving the 11 rows that loadsWithNoReply
		// expects.
		for (int i = 0; i < 11; i++) {
			post(clerk, "shop/consume", "shopId=11&memberId=14&amount=1&type=0&tickNo=R" + i);
			post(clerk, "approve/goods/apply", "consumeId=" + last(server.db().consumes).id + "&reason=坏了");
		}
		ActivityController<MainActivity> c = business();
		server.offline = true;
		openMenu(c.get(), "退换审核", "消费退换审核");
		loadsWithNoReply(content(c.get()).getView().findViewById(R.id.listView));
		// After the offline checks the activity is recreated, and the restored fragment must still
		// show its approval title.
		assertEquals("消费退换审批", restoredTitle(c, ConsumeReturnApproveFragment.class));
	}

	@Test
	public void rechargeRefundLoadsThatGetNoReplyStopAndTheScreenStillApprovesWhenRestored() {
		String clerk = server.openSession(server.db().user(2L));
		// Each of the 11 recharges of 10 gets a refund request, giving 11 rows.
		for (int i = 0; i < 11; i++) {
			post(clerk, "shop/recharege", "shopId=11&memberId=14&amount=10&type=0");
			post(clerk, "approve/recharge/apply", "rechargeLogId=" + last(server.db().rechargeLogs).id + "&reason=多充了");
		}
		ActivityController<MainActivity> c = business();
		server.offline = true;
		openMenu(c.get(), "退换审核", "充值退换审核");
		loadsWithNoReply(content(c.get()).getView().findViewById(R.id.listView));
		assertEquals("充值退换审批", restoredTitle(c, RechargeReturnApproveFragment.class));
	}

	// ---- helpers ----

	/** openBusiness, keeping the controller so that the business screen can be recreated. */
	private static ActivityController<MainActivity> business() {
		// The owner logs in, and the left tag on the home screen starts MainActivity. The started
		// intent is used to build that activity here, so the test owns its controller.
		HomeActivity home = launch(HomeActivity.class, login("13800000001", "123456"));
		click(home.getWindow().getDecorView(), R.id.left_tag);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, waitForStarted(home)).setup();
		settle();
		return c;
	}

	/** Recreates the business screen (as a rotation does); returns the title of the restored page of that type. */
	private static String restoredTitle(ActivityController<MainActivity> c, Class<?> page) {
		// Recreating rebuilds the activity, so its fragments are looked up afresh. The first one
		// of the requested class supplies the title, and finding none fails the test.
		c.recreate();
		for (Fragment f : c.get().getFragmentManager().getFragments())
			if (page.isInstance(f))
				return text(f.getView(), R.id.center_tag);
		throw new AssertionError("no restored " + page.getSimpleName());
	}

	/**
	 * On a list of 11 rows opened offline: a load-more with no page yet, then a refresh and a load-more
	 * that get no reply stop their indicators, keep the rows shown and leave the next page to load.
	 */
	private static void loadsWithNoReply(XListView list) {
		settle();
		// Trace with 11 rows: the offline first load fails and the footer stops at once. Online, a
		// refresh shows 10. Offline again, the refresh fails yet the 10 stay, and a load-more
		// stops. Back online, the same load-more brings the 11th row, so the failed page was not
		// counted as loaded.
		footer(list).performClick();
		assertFalse(spinning(list));
		server.offline = false;
		list.autoRefresh();
		waitRows(list, 10);
		server.offline = true;
		list.autoRefresh();
		settle();
		assertFalse(spinning(list));
		assertEquals(10, rows(list));
		footer(list).performClick();
		settle();
		assertFalse(spinning(list));
		server.offline = false;
		footer(list).performClick();
		waitRows(list, 11);
	}

	private static <T> T last(List<T> list) {
		// Throws on an empty list. Callers use it right after adding an entry.
		return list.get(list.size() - 1);
	}

	/** Opens the records screen's filter popup on one of its tabs; returns the popup's option list. */
	private static ListView openFilter(MainActivity main, View view, int tab) {
		// The popup is the latest one the application shadow recorded, so it must be read right
		// after the click that shows it.
		click(view, R.id.search_all_btn);
		View popup = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
		click(popup, tab);
		return popup.findViewById(R.id.listview);
	}

	/** A cash consumption made at the counter of the shop, by its clerk (shop 11) or the owner. */
	private static Consume consume(Long shopId, double money, String ticker) {
		// Shop 11 sales are posted by the clerk (user 2) and any other shop's sales by user 1.
		// Each call opens a new session.
		User who = server.db().user(shopId == 11L ? 2L : 1L);
		// type=0 makes it a cash sale, so no auth code is sent.
		post(server.openSession(who), "shop/consume", "shopId=" + shopId + "&memberId=14&amount=" + money + "&type=0&tickNo=" + ticker);
		return last(server.db().consumes);
	}

	private static void waitRows(ListView list, int n) {
		try {
			// A timeout is rethrown with the row count seen at that moment, which shows how far
			// the list got.
			waitUntil(n + " rows", () -> rows(list) == n);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", have " + rows(list));
		}
	}

	private static String tickerAt(ListView list, int position) {
		// The adapter item is the app's own Consume entity, not the stub server's class imported
		// under the same simple name, so the full name is needed.
		return ((me.obroria.wumiapp.entity.Consume) list.getAdapter().getItem(position)).getTickerNo();
	}

	private static EditText findEdit(AlertDialog dialog) {
		// Breadth-first walk of the dialog's view tree. Children are appended to the list being
		// scanned by index, so the shallowest EditText is returned, and a dialog without one fails
		// the test.
		List<View> all = new ArrayList<>();
		all.add(dialog.getWindow().getDecorView());
		for (int i = 0; i < all.size(); i++) {
			View v = all.get(i);
			if (v instanceof EditText)
				return (EditText) v;
			if (v instanceof android.view.ViewGroup)
				for (int j = 0; j < ((android.view.ViewGroup) v).getChildCount(); j++)
					all.add(((android.view.ViewGroup) v).getChildAt(j));
		}
		throw new AssertionError("no EditText");
	}

	@Test
	public void recordListsRecoverFromFailedLoadsAndPageWithinTheSearch() {
		String clerk = server.openSession(server.db().user(2L));
		server.db().member(14L).score = 2000.0;
		// Eleven recharges and eleven exchanges give each list a second page of one row.
		for (int i = 0; i < 11; i++) {
			post(clerk, "shop/recharege", "shopId=11&memberId=14&amount=10&type=0");
			post(clerk, "shop/exchange", "shopId=11&memberId=14&amount=1&goodsId=30");
		}
		// This exchange log has no member, so of the 12 exchange logs only 11 can match a member
		// search.
		ExchangeLog other = new ExchangeLog(); // no member of the search
		other.companyId = 10L;
		other.shopId = 11L;
		server.db().add(server.db().exchangeLogs, other);
		consume(11L, 30.0, "A001");
		MainActivity main = openBusiness("13800000001");

		// consumption: a failed refresh keeps the rows it shows
		XListView consumes = failedFirstLoad(main, "消费记录");
		consumes.autoRefresh();
		waitUntil("the rows", () -> rows(consumes) > 0);
		server.offline = true;
		consumes.autoRefresh();
		waitUntil("the failed refresh handled", () -> !spinning(consumes));
		// The row click after the failed refresh must go through on the rows still shown.
		consumes.performItemClick(row(consumes, 1), 1, 0);

		// recharges: a failed load-more is asked again, not skipped
		openMenu(main, "记录查询");
		XListView recharges = failedFirstLoad(main, "充值记录");
		recharges.autoRefresh();
		waitRows(recharges, 10);
		server.offline = true;
		footer(recharges).performClick();
		waitUntil("the failed page handled", () -> !spinning(recharges));
		server.offline = false;
		footer(recharges).performClick();
		// Reaching 11 shows the page that failed offline is requested again rather than skipped.
		waitRows(recharges, 11);

		// exchanges: the next page keeps the search after a pause emptied the box
		openMenu(main, "记录查询");
		XListView exchanges = failedFirstLoad(main, "兑换记录");
		View view = content(main).getView();
		type(view, R.id.edit_search, "13800000003");
		click(view, R.id.btn_search);
		waitRows(exchanges, 10);
		android.app.Instrumentation instrumentation = new android.app.Instrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		footer(exchanges).performClick();
		// Getting 11 rows and not 12 shows the memberless log stayed out, so the load-more still
		// sent the member search.
		waitRows(exchanges, 11);
	}

	/** Opens a records list offline; once its load has failed, a load-more has no page to go on from. Back online. */
	private static XListView failedFirstLoad(MainActivity main, String entry) {
		// Going offline before the menu makes the list's first load fail. The footer click then
		// runs with no page loaded, and the server is back online when the caller gets the list.
		server.offline = true;
		openMenu(main, "记录查询", entry);
		XListView list = content(main).getView().findViewById(R.id.listView);
		waitUntil("the failed load handled", () -> !spinning(list));
		footer(list).performClick();
		server.offline = false;
		return list;
	}

	@Test
	public void filterTimeTabKeepsItsListWhenTheShopsArriveLate() {
		MainActivity main = openBusiness("13800000001");
		String[] entries = {"消费记录", "充值记录", "兑换记录"};
		int[] timeTabs = {R.id.type3, R.id.type3, R.id.type2};
		for (int i = 0; i < entries.length; i++) {
			if (i > 0)
				openMenu(main, "记录查询");
			openMenu(main, "记录查询", entries[i]);
			ListView options = openFilter(main, content(main).getView(), timeTabs[i]);
			settle(); // the shop list asked for on opening arrives after the tab switch
			// The time tab has 4 options while the shop list has 3. A count of 4 after settling
			// therefore shows the late shop list did not replace the time options.
			assertEquals(entries[i], 4, options.getAdapter().getCount());
		}
	}
}
