/*
 * Drives the shop counter screens of the app under Robolectric against an in-process stub server,
 * and checks both what the UI shows and what lands in the server's Db lists. Every test reaches
 * its screen through open or failedRepliesKeepTheRows, which log the clerk in and open one menu
 * entry. open also binds the print service and fills the printer field, so any test that uses
 * printer must call open first. Helpers type, tap and run the main looper, then read the newest
 * Consume, RechargeLog or goods row straight from server.db() to check the server side. Failure
 * cases toggle server.offline or change goods rows in place between taps.
 */
package me.obroria.wumiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Shop.AlipayImageActivity;
import me.obroria.wumiapp.Shop.GoodsSelectActivity;
import me.obroria.wumiapp.Shop.PrinterSettingActivity;
import stubserver.AlipayTrade;
import stubserver.Consume;
import stubserver.CounterRoutes;
import stubserver.Db;
import stubserver.ExchangeGoods;
import stubserver.ExchangeLog;
import stubserver.GoodsReturned;
import stubserver.Member;
import stubserver.RechargeLog;
import stubserver.RechargeReturned;
import stubserver.RechargeRule;

/** The shop counter (issue 9): a clerk of 吾米总店 at the consumption, recharge, exchange, stock, return and printer screens. */
public class CounterTest extends AppTestBase {
	/**
	 * Mobile number of member 14, whose seeded balance of 200.00 and score of 150 are assumed by
	 * every panel check below.
	 */
	private static final String MEMBER = "13800000003";

	/** The printer service, as the app binds it. */
	private GpService printer;

	// ---- consumption

	@Test
	public void recordsConsumptionsAndPrintsTheReceipt() throws Exception {
		MainActivity main = open("购物结算");
		// Opens a port through the same binder the app binds, so a printer counts as connected
		// when the receipt is printed later; the next test skips this call and gets the no-printer
		// path.
		printer.openPort(0, 3, "127.0.0.1", 9100);
		View v = content(main).getView();
		// An unknown mobile comes first: the server answers with the not-found toast and no panel
		// is filled.
		search(v, "13900000009");
		waitForToast("会员不存在");
		search(v, MEMBER);
		waitUntil("member panel", () -> text(v, R.id.balance).equals("会员余额：200.00"));
		assertEquals("会员积分：150", text(v, R.id.score));

		// An amount with three decimals is rejected before any request is sent, so the toast is
		// read at once without waiting.
		type(v, R.id.num, "12.345");
		click(v, R.id.btn_pay);
		assertEquals("消费金额不规范", ShadowToast.getTextOfLatestToast());

		// cash, with the receipt number of a company that audits (type 2)
		type(v, R.id.num, "50");
		type(v, R.id.receipt_num, "R001");
		click(v, R.id.btn_pay);
		// Paying 50 in cash raises the shown score from 150 to 200, one point per unit of money;
		// totalScore then reads 350, likewise 50 above its seeded value.
		waitUntil("new points", () -> text(v, R.id.score).equals("会员积分：200"));
		Consume cash = lastConsume();
		assertEquals(50.0, cash.money, 0);
		// Type 0 is the cash payment of btn_pay; balance payment records 1 and POS records 2, as
		// asserted further down.
		assertEquals(Integer.valueOf(0), cash.type);
		assertEquals("R001", cash.tickerNo);
		assertEquals(Integer.valueOf(0), cash.approveStatus);
		assertEquals(350.0, member().totalScore, 0);

		// the receipt of that consumption
		AlertDialog receipt = ShadowAlertDialog.getLatestAlertDialog();
		// The success dialog asks whether to print; its positive button prints through the service
		// bound in open.
		assertEquals("支付成功,是否打印小票", shadowOf(receipt).getTitle().toString());
		receipt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the print request complete before printedText is read.
		idle();
		String printed = GpPrintService.printedText();
		assertTrue(printed, printed.contains("店铺：吾米总店"));
		assertTrue(printed, printed.contains("会员：王会员 13800000003"));
		assertTrue(printed, printed.contains("消费金额：50.00"));
		// The time line must carry the createDateStr of that same consumption as stored by the
		// server.
		assertTrue(printed, printed.contains("时间：" + cash.createDateStr));
		assertFalse(printed, printed.contains("2015"));

		// by balance with the member's payment password
		type(v, R.id.num, "30");
		type(v, R.id.receipt_num, "R002");
		// btn_apay opens a password dialog instead of paying at once; its field is found by id
		// inside the dialog.
		click(v, R.id.btn_apay);
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) password.findViewById(R.id.edit)).setText("123456");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 200 minus 30 gives the 170.00 that is both shown and stored.
		waitUntil("new balance", () -> text(v, R.id.balance).equals("会员余额：170.00"));
		Consume saving = lastConsume();
		assertEquals(Integer.valueOf(1), saving.type);
		assertEquals("R002", saving.tickerNo);
		assertEquals(170.0, member().balance, 0);
	}

	@Test
	public void refusesAWrongPasswordALowBalanceAndPrintsNothingWithoutPrinter() {
		// Taken before any payment; each refused payment below must leave this count unchanged.
		int consumes = server.db().consumes.size();
		MainActivity main = open("购物结算");
		View v = content(main).getView();
		search(v, MEMBER);
		waitUntil("member panel", () -> text(v, R.id.balance).equals("会员余额：200.00"));
		// payByBalance types the amount, opens the password dialog and confirms; 654321 is not the
		// member's 123456.
		payByBalance(v, "30", "654321");
		waitForToast("支付密码错误");
		assertEquals(200.0, member().balance, 0);
		assertEquals(consumes, server.db().consumes.size());

		// Reopening gives a fresh screen, so nothing from the refused payment carries over.
		reopen(main, "购物结算");
		View v2 = content(main).getView();
		search(v2, MEMBER);
		waitUntil("member panel", () -> text(v2, R.id.balance).equals("会员余额：200.00"));
		// 200.01 is one cent above the 200.00 balance, the smallest amount that must be refused.
		payByBalance(v2, "200.01", "123456");
		waitForToast("会员余额不足");
		assertEquals(consumes, server.db().consumes.size());

		// POS, with no printer connected: the receipt is refused and nothing is printed
		reopen(main, "购物结算");
		View v3 = content(main).getView();
		search(v3, MEMBER);
		waitUntil("member panel", () -> text(v3, R.id.balance).equals("会员余额：200.00"));
		type(v3, R.id.num, "10");
		// POS payment needs no password and no receipt number was typed, so tickerNo stays null.
		click(v3, R.id.btn_pos);
		waitUntil("consumption", () -> server.db().consumes.size() == consumes + 1);
		assertEquals(Integer.valueOf(2), lastConsume().type);
		assertEquals(null, lastConsume().tickerNo);
		// Polled because the POS reply arrives asynchronously; the earlier password dialogs have
		// another title and cannot satisfy the check.
		waitUntil("receipt question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "支付成功,是否打印小票".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This test never called openPort, so the service reports no connection and nothing is
		// printed.
		waitForToast("未连接上打印机");
		assertEquals("", GpPrintService.printedText());
	}

	// ---- recharge

	@Test
	public void topsUpInCashByAmountOrByTheRechargeRule() {
		MainActivity main = open("余额充值");
		View v = content(main).getView();
		search(v, MEMBER);
		waitUntil("member panel", () -> text(v, R.id.balance).equals("会员余额：200.00"));
		// With no rule in the Db yet, 50.00 credits exactly 50, raising 200 to 250, and the log is
		// a cash recharge, type 1.
		type(v, R.id.topup_num, "50.00");
		click(v, R.id.btn_topup);
		waitForToast("充值成功");
		waitUntil("new balance", () -> text(v, R.id.balance).equals("会员余额：250.00"));
		RechargeLog log = lastRecharge();
		assertEquals(Integer.valueOf(1), log.type);
		assertEquals(50.0, log.money, 0);

		// a valid rule: pay 100, get 120
		RechargeRule rule = new RechargeRule();
		// The rule belongs to company 10 and shop 11, the clerk's shop, and is valid all of today,
		// so the next top-up of exactly 100 matches it.
		rule.companyId = 10L;
		rule.shop = server.db().shop(11L);
		rule.type = RechargeRule.TYPE_CASH;
		rule.status = RechargeRule.STATUS_VALID;
		rule.actualMoney = 100.0;
		rule.money = 120.0;
		rule.startTimeStr = Db.today() + " 00:00:00";
		rule.endTimeStr = Db.today() + " 23:59:59";
		// Added only after the first top-up, so that one ran without any rule.
		server.db().add(server.db().rechargeRules, rule);
		type(v, R.id.topup_num, "100");
		click(v, R.id.btn_topup);
		// The rule credits 120 for 100 paid: 250 plus 120 gives 370, while actualMoney keeps the
		// 100 actually paid.
		waitUntil("new balance", () -> text(v, R.id.balance).equals("会员余额：370.00"));
		assertEquals(120.0, lastRecharge().money, 0);
		assertEquals(100.0, lastRecharge().actualMoney, 0);
	}

	@Test
	public void topsUpByAlipayOnceThePaymentIsMade() {
		MainActivity main = open("余额充值");
		View v = content(main).getView();
		search(v, MEMBER);
		waitUntil("member panel", () -> text(v, R.id.balance).equals("会员余额：200.00"));
		type(v, R.id.topup_num, "20");
		click(v, R.id.btn_alipay);
		// waitForStarted returns the intent the counter started; launching it by hand builds the
		// QR screen with the same extras.
		AlipayImageActivity alipay = launch(AlipayImageActivity.class, waitForStarted(main));
		ImageView image = alipay.findViewById(R.id.alipayImage);
		waitUntil("QR image", () -> image.getVisibility() == View.VISIBLE);
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
		// The trade exists but is unpaid, so the balance still reads 200.
		AlipayTrade trade = server.db().alipayTrades.get(0);
		assertFalse(trade.paid);
		assertEquals(20.0, trade.money, 0);
		assertEquals(200.0, member().balance, 0);

		// Marks the trade paid on the stub server; the credit of 20 and a type 2 recharge log are
		// in the Db right after, before any UI step.
		CounterRoutes.payAlipay(server, trade.tradeNo);
		assertEquals(220.0, member().balance, 0);
		assertEquals(Integer.valueOf(2), lastRecharge().type);

		// left_tag finishes the QR screen.
		click(alipay.getWindow().getDecorView(), R.id.left_tag);
		assertTrue(alipay.isFinishing());
		// back at the counter, the kept search shows the credited balance
		click(v.findViewById(R.id.include_search), R.id.btn_search);
		waitUntil("new balance", () -> text(v, R.id.balance).equals("会员余额：220.00"));
	}

	// ---- exchange and stock

	@Test
	public void exchangesPointsForGoods() {
		MainActivity main = open("兑换商品");
		View v = content(main).getView();
		search(v, MEMBER);
		// The exchange screen shows the bare score, without the prefix used on the payment screen.
		waitUntil("member panel", () -> text(v, R.id.score).equals("150"));
		// Goods 30 is this cup, seeded with 20 in stock and a price of 100 points, as the numbers
		// asserted below imply.
		pickGoods(main, "吾米水杯");
		assertEquals("兑换产品：吾米水杯", text(v, R.id.goods));
		click(v, R.id.btn_exchange);
		waitForToast("兑换成功");
		// 150 minus the 100-point price leaves 50, stock drops from 20 to 19 and the chosen goods
		// is cleared.
		waitUntil("new points", () -> text(v, R.id.score).equals("50"));
		assertEquals("兑换产品：未选择", text(v, R.id.goods));
		assertEquals(50.0, member().score, 0);
		assertEquals(Integer.valueOf(19), goods(30L).amount);
		ExchangeLog log = server.db().exchangeLogs.get(server.db().exchangeLogs.size() - 1);
		assertEquals("吾米水杯", log.goodsName);
		assertEquals(100.0, log.score, 0);
	}

	@Test
	public void refusesAnExchangeWithTooFewPointsOrNoStock() {
		int exchanges = server.db().exchangeLogs.size();
		MainActivity main = open("兑换商品");
		View v = content(main).getView();
		search(v, MEMBER);
		waitUntil("member panel", () -> text(v, R.id.score).equals("150"));
		// Prices are changed on the server object itself, so the next pick reads the new value;
		// 200 is above the member's 150.
		goods(30L).score = 200.0;
		pickGoods(main, "吾米水杯");
		click(v, R.id.btn_exchange);
		waitForToast("会员积分不足");

		goods(30L).score = 100.0;
		// Price back under the score but no stock left, so the stock check is reached on its own.
		goods(30L).amount = 0;
		pickGoods(main, "吾米水杯");
		click(v, R.id.btn_exchange);
		waitForToast("商品库存不足");
		// Neither refusal may touch the score or add an exchange log.
		assertEquals(150.0, member().score, 0);
		assertEquals(exchanges, server.db().exchangeLogs.size());
	}

	@Test
	public void queriesStockByNameWithPaging() {
		// Eleven more goods for shop 11, so together with the seeded ones the list needs exactly
		// two pages of 10.
		for (int i = 1; i <= 11; i++) {
			ExchangeGoods g = new ExchangeGoods();
			g.companyId = 10L;
			g.shop = server.db().shop(11L);
			g.goodsName = "纸巾" + i;
			g.score = 10.0;
			g.amount = i;
			server.db().add(server.db().exchangeGoods, g);
		}
		// Counts by object identity, which holds because each row was given the very object that
		// db().shop returns.
		int all = (int) server.db().exchangeGoods.stream().filter(g -> g.shop == server.db().shop(11L)).count();
		MainActivity main = open("库存查询");
		View v = content(main).getView();
		XListView list = v.findViewById(R.id.listView);
		// The first page is capped at 10 rows.
		waitUntil("first page", () -> rows(list) == 10);
		assertTrue(all > 10 && all <= 20);
		footer(list).performClick(); // the footer: load more
		waitUntil("second page", () -> rows(list) == all);

		type(v.findViewById(R.id.include_search), R.id.edit_search, "水杯");
		click(v.findViewById(R.id.include_search), R.id.btn_search);
		// A name search for the cup narrows the list to its single row.
		waitUntil("search result", () -> rows(list) == 1);
		// These list helpers address rows from position 1, the first goods row.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("吾米水杯", text(row, R.id.name));
		assertEquals("20", text(row, R.id.amount));
	}

	// ---- return applications

	@Test
	public void appliesForAConsumptionReturn() {
		Consume c = consumption();
		// The list shows the shop's consumptions with status 1, at most 10 on the first page;
		// Long.valueOf(11).equals keeps rows with a null shopId out without throwing.
		int shown = (int) Math.min(10, server.db().consumes.stream().filter(x -> Long.valueOf(11).equals(x.shopId) && Integer.valueOf(1).equals(x.status)).count());
		int returns = server.db().goodsReturns.size();
		MainActivity main = open("消费退换申请");
		ListView list = content(main).getView().findViewById(R.id.listView);
		waitUntil("list", () -> rows(list) == shown);
		assertEquals("申请退换", text(list.getAdapter().getView(1, null, list), R.id.status));

		// The reason dialog's own view is the EditText.
		AlertDialog dialog = tapRow(list);
		EditText reason = (EditText) shadowOf(dialog).getView();
		// The reason field must carry exactly this hint colour.
		assertEquals(0xFF999999, reason.getCurrentHintTextColor());
		// An empty reason is refused locally: only a toast, and no return row is added.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("请填写申请原因", ShadowToast.getTextOfLatestToast());
		assertEquals(returns, server.db().goodsReturns.size());

		dialog = tapRow(list);
		((EditText) shadowOf(dialog).getView()).setText("尺码不合适");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row stays in the list with a changed status instead of being removed, so the row
		// count is unchanged.
		waitUntil("applied", () -> text(list.getAdapter().getView(1, null, list), R.id.status).equals("已申请"));
		assertEquals(shown, rows(list));
		// New returns are appended after the ones counted before, so index returns is the first
		// new row.
		GoodsReturned g = server.db().goodsReturns.get(returns);
		assertEquals(c, g.consume);
		assertEquals("尺码不合适", g.applicationReason);
		assertEquals(Integer.valueOf(0), g.approveStatus);
	}

	@Test
	public void appliesForARechargeRefundOnTheFirstTap() {
		RechargeLog log = recharge();
		// Only recharges of shop 11 with a positive amount are listed, capped at 10.
		int shown = (int) Math.min(10, server.db().rechargeLogs.stream().filter(x -> Long.valueOf(11).equals(x.shopId) && x.money > 0).count());
		int returns = server.db().rechargeReturns.size();
		MainActivity main = open("充值退换申请");
		ListView list = content(main).getView().findViewById(R.id.listView);
		waitUntil("list", () -> rows(list) == shown);
		assertEquals("申请退款", text(list.getAdapter().getView(1, null, list), R.id.status));

		// Unlike the consumption test, the reason is filled in the first dialog, so a single tap
		// must already succeed.
		AlertDialog dialog = tapRow(list);
		EditText reason = (EditText) shadowOf(dialog).getView();
		assertEquals(0xFF999999, reason.getCurrentHintTextColor());
		reason.setText("多充了");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("操作成功");
		waitUntil("applied", () -> text(list.getAdapter().getView(1, null, list), R.id.status).equals("已申请"));
		assertEquals(shown, rows(list));
		RechargeReturned r = server.db().rechargeReturns.get(returns);
		assertEquals(log, r.rechargeLog);
		assertEquals("多充了", r.applicationReason);
		assertEquals(Integer.valueOf(0), r.approveStatus);
	}

	// ---- printer

	@Test
	public void setsUpAWifiPrinterAndPrintsTheTestPage() {
		MainActivity main = open("订单管理");
		// right_tag in the title bar of the order screen opens the printer settings.
		click(content(main).getView().findViewById(R.id.include), R.id.right_tag);
		PrinterSettingActivity setting = launch(PrinterSettingActivity.class, waitForStarted(main));
		View root = setting.getWindow().getDecorView();
		ListView types = setting.findViewById(R.id.type);
		// Type entry 1 shows the wifi layout, filled with the defaults asserted next.
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		assertEquals(View.VISIBLE, setting.findViewById(R.id.wifi_layout).getVisibility());
		assertEquals("127.0.0.1", text(root, R.id.ipAddr));
		assertEquals("9100", text(root, R.id.portNum));

		// Connecting through the bound stub switches the button to its disconnect label once the
		// looper runs.
		click(root, R.id.btn_connect);
		idle();
		assertEquals("断开连接", text(root, R.id.btn_connect));
		// The test-print button is found by its text, since withText searches the whole window.
		withText(root, "打印测试").performClick();
		assertTrue(GpPrintService.printedText().contains("如果你看到这张打印纸，证明设备已连接成功并能正确打印"));

		// A second tap on the same button closes the port.
		click(root, R.id.btn_connect);
		idle();
		assertEquals("已关闭设备", ShadowToast.getTextOfLatestToast());
		assertEquals("连接", text(root, R.id.btn_connect));
		// The address ends up stored in the UserInfo preferences.
		assertEquals("127.0.0.1", setting.getSharedPreferences("UserInfo", 0).getString("ipAddr", null));
	}

	// ---- helpers

	/** Registers the print service for binding, logs the clerk in and opens an entry of 吾米总店. */
	private MainActivity open(String entry) {
		// The service's static reset runs before a new instance is bound.
		GpPrintService.reset();
		// setupService builds the service, and onBind yields the binder the test keeps as printer.
		IBinder binder = Robolectric.setupService(GpPrintService.class).onBind(null);
		printer = GpService.Stub.asInterface(binder);
		Application app = RuntimeEnvironment.getApplication();
		// Registering that binder makes the app's bindService receive the same object, so openPort
		// calls from the test and the app's print calls reach one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpPrintService.class), binder);
		// 13800000002 is the clerk's login mobile.
		MainActivity main = openBusiness("13800000002");
		openMenu(main, "吾米总店", entry);
		return main;
	}

	/** Opens an entry of 吾米总店 again (its group is expanded: the tap on it collapses it first). */
	private static void reopen(MainActivity main, String entry) {
		// Every expanded group is collapsed, not only the target's, so openMenu always starts from
		// a collapsed menu.
		ExpandableListView menu = menuList(main.getWindow().getDecorView());
		for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
			if (menu.isGroupExpanded(g)) {
				menu.collapseGroup(g);
			}
		}
		openMenu(main, "吾米总店", entry);
	}

	private static void idle() {
		// Runs every task queued on the main looper, such as posted replies and click handlers,
		// before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void search(View screen, String mobile) {
		// The search bar is an included layout, so its field and button are looked up inside it.
		View bar = screen.findViewById(R.id.include_search);
		type(bar, R.id.edit_search, mobile);
		click(bar, R.id.btn_search);
	}

	private static void payByBalance(View v, String money, String password) {
		type(v, R.id.num, money);
		click(v, R.id.btn_apay);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Opens the goods picker from the exchange screen, taps the named goods and hands the result back. */
	private static void pickGoods(MainActivity main, String name) {
		// R.id.more starts the picker; the started intent is kept so the result can be matched to
		// it.
		click(content(main).getView(), R.id.more);
		Intent started = waitForStarted(main);
		GoodsSelectActivity picker = launch(GoodsSelectActivity.class, started);
		ListView list = picker.findViewById(R.id.listView);
		waitUntil("goods", () -> rows(list) > 0);
		// Scanning starts at position 1, the first goods row, and stops at the first row with the
		// name.
		int position = 1;
		while (!text(list.getAdapter().getView(position, null, list), R.id.name).equals(name)) {
			position++;
		}
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Tapping a row sets the result and finishes the picker.
		assertTrue(picker.isFinishing());
		// The picker was launched apart from main, so its result is delivered to main by hand,
		// with the started intent as the request.
		shadowOf(main).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	/** Taps the first row of an apply list and returns the reason dialog it opens. */
	private static AlertDialog tapRow(ListView list) {
		// The dialog shown before the tap is kept, so a stale dialog cannot pass for the new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue("no dialog on the tap", dialog != before && dialog.isShowing());
		return dialog;
	}

	private static View withText(View view, String text) {
		// Depth-first: the view itself is checked, then each child in order; the first match wins,
		// and null means no view in the tree has that exact text.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Member member() {
		// Member 14 carries the MEMBER mobile, as consumption() and recharge() record.
		return server.db().member(14L);
	}

	private static ExchangeGoods goods(Long id) {
		return Db.byId(server.db().exchangeGoods, id);
	}

	private static Consume lastConsume() {
		// The newest consumption is the last one appended.
		return server.db().consumes.get(server.db().consumes.size() - 1);
	}

	private static RechargeLog lastRecharge() {
		return server.db().rechargeLogs.get(server.db().rechargeLogs.size() - 1);
	}

	/** A consumption of the member at 吾米总店, as the counter records it. */
	private static Consume consumption() {
		// Company 10, member 14 and shop 11 put the row in the clerk's shop return list; type 0
		// and 80.0 mimic a cash consumption.
		Consume c = new Consume();
		c.companyId = 10L;
		c.memberId = 14L;
		c.shopId = 11L;
		c.shopName = "吾米总店";
		c.type = 0;
		c.money = 80.0;
		c.memberName = "王会员";
		c.memberMobile = MEMBER;
		c.approveStatus = 2;
		// add returns the stored row, which the caller compares with the return's consume.
		return server.db().add(server.db().consumes, c);
	}

	/** A cash recharge of the member at 吾米总店. */
	private static RechargeLog recharge() {
		// A cash recharge of 100 with no bonus, so money is positive and the row is listed for
		// refund.
		RechargeLog l = new RechargeLog();
		l.companyId = 10L;
		l.memberId = 14L;
		l.shopId = 11L;
		l.shopName = "吾米总店";
		l.type = 1;
		l.money = 100.0;
		l.actualMoney = 100.0;
		l.memberName = "王会员";
		l.memberMobile = MEMBER;
		return server.db().add(server.db().rechargeLogs, l);
	}

	// ---- issue 21: failed or slow replies, a member no longer found, the printer screen

	@Test
	public void consumeReturnListKeepsItsRowsThroughFailedReplies() {
		// Adds a row so the list has something to show once back online.
		consumption();
		int returns = server.db().goodsReturns.size();
		XListView list = failedRepliesKeepTheRows("消费退换申请");
		AlertDialog dialog = tapRow(list);
		((EditText) shadowOf(dialog).getView()).setText("尺码&颜色");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits on the server's return list directly rather than on the UI.
		waitUntil("applied", () -> server.db().goodsReturns.size() == returns + 1);
		assertEquals("尺码&颜色", server.db().goodsReturns.get(returns).applicationReason);
	}

	@Test
	public void rechargeReturnListKeepsItsRowsThroughFailedReplies() {
		RechargeLog log = recharge();
		int returns = server.db().rechargeReturns.size();
		XListView list = failedRepliesKeepTheRows("充值退换申请");
		AlertDialog dialog = tapRow(list);
		((EditText) shadowOf(dialog).getView()).setText("多充了&重复");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("applied", () -> server.db().rechargeReturns.size() == returns + 1);
		assertEquals(log, server.db().rechargeReturns.get(returns).rechargeLog);
		assertEquals("多充了&重复", server.db().rechargeReturns.get(returns).applicationReason);
	}

	@Test
	public void stockQueryPagesOnAfterFailedRepliesAndSearchesANameWithAnAmpersand() {
		for (int i = 1; i <= 11; i++) {
			ExchangeGoods g = new ExchangeGoods();
			g.companyId = 10L;
			g.shop = server.db().shop(11L);
			// The first goods gets an ampersand in its name, searched for at the end.
			g.goodsName = i == 1 ? "杯&碟" : "纸巾" + i;
			g.score = 10.0;
			g.amount = i;
			server.db().add(server.db().exchangeGoods, g);
		}
		int all = (int) server.db().exchangeGoods.stream().filter(g -> g.shop == server.db().shop(11L)).count();
		XListView list = failedRepliesKeepTheRows("库存查询");
		footer(list).performClick(); // page 2 again, not page 3
		// The failed load-more left the page number where it was, so this load brings the
		// remaining rows.
		waitUntil("second page", () -> rows(list) == all);
		View bar = list.getRootView().findViewById(R.id.include_search);
		type(bar, R.id.edit_search, "杯&碟");
		click(bar, R.id.btn_search);
		// The search must match the exact name containing the ampersand.
		waitUntil("search result", () -> rows(list) == 1 && rowText(list, 1, R.id.name).equals("杯&碟"));
	}

	@Test
	public void goodsPickerKeepsItsRowsThroughFailedReplies() {
		// The exchange entry is opened first, then the picker is launched directly, with no intent
		// from that screen.
		open("兑换商品");
		// Offline before launch, so the picker's first load fails.
		server.offline = true;
		GoodsSelectActivity picker = launch(GoodsSelectActivity.class);
		XListView list = picker.findViewById(R.id.listView);
		settle();
		footer(list).performClick(); // no page yet
		// A load-more with no page yet must not leave the list spinning.
		assertFalse(spinning(list));
		server.offline = false;
		// autoRefresh loads the first page now that replies succeed again.
		list.autoRefresh();
		waitUntil("goods", () -> rows(list) > 0 && !spinning(list));
		server.offline = true;
		// A refresh that fails must keep the loaded rows, so the tap below still picks a goods.
		list.autoRefresh();
		settle();
		assertFalse(spinning(list));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(picker.isFinishing());
		// The chosen goods comes back as a Serializable extra under SelectGoods.
		assertNotNull(shadowOf(picker).getResultIntent().getSerializableExtra("SelectGoods"));
	}

	@Test
	public void anUnknownMobileHidesTheLastMembersPanel() {
		// Each of the three member screens is checked the same way: a known mobile shows its
		// member section, then an unknown one hides it again.
		MainActivity main = open("购物结算");
		View v = content(main).getView();
		search(v, MEMBER);
		waitUntil("member panel", () -> v.findViewById(R.id.pay_layout).getVisibility() == View.VISIBLE);
		search(v, "13900000009");
		// The panel of the previously found member must disappear, not just stay with a toast over
		// it.
		waitUntil("pay buttons hidden", () -> v.findViewById(R.id.pay_layout).getVisibility() == View.GONE);

		reopen(main, "余额充值");
		View v2 = content(main).getView();
		search(v2, MEMBER);
		waitUntil("member panel", () -> v2.findViewById(R.id.info_btn).getVisibility() == View.VISIBLE);
		search(v2, "13900000009");
		waitUntil("recharge buttons hidden", () -> v2.findViewById(R.id.info_btn).getVisibility() == View.GONE);

		reopen(main, "兑换商品");
		View v3 = content(main).getView();
		search(v3, MEMBER);
		waitUntil("member panel", () -> v3.findViewById(R.id.info).getVisibility() == View.VISIBLE);
		search(v3, "13900000009");
		waitUntil("exchange buttons hidden", () -> v3.findViewById(R.id.info).getVisibility() == View.GONE);
	}

	@Test
	public void alipayScreenAnswersWhileTheQrImageDownloads() throws Exception {
		MainActivity main = open("余额充值");
		View v = content(main).getView();
		search(v, MEMBER);
		waitUntil("member panel", () -> text(v, R.id.balance).equals("会员余额：200.00"));
		type(v, R.id.topup_num, "20");
		click(v, R.id.btn_alipay);
		Intent started = waitForStarted(main);
		AlipayImageActivity alipay;
		synchronized (server) { // the QR reply waits until the screen is up
			alipay = launch(AlipayImageActivity.class, started);
		}
		// Polling until the trade exists shows the screen's request has reached the server.
		while (server.db().alipayTrades.isEmpty()) {
			Thread.sleep(20);
		}
		Thread.sleep(500); // the reply is posted to the main looper
		// The latch ensures the background thread holds the server lock before the looper is run.
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (server) { // a slow image download
				held.countDown();
				try {
					// The lock is held for 3000 ms, well above the 1500 ms bound asserted below.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		held.await();
		long start = System.currentTimeMillis();
		idle();
		// Running the looper must take under 1.5 seconds while the lock is held, so the image
		// download must not run on the main thread.
		assertTrue("the UI thread waited for the download", System.currentTimeMillis() - start < 1500);
		// The progress view is still shown because the image has not arrived yet.
		assertEquals(View.VISIBLE, alipay.findViewById(R.id.prog).getVisibility());
		ImageView image = alipay.findViewById(R.id.alipayImage);
		// Once the lock is released the image appears.
		waitUntil("QR image", () -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
	}

	@Test
	public void printerSettingsWithABadPortOrWithoutTheService() {
		open("订单管理");
		PrinterSettingActivity setting = launch(PrinterSettingActivity.class);
		View root = setting.getWindow().getDecorView();
		ListView types = setting.findViewById(R.id.type);
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		// 99999999999 lies beyond both the int range and the largest TCP port, 65535, so
		// connecting must stop with a toast and the button keeps its connect label.
		type(root, R.id.portNum, "99999999999");
		click(root, R.id.btn_connect);
		idle();
		assertEquals("无效的端口号", ShadowToast.getTextOfLatestToast());
		assertEquals("连接", text(root, R.id.btn_connect));

		Application app = RuntimeEnvironment.getApplication();
		// From here, screens launched later cannot bind the print service.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, GpPrintService.class));
		PrinterSettingActivity unbound = launch(PrinterSettingActivity.class);
		View root2 = unbound.getWindow().getDecorView();
		ListView types2 = unbound.findViewById(R.id.type);
		types2.performItemClick(types2.getAdapter().getView(1, null, types2), 1, 1);
		click(root2, R.id.btn_connect);
		// Without the service, connect only shows a toast.
		assertEquals("打印服务未连接", ShadowToast.getTextOfLatestToast());
		// Clearing toasts ensures the next assertion sees a toast from the test-print tap itself.
		ShadowToast.reset();
		withText(root2, "打印测试").performClick();
		assertEquals("打印服务未连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void printerSettingsCloseABluetoothPrinterAndSkipANamelessDevice() throws Exception {
		open("订单管理");
		// A port opened with a device address before the screen starts, so the screen finds it
		// open and shows the disconnect label.
		printer.openPort(0, 4, "00:11:22:33:44:55", 0);
		PrinterSettingActivity setting = launch(PrinterSettingActivity.class);
		View root = setting.getWindow().getDecorView();
		idle();
		assertEquals("断开连接", text(root, R.id.btn_connect));
		// Closing it shows a toast and restores the connect label.
		click(root, R.id.btn_connect);
		idle();
		assertEquals("已关闭设备", ShadowToast.getTextOfLatestToast());
		assertEquals("连接", text(root, R.id.btn_connect));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice gprinter = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(gprinter).setName("Gprinter-01");
		// Two bonded devices, one given no name, so the screen has to pass over the nameless one.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), gprinter)));
		ListView types = setting.findViewById(R.id.type);
		// Choosing entry 0 starts an activity; answering it with RESULT_CANCELED returns control
		// to the settings screen.
		types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
		shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		click(root, R.id.btn_connect);
		idle();
		// Connecting succeeds again with the nameless device passed over.
		assertEquals("断开连接", text(root, R.id.btn_connect));
	}

	/**
	 * Opens an XListView screen of 吾米总店 offline: load more before any page, a refresh and a load more
	 * that fail leave the list still, with its rows; returns the list, back online.
	 */
	private static XListView failedRepliesKeepTheRows(String entry) {
		// Logs in while online, then goes offline before the entry opens, so the very first load
		// fails.
		MainActivity main = openBusiness("13800000002");
		server.offline = true;
		openMenu(main, "吾米总店", entry);
		XListView list = content(main).getView().findViewById(R.id.listView);
		settle();
		footer(list).performClick(); // no page yet
		assertFalse(spinning(list));
		server.offline = false;
		list.autoRefresh();
		waitUntil("rows", () -> rows(list) > 0 && !spinning(list));
		// Row count of the first successful page; neither the failed refresh nor the failed
		// load-more may change it.
		int shown = rows(list);
		server.offline = true;
		list.autoRefresh();
		settle();
		assertFalse(spinning(list));
		footer(list).performClick();
		settle();
		assertFalse(spinning(list));
		assertEquals(shown, rows(list));
		// Back online, so the caller's next request succeeds.
		server.offline = false;
		return list;
	}
}
