/*
 * Drives the shop-side screens under Robolectric against the stub server: the counter cart, the
 * order list with its status filter, search and paging, the actions on an order by status, payment
 * by balance, Alipay scan and cash, receipt printing, and the cash payment list. Tests read and
 * change `server.db()` directly and check the app's view against it, toggling `server.offline` to
 * test failed replies. The helpers at the end find list rows by order number, pick items from the
 * latest popup, answer the latest alert dialog, send a touch to a CountingView and feed a QR code
 * to the app's scanner as a camera frame. Replies are asynchronous, so checks poll with
 * `waitUntil` or `settle`.
 */
package me.obroria.wumiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.gprinter.service.GpPrintService;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Custom.CountingView;
import me.obroria.wumiapp.Shop.AddGoodsbyCartActivity;
import me.obroria.wumiapp.Shop.DeliveringActivity;
import me.obroria.wumiapp.Shop.OrderActivity;
import me.obroria.wumiapp.Shop.PayInfoActivity;
import me.obroria.wumiapp.Shop.PrinterSettingActivity;
import me.obroria.wumiapp.ZXing.CaptureActivity;
import stubserver.Cart;
import stubserver.Db;
import stubserver.Member;
import stubserver.Order;
import stubserver.OrderRoutes;

/** Shop: the counter cart, orders, payments, receipts. */
public class OrderTest extends AppTestBase {

	@Test
	public void cartAtTheCounterBecomesAnOrder() throws Exception {
		// Logs in the user with this mobile and opens the business main screen, whose drawer menu
		// is opened by group and item name.
		MainActivity main = openBusiness("13800000002");
		openMenu(main, "吾米总店", "现场购物");
		Fragment cart = content(main);
		View view = cart.getView();
		type(view, R.id.edit_search, "13800000009");
		click(view, R.id.btn_search);
		// An unregistered mobile is refused by the server's reply, so the toast is waited for
		// rather than read at once.
		waitForToast("该用户未注册");
		type(view, R.id.edit_search, "13800000003");
		click(view, R.id.btn_search);
		Button search = view.findViewById(R.id.btn_search);
		// Once a member is found, the search button turns into a cancel button, and the cart can
		// then take goods for that member.
		waitUntil("the member", () -> "取消".contentEquals(search.getText()));

		// by number
		click(view, R.id.addGoods);
		AddGoodsbyCartActivity add = launch(AddGoodsbyCartActivity.class, waitForStarted(main));
		View form = add.getWindow().getDecorView();
		type(form, R.id.editCode, "101");
		type(form, R.id.editCount, "2");
		click(form, R.id.btnAdd);
		waitForToast("添加成功!");

		// by scanning a goods code
		click(view, R.id.right_tag);
		Intent scan = waitForStarted(main);
		// The scan result is fed straight into the fragment's `onActivityResult`; the goods id in
		// the scanned URL picks goods 102.
		cart.onActivityResult(0, 0, scan(scan, "http://wumi.example/goods?goodsId=102"));
		TextView sum = view.findViewById(R.id.sumMoney);
		TextView pay = view.findViewById(R.id.discount);
		// 138.80 is two of goods 101 (2 × 39.90 = 79.80) plus one of goods 102 at 59.00; with
		// nothing discounted, the paid amount equals the sum.
		waitUntil("two lines", () -> "合计：¥138.80".contentEquals(sum.getText()));
		assertEquals("实付款：¥138.80", pay.getText().toString());
		ListView list = view.findViewById(R.id.listView);
		assertEquals(2, rows(list));
		Db db = server.db();
		Cart rice = db.carts.get(0);
		assertEquals(Integer.valueOf(2), rice.amount);
		assertEquals("13800000003", rice.lable);
		assertEquals("吾米大米5kg", rowText(list, 1, R.id.goodsName));
		// Row 1 shows the rice line; its picture URL must really serve a PNG.
		assertPicture(((NetworkImageView) row(list, 1).findViewById(R.id.icon)).getImageURL());

		// + on the rice line
		touchPlus(row(list, 1).findViewById(R.id.count));
		// One more bag adds 39.90: 138.80 + 39.90 = 178.70, and the server's cart line goes to 3.
		waitUntil("three bags", () -> "合计：¥178.70".contentEquals(sum.getText()));
		assertEquals(Integer.valueOf(3), rice.amount);
		assertEquals(Integer.valueOf(3), ((CountingView) row(list, 1).findViewById(R.id.count)).getCount());

		// unselect the oil, then swipe it away
		CheckBox oil = row(list, 2).findViewById(R.id.goodsCode);
		oil.performClick();
		// Unchecking the oil drops its 59.00 from the sum: 178.70 − 59.00 = 119.70, which is 3 ×
		// 39.90.
		waitUntil("rice only", () -> "合计：¥119.70".contentEquals(sum.getText()));
		// The swipe is on index 1, which from here deletes the oil line; the deletion must reach
		// the server too.
		swipeDelete(list, 1);
		waitUntil("oil deleted", () -> rows(list) == 1 && db.carts.size() == 1);

		// back through the menu: the page starts with no member until one is searched again
		openMenu(main, "吾米总店"); // folds the open group
		// Opening another page and coming back recreates the cart page without its member.
		openMenu(main, "吾米总店", "订单管理");
		openMenu(main, "吾米总店");
		openMenu(main, "吾米总店", "现场购物");
		View back = content(main).getView();
		assertEquals("搜索", text(back, R.id.btn_search));
		assertEquals(0, rows(back.findViewById(R.id.listView)));
		click(back, R.id.addGoods);
		// Without a member, the add button starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		type(back, R.id.edit_search, "13800000003");
		click(back, R.id.btn_search);
		ListView again = back.findViewById(R.id.listView);
		waitUntil("the rice line", () -> rows(again) == 1);
		assertEquals(Integer.valueOf(3), ((CountingView) row(again, 1).findViewById(R.id.count)).getCount());

		// Checkout turns the selected lines into a PAYING order for 119.70, empties the server
		// cart and opens the order screen with that order's id.
		click(back, R.id.calculate);
		Intent order = waitForStarted(main);
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		Order o = db.orders.get(db.orders.size() - 1);
		assertEquals(Long.valueOf(o.id), Long.valueOf(order.getLongExtra("OrderId", 0)));
		assertEquals(Order.PAYING, o.status);
		assertEquals(119.7, o.shouldPay, 0.001);
		assertEquals(Integer.valueOf(3), o.orderDetails.get(0).count);
		assertTrue(db.carts.isEmpty());
		OrderActivity screen = launch(OrderActivity.class, order);
		TextView actual = screen.findViewById(R.id.actualPay);
		waitUntil("the order", () -> "实付款：¥119.70".contentEquals(actual.getText()));
		// An unpaid order offers closing as its title action.
		assertEquals("关闭", ((TextView) screen.findViewById(R.id.right_tag)).getText().toString());
	}

	@Test
	public void cartRefusesWhatItCannotTake() {
		MainActivity main = openBusiness("13800000002");
		openMenu(main, "吾米总店", "现场购物");
		Fragment cart = content(main);
		View view = cart.getView();
		type(view, R.id.edit_search, "1380000");
		click(view, R.id.btn_search);
		// A mobile that is not 11 digits is refused before any request, so the toast is read at
		// once.
		assertEquals("请输入11位的手机号码", ShadowToast.getTextOfLatestToast());
		type(view, R.id.edit_search, "13800000003");
		click(view, R.id.btn_search);
		Button search = view.findViewById(R.id.btn_search);
		waitUntil("the member", () -> "取消".contentEquals(search.getText()));
		click(view, R.id.calculate);
		assertEquals("请选择要结算的商品", ShadowToast.getTextOfLatestToast());
		// A scanned code with no goods id is refused locally.
		cart.onActivityResult(0, 0, new Intent().putExtra("Code", "https://qr.example/shop?id=7"));
		assertEquals("商品不存在", ShadowToast.getTextOfLatestToast());

		click(view, R.id.addGoods);
		AddGoodsbyCartActivity add = launch(AddGoodsbyCartActivity.class, waitForStarted(main));
		View form = add.getWindow().getDecorView();
		// Empty code or count is refused before any request; an unknown goods code is refused by
		// the server, keeps the typed code and adds nothing.
		click(form, R.id.btnAdd);
		assertEquals("商品编号或商品数量不能为空", ShadowToast.getTextOfLatestToast());
		type(form, R.id.editCode, "999");
		type(form, R.id.editCount, "1");
		click(form, R.id.btnAdd);
		waitForToast("商品不存在");
		assertEquals("999", ((TextView) form.findViewById(R.id.editCode)).getText().toString());
		assertTrue(server.db().carts.isEmpty());

		// 取消 lets go of the member
		click(view, R.id.btn_search);
		assertEquals("搜索", search.getText().toString());
		assertTrue(view.findViewById(R.id.edit_search).isEnabled());
		assertEquals(View.GONE, view.findViewById(R.id.layout_bottom).getVisibility());
	}

	@Test
	public void ordersFilterSearchPageAndOpen() {
		Db db = server.db();
		// Eight orders for another member are added to shop 11, with `shouldPay` going from 10.0
		// to 17.0, so the list holds more than one page.
		Member other = new Member();
		other.user = db.user(4L);
		other.companyId = 10L;
		other.realName = "赵用户";
		db.add(db.members, other);
		for (int i = 0; i < 8; i++) {
			Order o = new Order();
			o.companyId = 10L;
			o.shopId = 11L;
			o.shopName = "吾米总店";
			o.memberId = other.id;
			o.memberName = other.realName;
			o.memberMobile = "13800000004";
			o.shouldPay = 10.0 + i;
			db.add(db.orders, o);
		}
		MainActivity main = openBusiness("13800000002");
		openMenu(main, "吾米总店", "订单管理");
		View view = content(main).getView();
		XListView list = view.findViewById(R.id.listView);
		// The newest order comes first, so row 1 is the last one added (10 + 7 = 17.0); the second
		// page brings the list to 13 rows, ending with order 111.
		waitUntil("first page", () -> rows(list) == 10);
		assertEquals("¥17.0", rowText(list, 1, R.id.money));
		footer(list).performClick();
		waitUntil("second page", () -> rows(list) == 13);
		assertEquals("订单编号:111", rowText(list, 13, R.id.orderNum));

		// status 申请退货
		chooseStatus(main, view, 3);
		// Status option 3 filters to the single return request; option 0 shows all again from the
		// first page.
		waitUntil("the return request", () -> rows(list) == 1 && "订单编号:113".equals(rowText(list, 1, R.id.orderNum)));
		assertEquals("申请退货", rowText(list, 1, R.id.status));
		chooseStatus(main, view, 0);
		waitUntil("all again", () -> rows(list) == 10);

		// by the member's mobile, then by an order id (any shop of the company)
		type(view, R.id.edit_search, "13800000003");
		click(view, R.id.btn_search);
		// A mobile search lists that member's orders; a number search lists the one order with
		// that id.
		waitUntil("王会员's orders", () -> rows(list) == 5 && "王会员".equals(rowText(list, 1, R.id.name)));
		type(view, R.id.edit_search, "114");
		click(view, R.id.btn_search);
		waitUntil("order 114", () -> rows(list) == 1 && "订单编号:114".equals(rowText(list, 1, R.id.orderNum)));

		// Tapping the row opens the order screen with the order's id.
		list.performItemClick(row(list, 1), 1, 0);
		Intent open = waitForStarted(main);
		assertEquals(OrderActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(114L, open.getLongExtra("OrderId", 0));
	}

	@Test
	public void orderActionsFollowTheStatus() {
		Db db = server.db();
		MainActivity main = openBusiness("13800000002");
		// The orders opened below are found in this loaded list by their number.
		XListView list = orderList(main);

		// 发货: DELIVERING → SUCCESS
		ActivityController<OrderActivity> c = openOrder(main, list, 111);
		// The title action depends on the status: a DELIVERING order offers 发货, which opens a form
		// needing both a number and a company.
		assertEquals("发货", title(c.get()));
		click(c.get().getWindow().getDecorView(), R.id.right_tag);
		DeliveringActivity deliver = launch(DeliveringActivity.class, waitForStarted(c.get()));
		View form = deliver.getWindow().getDecorView();
		click(form, R.id.right_tag);
		waitForToast("请填写快递单号和快递公司");
		type(form, R.id.deliverNo, "SF1001");
		type(form, R.id.deliverCompany, "顺丰");
		click(form, R.id.right_tag);
		waitUntil("delivered", deliver::isFinishing);
		Order o = Db.byId(db.orders, 111L);
		assertEquals(Order.SUCCESS, o.status);
		assertEquals("SF1001", o.deliverNo);
		// Cycling the lifecycle reloads the order, whose new status SUCCESS offers 退货.
		c.pause().stop().restart().start().resume();
		waitUntil("退货 offered", () -> "退货".equals(title(c.get())));

		// 退货 of a balance payment refunds the balance
		OrderActivity paid = openOrder(main, list, 112).get();
		assertEquals("退货", title(paid));
		confirm(paid);
		waitUntil("returned", () -> Order.RETURN.equals(Db.byId(db.orders, 112L).status) && !visible(paid, R.id.right_tag));
		// Returning the balance-paid order 112 puts its amount back on the card and records user 2
		// as the acting user; once returned the title action is hidden.
		assertEquals(259.0, db.member(14L).balance, 0.001);
		assertEquals(Long.valueOf(2), Db.byId(db.orders, 112L).actionUserId);

		// 确认 a return request; 关闭 an unpaid order
		OrderActivity applied = openOrder(main, list, 113).get();
		assertEquals("确认", title(applied));
		confirm(applied);
		waitUntil("return confirmed", () -> Order.RETURN.equals(Db.byId(db.orders, 113L).status));
		// Order 116 is unpaid, so its action is 关闭; closing it also hides the action.
		OrderActivity unpaid = openOrder(main, list, 116).get();
		assertEquals("关闭", title(unpaid));
		confirm(unpaid);
		waitUntil("closed", () -> Order.CLOSE.equals(Db.byId(db.orders, 116L).status) && !visible(unpaid, R.id.right_tag));
	}

	@Test
	public void paysByBalanceAndByAlipayScan() throws Exception {
		Db db = server.db();
		MainActivity main = openBusiness("13800000002");
		XListView list = orderList(main);

		// balance: the arrow of row 2 opens the pay types
		OrderActivity order = openOrder(main, list, 116).get();
		// Row 2 of the order info picks the payment type, through its arrow here or the whole row
		// below.
		ListView info = order.findViewById(R.id.orderInfo);
		info.getAdapter().getView(2, null, info).findViewById(R.id.image).performClick();
		// Pay type position 2 is the member balance.
		choosePayType(order, 2);
		assertEquals("余额支付", ((TextView) info.getAdapter().getView(2, null, info).findViewById(R.id.value)).getText().toString());
		payWithPassword(order, "000000");
		waitForToast("支付密码错误");
		// A wrong password leaves the balance at 200.0.
		assertEquals(200.0, db.member(14L).balance, 0.001);
		payWithPassword(order, "123456");
		// Once paid, the order offers 发货 and the balance drops by the order's 39.9: 200.0 − 39.9 =
		// 160.1.
		waitUntil("paid", () -> "发货".equals(title(order)));
		Order o = Db.byId(db.orders, 116L);
		assertEquals(Order.MEMBER_SAVING, o.payType);
		assertEquals(39.9, o.actualPay, 0.001);
		assertEquals(160.1, db.member(14L).balance, 0.001);
		assertEquals(189.0, db.member(14L).score, 0.001);
		// After payment the app asks whether to print a receipt.
		assertEquals("是否打印小票", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Alipay: the customer's code is refused until Alipay has it paid
		OrderActivity alipay = openOrder(main, list, 115).get();
		ListView rows = alipay.findViewById(R.id.orderInfo);
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		// Pay type position 1 starts the scanner when the calculate button is tapped; the scanned
		// text is the customer's payment code.
		choosePayType(alipay, 1);
		click(alipay.getWindow().getDecorView(), R.id.calculate);
		Intent scan = waitForStarted(alipay);
		shadowOf(alipay).receiveResult(scan, 0, scan(scan, "286600001111222233"));
		// The stub's Alipay refuses the code until `alipayPaid` marks it paid, and the order stays
		// PAYING.
		waitForToast("支付宝：用户未付款");
		assertEquals(Order.PAYING, Db.byId(db.orders, 115L).status);
		OrderRoutes.alipayPaid(server, "286600001111222233");
		click(alipay.getWindow().getDecorView(), R.id.calculate);
		scan = waitForStarted(alipay);
		shadowOf(alipay).receiveResult(scan, 0, scan(scan, "286600001111222233"));
		waitUntil("paid by Alipay", () -> "发货".equals(title(alipay)));
		assertEquals(Order.ALIPAY_BAR, Db.byId(db.orders, 115L).payType);
		assertEquals(25.0, Db.byId(db.orders, 115L).actualPay, 0.001);
	}

	@Test
	public void printsTheReceiptOfACashPayment() {
		// Clears the print service's recorded jobs and binds the app's print service requests to
		// this instance, so the jobs sent can be counted and read.
		GpPrintService.reset();
		GpPrintService service = Robolectric.setupService(GpPrintService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), GpPrintService.class), service.onBind(null));
		Db db = server.db();
		MainActivity main = openBusiness("13800000002");
		XListView list = orderList(main);

		// connect the Wi-Fi printer
		click(content(main).getView(), R.id.right_tag);
		PrinterSettingActivity setting = launch(PrinterSettingActivity.class, waitForStarted(main));
		ListView types = setting.findViewById(R.id.type);
		// Printer type position 1 is chosen before connecting; the button turns into a disconnect
		// button once connected.
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		click(setting.getWindow().getDecorView(), R.id.btn_connect);
		Button connect = setting.findViewById(R.id.btn_connect);
		waitUntil("connected", () -> "断开连接".contentEquals(connect.getText()));

		// cash: too little, then enough
		OrderActivity order = openOrder(main, list, 115).get();
		ListView info = order.findViewById(R.id.orderInfo);
		info.performItemClick(info.getAdapter().getView(2, null, info), 2, 2);
		choosePayType(order, 0);
		// Order 115 costs 25.0: "abc" is not a number, 20 is too little, 30 is accepted.
		payCash(order, "abc");
		waitForToast("消费金额不规范");
		payCash(order, "20");
		waitForToast("收款金额不足");
		payCash(order, "30");
		waitForToast("付款成功");
		Order o = Db.byId(db.orders, 115L);
		assertEquals(Order.CASH, o.payType);
		assertEquals(25.0, o.actualPay, 0.001);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否打印小票", shadowOf(prompt).getTitle().toString());
		// Answering yes to the print prompt sends one job to the print service.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the receipt", () -> GpPrintService.receivedJobs().size() == 1);
		String receipt = GpPrintService.printedText();
		assertTrue(receipt, receipt.contains("店铺：吾米总店"));
		// The goods line shows code 103, count 2 and price 12.5, and 2 × 12.5 matches the 25.0
		// paid.
		assertTrue(receipt, receipt.contains("103         2     12.5"));
		assertTrue(receipt, receipt.contains("实付款：25.0"));
		assertTrue(receipt, receipt.contains("时间：" + o.updateDateStr));

		// row 打印订单 prints it again
		info.performItemClick(info.getAdapter().getView(6, null, info), 6, 6);
		// Tapping row 6 asks again and sends a second job.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the receipt again", () -> GpPrintService.receivedJobs().size() == 2);
	}

	@Test
	public void cashPaymentsListAndDetail() {
		MainActivity main = openBusiness("13800000002");
		openMenu(main, "吾米总店", "支付管理");
		View view = content(main).getView();
		XListView list = view.findViewById(R.id.listView);
		// The stub holds two cash payments; row 1 is the newer.
		waitUntil("cash payments", () -> rows(list) == 2);
		assertEquals("申请退货", rowText(list, 1, R.id.status));
		assertEquals("¥25.0", rowText(list, 1, R.id.money));
		assertEquals("等待发货", rowText(list, 2, R.id.status));
		// Row 2 is tapped and its detail opened; the detail rows are read by index from 0.
		list.performItemClick(row(list, 2), 2, 0);
		PayInfoActivity pay = launch(PayInfoActivity.class, waitForStarted(main));
		ListView info = pay.findViewById(R.id.listView);
		waitUntil("the payment", () -> info.getAdapter() != null);
		assertEquals("111", rowText(info, 0, R.id.value));
		assertEquals("普通会员", rowText(info, 3, R.id.value));
		assertEquals("150", rowText(info, 4, R.id.value));
		assertEquals("39.9", rowText(info, 5, R.id.value));
	}

	// ---- helpers ----

	private static String title(android.app.Activity activity) {
		// Reads the text of the title action, which the order tests use as the order's state.
		return ((TextView) activity.findViewById(R.id.right_tag)).getText().toString();
	}

	private static boolean visible(android.app.Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The shop's order list (订单管理), loaded */
	private static XListView orderList(MainActivity main) {
		openMenu(main, "吾米总店", "订单管理");
		XListView list = content(main).getView().findViewById(R.id.listView);
		waitUntil("the orders", () -> rows(list) > 0);
		return list;
	}

	/** Opens an order from the list, loaded */
	private static ActivityController<OrderActivity> openOrder(MainActivity main, XListView list, long id) {
		// Starts at 1 because 1 is the first row in `rowText`; the loop steps down until a row
		// shows the order number, so the order must be in the loaded rows.
		int position = 1;
		while (!("订单编号:" + id).equals(rowText(list, position, R.id.orderNum)))
			position++;
		list.performItemClick(row(list, position), position, 0);
		// Built through a controller rather than `launch` so tests can later cycle the lifecycle
		// and have the order reloaded.
		ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class, waitForStarted(main)).setup();
		ListView info = c.get().findViewById(R.id.orderInfo);
		waitUntil("order " + id, () -> info.getAdapter() != null);
		return c;
	}

	private static void chooseStatus(MainActivity main, View view, int position) {
		click(view, R.id.search_status_btn);
		// The status filter's options are the ListView inside the latest popup window.
		ListView options = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		options.performItemClick(null, position, position);
	}

	private static void choosePayType(OrderActivity order, int position) {
		// The pay type popup must already be open, from a tap on row 2 of the order info.
		PopupWindow popup = shadowOf(order.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView options = popup.getContentView().findViewById(R.id.listView);
		options.performItemClick(null, position, position);
	}

	/** Answers 是 to the title action's confirmation */
	private static void confirm(OrderActivity order) {
		click(order.getWindow().getDecorView(), R.id.right_tag);
		// Only the latest dialog is answered, so the confirmation must be the last dialog shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void payWithPassword(OrderActivity order, String password) {
		click(order.getWindow().getDecorView(), R.id.calculate);
		// The password dialog holds an EditText with the edit id.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void payCash(OrderActivity order, String money) {
		click(order.getWindow().getDecorView(), R.id.calculate);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The cash dialog's custom view is the EditText itself.
		EditText edit = (EditText) shadowOf(dialog).getView();
		edit.setText(money);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The server serves a PNG at url */
	private static void assertPicture(String url) throws Exception {
		// Makes a real HTTP request to the picture URL on the local stub server.
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, http.getResponseCode());
		assertEquals("image/png", http.getContentType());
		try (InputStream in = http.getInputStream()) {
			byte[] head = in.readNBytes(4);
			// A PNG file starts with one byte and then the ASCII letters "PNG", so bytes 1 to 3
			// are checked.
			assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
		}
	}

	/** Touches the "+" third of a CountingView */
	private static void touchPlus(CountingView counter) {
		// Draws the view once into a scratch bitmap before the touch; the size is at least 1
		// because a bitmap cannot have zero width or height.
		counter.draw(new Canvas(Bitmap.createBitmap(Math.max(1, counter.getWidth()), Math.max(1, counter.getHeight()),
				Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		// A down event at 5/6 of the width and half the height lands in the middle of the right
		// third.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, counter.getWidth() * 5 / 6f,
				counter.getHeight() / 2f, 0);
		counter.dispatchTouchEvent(down);
		down.recycle();
	}

	/** Scans text with the scanner the app started: the code is drawn into an NV21 camera frame */
	private static Intent scan(Intent started, String text) throws Exception {
		assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
		CaptureActivity capture = launch(CaptureActivity.class, started);
		// A 320 × 240 frame: NV21 stores a luma byte for each pixel, then half as many bytes of
		// interleaved chroma, 76800 + 38400 = 115200 bytes.
		int w = 320, h = 240;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
		// Dark QR modules become luma 0 and light ones 255.
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				nv21[y * w + x] = (byte) (code.get(x, y) ? 0 : 255);
		// Chroma 128 is neutral, so the frame is grey-scale.
		for (int i = w * h; i < nv21.length; i++)
			nv21[i] = (byte) 128;
		// Decoding must succeed and finish the scanner with result code 0; its result intent is
		// returned as the scan result.
		assertTrue(capture.decode(nv21, w, h));
		assertTrue(capture.isFinishing());
		assertEquals(0, shadowOf(capture).getResultCode());
		return shadowOf(capture).getResultIntent();
	}

	@Test
	public void cartKeepsItsRowsOfflineAndTakesOnlyAFoundMember() {
		MainActivity main = openBusiness("13800000002");
		openMenu(main, "吾米总店", "现场购物");
		View view = content(main).getView();
		// A short mobile finds no member, so the add button must start nothing.
		type(view, R.id.edit_search, "1380000");
		click(view, R.id.btn_search);
		click(view, R.id.addGoods);
		assertNull(shadowOf(main).getNextStartedActivity());
		type(view, R.id.edit_search, "13800000003");
		click(view, R.id.btn_search);
		Button search = view.findViewById(R.id.btn_search);
		waitUntil("the member", () -> "取消".contentEquals(search.getText()));
		click(view, R.id.addGoods);
		View form = launch(AddGoodsbyCartActivity.class, waitForStarted(main)).getWindow().getDecorView();
		type(form, R.id.editCode, "101");
		// An 11-digit count is refused locally.
		type(form, R.id.editCount, "99999999999");
		click(form, R.id.btnAdd);
		assertEquals("商品数量不规范", ShadowToast.getTextOfLatestToast());
		type(form, R.id.editCount, "1");
		click(form, R.id.btnAdd);
		waitForToast("添加成功!");
		XListView list = view.findViewById(R.id.listView);
		// The line was added on the add screen, so a refresh is needed for the cart list to show
		// it.
		list.autoRefresh();
		waitUntil("the line", () -> rows(list) == 1);

		// a refresh that gets no reply keeps the rows, which still take taps
		server.offline = true;
		// The failed refresh must stop spinning and keep the row; a + tap on it must not remove or
		// duplicate it.
		list.autoRefresh();
		settle();
		assertFalse(spinning(list));
		touchPlus(row(list, 1).findViewById(R.id.count));
		settle();
		assertEquals(1, rows(list));
	}

	@Test
	public void orderListEndsItsLoadingOfflineAndKeepsItsRows() {
		Db db = server.db();
		for (int i = 0; i < 8; i++) {
			Order o = new Order();
			o.companyId = 10L;
			o.shopId = 11L;
			db.add(db.orders, o);
		}
		MainActivity main = openBusiness("13800000002");
		// Offline from the first load: the refresh must end, and load-more with no page loaded
		// must not start loading.
		server.offline = true;
		openMenu(main, "吾米总店", "订单管理");
		View view = content(main).getView();
		XListView list = view.findViewById(R.id.listView);
		waitUntil("the refresh ends", () -> !spinning(list));
		footer(list).performClick(); // no page yet to go on from
		assertFalse(spinning(list));
		server.offline = false;
		// After coming back online a refresh loads the first 10 rows.
		list.autoRefresh();
		waitUntil("first page", () -> rows(list) == 10 && !spinning(list));
		server.offline = true;
		// A failed load-more ends its spinner, and the next one online still brings the rows after
		// the first page: 10 + 3 = 13.
		footer(list).performClick();
		waitUntil("the load ends", () -> !spinning(list));
		server.offline = false;
		footer(list).performClick();
		waitUntil("second page", () -> rows(list) == 13);

		// a search that gets no reply keeps the rows, which still open their orders
		server.offline = true;
		// A search that fails must leave the rows in place and keep item clicks opening their
		// orders.
		click(view, R.id.btn_search);
		settle();
		list.performItemClick(row(list, 1), 1, 0);
		assertEquals(OrderActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
	}

	@Test
	public void payListEndsItsLoadingOfflineAndKeepsItsRows() {
		MainActivity main = openBusiness("13800000002");
		server.offline = true;
		openMenu(main, "吾米总店", "支付管理");
		View view = content(main).getView();
		XListView list = view.findViewById(R.id.listView);
		// Load-more before any reply, then a failed refresh: neither may leave the list spinning.
		footer(list).performClick(); // before the first reply
		list.autoRefresh();
		settle();
		assertFalse(spinning(list));
		server.offline = false;
		list.autoRefresh();
		waitUntil("cash payments", () -> rows(list) == 2 && !spinning(list));
		server.offline = true;
		// As with the order list, a failed search keeps the rows, and tapping row 2 still opens
		// the payment detail.
		click(view, R.id.btn_search);
		settle();
		list.performItemClick(row(list, 2), 2, 0);
		assertEquals(PayInfoActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
	}

	@Test
	public void orderGoneOnReloadKeepsTheScreenWorking() {
		Db db = server.db();
		MainActivity main = openBusiness("13800000002");
		ActivityController<OrderActivity> c = openOrder(main, orderList(main), 116);
		// The order is removed from the stub after the screen has loaded it.
		db.orders.remove(Db.byId(db.orders, 116L));
		// The lifecycle cycle reloads the order, which the server now reports as missing.
		c.pause().stop().restart().start().resume();
		waitForToast("订单不存在");
		click(c.get().getWindow().getDecorView(), R.id.calculate);
		// With no order loaded, no payment type is set, and the calculate button only shows a
		// toast.
		assertEquals("请选择合适的付款方式", ShadowToast.getTextOfLatestToast());
	}
}
