/*
 * Drives the company user's screens for exchange goods, member levels, time-based points rules,
 * points activities and recharge rules under Robolectric. It then checks the rows each list shows,
 * the records in the stub server's database and, for rules, their effect on counter consumption
 * and recharge requests. Each test starts from business(), which logs in and builds the business
 * screen through its controller. startedFrom() stops that screen and launches the child activity
 * it asked for, and returnResult() or receiveResult() hands a picker's outcome back. Calling
 * c.restart().resume() afterwards brings the business screen back so its lists load again, while
 * the server's offline flag and its monitor let tests simulate failed or slow replies.
 */
package me.obroria.wumiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Company.GoodsAddActivity;
import me.obroria.wumiapp.Company.IntegralActivityAddActivity;
import me.obroria.wumiapp.Company.IntegralRuleLevelAddActivity;
import me.obroria.wumiapp.Company.IntegralTimeRuleAddActivity;
import me.obroria.wumiapp.Company.IntegralTimeRuleUpdateActivity;
import me.obroria.wumiapp.Company.RechargeRuleAddActivity;
import stubserver.Db;
import stubserver.ExchangeGoods;
import stubserver.Member;
import stubserver.RechargeRule;
import stubserver.ScoreRule;

/** Issue 7: exchange goods, points rules, points activities and recharge rules of a company user. */
public class CompanyRulesTest extends AppTestBase {

	@Test
	public void goodsListPagesSearchesFiltersByShopAndDeletes() {
		// The goods are written straight into the stub database before the screen opens, so the
		// first load already sees them.
		Db db = server.db();
		for (int i = 1; i <= 9; i++) {
			ExchangeGoods g = new ExchangeGoods();
			g.companyId = 10L;
			g.goodsName = "毛巾" + i;
			g.score = 10.0;
			g.amount = 1;
			g.exchangeTimes = 0;
			g.shop = db.shop(11L);
			db.add(db.exchangeGoods, g);
		}
		MainActivity main = business().get();
		openMenu(main, "兑换管理");
		ListView list = main.findViewById(R.id.listView);
		// Ten rows fill the first page; the footer click must load the remaining row, which the
		// assertions expect to be an existing good rather than one of the nine seeded here.
		waitUntil("first page", () -> rows(list) == 10);
		footer(list).performClick();
		waitUntil("second page", () -> rows(list) == 11);
		assertEquals("吾米水杯", rowText(list, 11, R.id.goodsname));
		assertEquals("∞", rowText(list, 11, R.id.conversioncount));

		type(main.getWindow().getDecorView(), R.id.edit_search, "雨");
		click(main.getWindow().getDecorView(), R.id.btn_search);
		waitUntil("search result", () -> rows(list) == 1);
		assertEquals("吾米雨伞", rowText(list, 1, R.id.goodsname));
		assertEquals("滨江分店", rowText(list, 1, R.id.shopname));

		// An empty search brings back the full first page, so a search replaces the rows rather
		// than adding to them.
		type(main.getWindow().getDecorView(), R.id.edit_search, "");
		click(main.getWindow().getDecorView(), R.id.btn_search);
		waitUntil("all goods", () -> rows(list) == 10);
		click(main.getWindow().getDecorView(), R.id.search_all_btn);
		// The shop filter is a popup window, not an activity, so it is fetched from the
		// application shadow; its three entries are picked by position, and position 2 is the
		// branch whose single good is then expected.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView shops = popup.getContentView().findViewById(R.id.listView);
		waitUntil("shop choices", () -> shops.getAdapter() != null && shops.getAdapter().getCount() == 3);
		shops.performItemClick(null, 2, 2);
		waitUntil("goods of 滨江分店", () -> rows(list) == 1 && "吾米雨伞".equals(rowText(list, 1, R.id.goodsname)));

		// The deletion is checked through the delFlag of goods 31, so the record stays in the
		// database and only its flag changes.
		swipeDelete(list, 0);
		waitUntil("row removed", () -> rows(list) == 0);
		assertEquals(Integer.valueOf(ExchangeGoods.DEL_FLAG_DELETED), Db.byId(db.exchangeGoods, 31L).delFlag);
	}

	@Test
	public void addedGoodIsMadeOncePerPickedShop() {
		ActivityController<MainActivity> c = business();
		MainActivity main = c.get();
		openMenu(main, "兑换管理");
		ListView list = main.findViewById(R.id.listView);
		waitUntil("goods", () -> rows(list) == 2);
		click(main.getWindow().getDecorView(), R.id.right_tag);
		// startedFrom stops the business screen here, and the restart().resume() further down is
		// what makes its list load again.
		GoodsAddActivity add = startedFrom(c, GoodsAddActivity.class);
		View root = add.getWindow().getDecorView();
		type(root, R.id.goodsname, "吾米帆布袋");
		type(root, R.id.score, "80");
		type(root, R.id.goodscount, "6");
		type(root, R.id.exchangecount, "2");
		click(root, R.id.shopname);
		Intent pick = waitForStarted(add);
		// The picker must be opened with IsRadio false so that several shops can be checked; the
		// default of true makes a missing extra fail this check.
		assertTrue(!pick.getBooleanExtra("IsRadio", true));
		ShopListActivity picker = launch(ShopListActivity.class, pick);
		ListView shops = picker.findViewById(R.id.listView);
		waitUntil("shops", () -> shops.getAdapter() != null && shops.getAdapter().getCount() == 2);
		// With both shops checked, the save must create one goods record per shop, and the field
		// shows the chosen names joined with ';'.
		shops.setItemChecked(0, true);
		shops.setItemChecked(1, true);
		click(picker.getWindow().getDecorView(), R.id.right_tag);
		returnResult(add, pick, picker);
		assertEquals("吾米总店;滨江分店", ((TextView) root.findViewById(R.id.shopname)).getText().toString());

		click(root, R.id.right_tag);
		waitUntil("saved", add::isFinishing);
		// Counts every record with the new name, so a duplicate or a missing per-shop record moves
		// made away from 2.
		int made = 0;
		for (ExchangeGoods g : server.db().exchangeGoods)
			if ("吾米帆布袋".equals(g.goodsName)) {
				made++;
				assertEquals(Double.valueOf(80), g.score);
				assertEquals(Integer.valueOf(6), g.amount);
				assertEquals(Integer.valueOf(2), g.exchangeTimes);
			}
		assertEquals(2, made);
		c.restart().resume();
		// The two goods from before plus the two new records give four rows.
		waitUntil("list with the new goods", () -> rows(list) == 4);
		assertEquals("吾米帆布袋", rowText(list, 1, R.id.goodsname));
	}

	@Test
	public void editedGoodKeepsItsShopWhenThePickerIsBackedOut() {
		ActivityController<MainActivity> c = business();
		MainActivity main = c.get();
		openMenu(main, "兑换管理");
		ListView list = main.findViewById(R.id.listView);
		waitUntil("goods", () -> rows(list) == 2);
		// Clicking the first good reopens GoodsAddActivity in edit mode, as its title check shows.
		list.performItemClick(null, 1, 1);
		GoodsAddActivity edit = startedFrom(c, GoodsAddActivity.class);
		View root = edit.getWindow().getDecorView();
		assertEquals("更改商品信息", ((TextView) root.findViewById(R.id.center_tag)).getText().toString());
		assertEquals("吾米雨伞", ((TextView) root.findViewById(R.id.goodsname)).getText().toString());
		click(root, R.id.shopname);
		Intent pick = waitForStarted(edit);
		ShopListActivity picker = launch(ShopListActivity.class, pick);
		// Backing out of the picker returns no shop selection, and the saved record must still
		// point at shop 12.
		picker.onBackPressed();
		returnResult(edit, pick, picker);
		type(root, R.id.score, "250");
		click(root, R.id.right_tag);
		waitUntil("saved", edit::isFinishing);
		ExchangeGoods g = Db.byId(server.db().exchangeGoods, 31L);
		assertEquals(Long.valueOf(12), g.shop.id);
		assertEquals(Double.valueOf(250), g.score);
	}

	@Test
	public void memberLevelsAreAddedEditedAndSetTheMembersLevel() throws IOException {
		ActivityController<MainActivity> c = business();
		MainActivity main = c.get();
		openMenu(main, "积分管理", "积分规则");
		ListView levels = main.findViewById(R.id.levelList);
		click(main.getWindow().getDecorView(), R.id.add_level);
		IntegralRuleLevelAddActivity add = startedFrom(c, IntegralRuleLevelAddActivity.class);
		View root = add.getWindow().getDecorView();
		type(root, R.id.integral_name, "银卡会员");
		type(root, R.id.integral_maxnum, "200");
		type(root, R.id.integral_remark, "累计200分");
		click(root, R.id.right_tag);
		waitUntil("saved", add::isFinishing);
		// Saving the level reclassifies member 14 at once, before any counter activity.
		assertEquals("银卡会员", server.db().member(14L).level);

		c.restart().resume();
		waitUntil("level listed", () -> levels.getAdapter().getCount() == 1);
		// The level list shows its threshold as "积分≥" followed by the entered minimum.
		assertEquals("积分≥200", text(levels.getAdapter().getView(0, null, levels), R.id.value));
		levels.performItemClick(null, 0, 0);
		IntegralRuleLevelAddActivity edit = startedFrom(c, IntegralRuleLevelAddActivity.class);
		root = edit.getWindow().getDecorView();
		assertEquals("200", ((TextView) root.findViewById(R.id.integral_maxnum)).getText().toString());
		type(root, R.id.integral_name, "金卡会员");
		type(root, R.id.integral_maxnum, "500");
		click(root, R.id.right_tag);
		waitUntil("saved", edit::isFinishing);
		// The edit must update the existing level in place, so there is still exactly one level.
		assertEquals(1, server.db().scoreLevels.size());
		// Raising the minimum to 500 takes member 14 out of the level, per this assertion.
		assertNull(server.db().member(14L).level);
		c.restart().resume();
		waitUntil("level changed", () -> "积分≥500".equals(text(levels.getAdapter().getView(0, null, levels), R.id.value)));
		assertEquals("金卡会员", text(levels.getAdapter().getView(0, null, levels), R.id.name));

		// A counter consumption of 200 must then put member 14 back into the renamed level, so
		// consumption also re-evaluates levels.
		counter("shop/consume", "shopId=11&memberId=14&amount=200&type=0&tickNo=null");
		assertEquals("金卡会员", server.db().member(14L).level);
	}

	@Test
	public void addedTimeRuleDoublesTheCounterConsumptionPoints() throws IOException {
		ActivityController<MainActivity> c = business();
		MainActivity main = c.get();
		openMenu(main, "积分管理", "积分规则");
		click(main.getWindow().getDecorView(), R.id.add_timerule);
		IntegralTimeRuleAddActivity add = startedFrom(c, IntegralTimeRuleAddActivity.class);
		View root = add.getWindow().getDecorView();
		type(root, R.id.title, "周年庆");
		// Each date field opens a DatePickerDialog that setDate fills and confirms; 0 and 7 days
		// from today give a window that contains now, so the rule is in force for the consumption
		// below.
		click(root, R.id.begintime);
		setDate(0);
		click(root, R.id.endtime);
		setDate(7);
		click(root, R.id.rule);
		Intent choose = waitForStarted(add);
		ChoiceActivity choice = launch(ChoiceActivity.class, choose);
		ListView options = choice.findViewById(R.id.listViewChoice);
		// Option 1 of ChoiceActivity is the doubling rule, as the label check below confirms.
		options.performItemClick(null, 1, 1);
		returnResult(add, choose, choice);
		assertEquals("积分加倍", ((TextView) root.findViewById(R.id.rule)).getText().toString());
		type(root, R.id.score, "2");
		click(root, R.id.right_tag);
		waitUntil("saved", add::isFinishing);

		ScoreRule rule = server.db().scoreRules.get(0);
		assertEquals(Integer.valueOf(ScoreRule.TYPE_TIME_DOUBLE), rule.type);
		assertEquals(Integer.valueOf(ScoreRule.STATUS_VALID), rule.status);
		// Only the picked date is stored; its time part is set to midnight.
		assertEquals(day(0) + " 00:00:00", rule.startTimeStr);
		assertEquals(day(7) + " 00:00:00", rule.endTimeStr);
		c.restart().resume();
		ListView rules = main.findViewById(R.id.ruleList);
		waitUntil("rule listed", () -> rules.getAdapter().getCount() == 1);
		// A doubling rule with score 2 is listed as "x2.0".
		assertEquals("x2.0", text(rules.getAdapter().getView(0, null, rules), R.id.num));

		// With the rule valid and in range, a consumption of 100 is expected to give 350 points
		// and a total of 500, against 250 for the same request when no rule applies.
		counter("shop/consume", "shopId=11&memberId=14&amount=100&type=0&tickNo=null");
		Member m = server.db().member(14L);
		assertEquals(Double.valueOf(350), m.score);
		assertEquals(Double.valueOf(500), m.totalScore);
	}

	@Test
	public void timeRuleIsChangedFieldByFieldAndItsScoreAdded() throws IOException {
		Db db = server.db();
		// The seeded rule starts disabled, doubling and dated in 2020, so every field asserted
		// later has to change.
		ScoreRule seeded = new ScoreRule();
		seeded.companyId = 10L;
		seeded.title = "旧规则";
		seeded.startTimeStr = "2020-01-01 00:00:00";
		seeded.endTimeStr = "2020-01-31 00:00:00";
		seeded.score = 3.0;
		seeded.type = ScoreRule.TYPE_TIME_DOUBLE;
		seeded.status = ScoreRule.STATUS_INVALID;
		db.add(db.scoreRules, seeded);
		ActivityController<MainActivity> c = business();
		MainActivity main = c.get();
		openMenu(main, "积分管理", "积分规则");
		ListView rules = main.findViewById(R.id.ruleList);
		waitUntil("rule listed", () -> rules.getAdapter().getCount() == 1);
		rules.performItemClick(null, 0, 0);
		IntegralTimeRuleUpdateActivity upd = startedFrom(c, IntegralTimeRuleUpdateActivity.class);
		ListView fields = upd.findViewById(R.id.listView);

		// Update rows map to fields: 0 title, 1 start date, 2 end date, 3 score, 4 rule type, 5
		// status; text fields go through EditorActivity, dates through the date picker and the two
		// choices through ChoiceActivity.
		fields.performItemClick(null, 0, 0);
		Intent editIntent = waitForStarted(upd);
		EditorActivity editor = launch(EditorActivity.class, editIntent);
		type(editor.getWindow().getDecorView(), R.id.editor_value, "新春积分");
		click(editor.getWindow().getDecorView(), R.id.right_tag);
		returnResult(upd, editIntent, editor);
		fields.performItemClick(null, 3, 3);
		editIntent = waitForStarted(upd);
		editor = launch(EditorActivity.class, editIntent);
		type(editor.getWindow().getDecorView(), R.id.editor_value, "5");
		click(editor.getWindow().getDecorView(), R.id.right_tag);
		returnResult(upd, editIntent, editor);
		fields.performItemClick(null, 1, 1);
		setDate(-1);
		fields.performItemClick(null, 2, 2);
		setDate(1);
		choose(upd, 4, 0); // 积分增加
		choose(upd, 5, 0); // 启用
		settle(); // the changes are saved in the background

		// The assertions read the seeded object itself and there is still one rule, so the changes
		// altered that record instead of adding a new one.
		assertEquals(1, db.scoreRules.size());
		assertEquals("新春积分", seeded.title);
		assertEquals(Double.valueOf(5), seeded.score);
		assertEquals(day(-1) + " 00:00:00", seeded.startTimeStr);
		assertEquals(day(1) + " 00:00:00", seeded.endTimeStr);
		assertEquals(Integer.valueOf(ScoreRule.TYPE_TIME_ADD), seeded.type);
		assertEquals(Integer.valueOf(ScoreRule.STATUS_VALID), seeded.status);
		ListView shown = upd.findViewById(R.id.listView);
		assertEquals("积分增加", text(shown.getAdapter().getView(4, null, shown), R.id.value));
		assertEquals("启用", text(shown.getAdapter().getView(5, null, shown), R.id.value));

		// With the rule now enabled, additive, worth 5 and covering today, a consumption of 20 is
		// expected to leave member 14 with 175 points.
		counter("shop/consume", "shopId=11&memberId=14&amount=20&type=0&tickNo=null");
		assertEquals(Double.valueOf(175), db.member(14L).score);
	}

	@Test
	public void pointsActivitiesArePublishedPagedOpenedAndDeleted() {
		Db db = server.db();
		// Ten seeded activities fill exactly one page, so publishing one more needs a second page.
		for (int i = 1; i <= 10; i++) {
			stubserver.Activity a = new stubserver.Activity();
			a.companyId = 10L;
			a.title = "旧活动" + i;
			a.content = "内容" + i;
			db.add(db.activities, a);
		}
		ActivityController<MainActivity> c = business();
		MainActivity main = c.get();
		openMenu(main, "积分管理", "积分活动");
		ListView list = main.findViewById(R.id.listView);
		waitUntil("activities", () -> rows(list) == 10);
		click(main.getWindow().getDecorView(), R.id.right_tag);
		IntegralActivityAddActivity add = startedFrom(c, IntegralActivityAddActivity.class);
		View root = add.getWindow().getDecorView();
		assertEquals("发布", ((TextView) root.findViewById(R.id.right_tag)).getText().toString());
		type(root, R.id.editTitle, "双倍积分周");
		type(root, R.id.editContent, "本周消费积分翻倍");
		click(root, R.id.right_tag);
		waitUntil("published", add::isFinishing);
		assertEquals(11, db.activities.size());

		c.restart().resume();
		// The new activity comes first and the oldest seeded one is pushed to row 11, so the list
		// is newest first.
		waitUntil("first page", () -> rows(list) == 10 && "双倍积分周".equals(rowText(list, 1, R.id.title)));
		footer(list).performClick();
		waitUntil("second page", () -> rows(list) == 11);
		assertEquals("旧活动1", rowText(list, 11, R.id.title));

		list.performItemClick(null, 1, 1);
		IntegralActivityAddActivity view = startedFrom(c, IntegralActivityAddActivity.class);
		root = view.getWindow().getDecorView();
		assertEquals("本周消费积分翻倍", ((TextView) root.findViewById(R.id.editContent)).getText().toString());
		// An opened activity is read-only: its content has no key listener and the publish button
		// is hidden.
		assertNull(((TextView) root.findViewById(R.id.editContent)).getKeyListener());
		assertEquals(View.GONE, root.findViewById(R.id.right_tag).getVisibility());
		c.restart().resume();
		waitUntil("reloaded", () -> rows(list) == 10);

		swipeDelete(list, 0);
		settle();
		// Advances the main looper's clock by 300 ms so delayed work posted by the delete runs
		// before the rows are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(9, rows(list));
		// Eleven minus the deleted first row leaves ten, and the removed one must be the newly
		// published activity.
		assertEquals(10, db.activities.size());
		for (stubserver.Activity a : db.activities)
			assertTrue(!"双倍积分周".equals(a.title));
	}

	@Test
	public void rechargeRuleFromTheMenuIsSavedEditedAndCreditsACounterRecharge() throws IOException {
		ActivityController<MainActivity> c = business();
		MainActivity main = c.get();
		openMenu(main, "积分管理", "充值活动");
		ListView list = main.findViewById(R.id.listView);
		click(main.getWindow().getDecorView(), R.id.right_tag);
		RechargeRuleAddActivity add = startedFrom(c, RechargeRuleAddActivity.class);
		View root = add.getWindow().getDecorView();
		type(root, R.id.title, "充100送20");
		click(root, R.id.begintime);
		setDate(0);
		click(root, R.id.endtime);
		setDate(30);
		click(root, R.id.type);
		popupChoose(1); // 现金
		click(root, R.id.status);
		popupChoose(0); // 启用
		click(root, R.id.shopname);
		Intent pick = waitForStarted(add);
		ShopListActivity picker = launch(ShopListActivity.class, pick);
		ListView shops = picker.findViewById(R.id.listView);
		waitUntil("shops", () -> shops.getAdapter() != null && shops.getAdapter().getCount() == 2);
		// Only position 0 is checked, and the saved rule must refer to shop 11.
		shops.setItemChecked(0, true);
		click(picker.getWindow().getDecorView(), R.id.right_tag);
		returnResult(add, pick, picker);
		type(root, R.id.money1, "100");
		type(root, R.id.money2, "120");
		click(root, R.id.right_tag);
		waitUntil("saved", add::isFinishing);
		assertEquals(1, server.db().rechargeRules.size());
		RechargeRule rule = server.db().rechargeRules.get(0);
		assertEquals(Long.valueOf(11), rule.shop.id);
		assertEquals(Integer.valueOf(RechargeRule.TYPE_CASH), rule.type);

		c.restart().resume();
		// Waits for exactly one row, so a rule listed twice after reloading would fail.
		waitUntil("rule listed once", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("现金", text(row, R.id.status));
		// Amounts are shown with a yuan sign and one decimal place.
		assertEquals("¥100.0", text(row, R.id.money1));
		assertEquals("¥120.0", text(row, R.id.money2));

		// Reopening the row edits the same rule: the assertions below read the earlier rule object
		// and expect one rule in total.
		list.performItemClick(null, 0, 0);
		RechargeRuleAddActivity edit = startedFrom(c, RechargeRuleAddActivity.class);
		root = edit.getWindow().getDecorView();
		click(root, R.id.shopname);
		pick = waitForStarted(edit);
		picker = launch(ShopListActivity.class, pick);
		picker.onBackPressed();
		returnResult(edit, pick, picker);
		type(root, R.id.money2, "130");
		click(root, R.id.right_tag);
		waitUntil("saved", edit::isFinishing);
		assertEquals(1, server.db().rechargeRules.size());
		// The second amount field is stored in money, and the log below shows the first one as
		// actualMoney.
		assertEquals(Double.valueOf(130), rule.money);
		assertEquals(Long.valueOf(11), rule.shop.id);
		c.restart().resume();
		waitUntil("edited rule listed once",
				() -> list.getAdapter().getCount() == 1 && "¥130.0".equals(text(list.getAdapter().getView(0, null, list), R.id.money2)));

		// A counter recharge of 100 at shop 11 matches the edited rule, so member 14 is credited
		// its 130 and the log records it next to the 100 paid; with no rule the same request gives
		// a balance of 300.
		counter("shop/recharege", "shopId=11&memberId=14&amount=100&type=0");
		assertEquals(Double.valueOf(330), server.db().member(14L).balance);
		assertEquals(Double.valueOf(130), server.db().rechargeLogs.get(0).money);
		assertEquals(Double.valueOf(100), server.db().rechargeLogs.get(0).actualMoney);
	}

	/** Rules out of their dates, disabled, at another shop, for another payment or another amount don't apply. */
	@Test
	public void rulesThatDoNotMatchLeaveCounterAmountsUnchanged() throws IOException {
		// The first score rule ended in 2020 and the second is disabled though it covers today;
		// the recharge rules are expired, disabled, at shop 12, for Alipay only, and for 50
		// instead of the 100 recharged.
		Db db = server.db();
		String past = "2020-01-01 00:00:00", future = day(30) + " 00:00:00";
		db.add(db.scoreRules, scoreRule(past, "2020-12-31 00:00:00", ScoreRule.STATUS_VALID));
		db.add(db.scoreRules, scoreRule(past, future, ScoreRule.STATUS_INVALID));
		db.add(db.rechargeRules, rechargeRule(past, "2020-12-31 00:00:00", RechargeRule.STATUS_VALID, 11L, RechargeRule.TYPE_ALL, 100.0));
		db.add(db.rechargeRules, rechargeRule(past, future, RechargeRule.STATUS_INVALID, 11L, RechargeRule.TYPE_ALL, 100.0));
		db.add(db.rechargeRules, rechargeRule(past, future, RechargeRule.STATUS_VALID, 12L, RechargeRule.TYPE_ALL, 100.0));
		db.add(db.rechargeRules, rechargeRule(past, future, RechargeRule.STATUS_VALID, 11L, RechargeRule.TYPE_ALIPAY, 100.0));
		db.add(db.rechargeRules, rechargeRule(past, future, RechargeRule.STATUS_VALID, 11L, RechargeRule.TYPE_ALL, 50.0));

		// With no rule applying, the expected 250 points and balance of 300 compare with 350 and
		// 330 for the same requests in the rule tests.
		counter("shop/consume", "shopId=11&memberId=14&amount=100&type=0&tickNo=null");
		counter("shop/recharege", "shopId=11&memberId=14&amount=100&type=0");
		Member m = db.member(14L);
		assertEquals(Double.valueOf(250), m.score);
		assertEquals(Double.valueOf(300), m.balance);
	}

	@Test
	public void goodsListLoadsThatGetNoReplyStopAndKeepItsRows() {
		MainActivity main = business().get();
		// Going offline before the menu opens makes the first load fail, and the spinner must
		// still stop.
		server.offline = true;
		openMenu(main, "兑换管理");
		XListView list = main.findViewById(R.id.listView);
		settle();
		assertFalse(spinning(list));
		footer(list).performClick(); // no page to go on from
		assertFalse(spinning(list));
		server.offline = false;
		click(main.getWindow().getDecorView(), R.id.btn_search);
		// Starts a refresh while the search is still pending; after settling the list must hold
		// the two goods once, not twice.
		list.autoRefresh(); // while the search is still loading
		settle();
		assertEquals(2, rows(list));
		server.offline = true;
		// A refresh with no reply must keep the two rows already shown and stop the spinner.
		list.autoRefresh();
		settle();
		assertFalse(spinning(list));
		// A kept row still opens the goods editor.
		list.performItemClick(null, 1, 1);
		assertEquals(GoodsAddActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
	}

	@Test
	public void pointsActivitiesLoadsAndDeletesThatGetNoReplyKeepTheRows() {
		stubserver.Activity a = new stubserver.Activity();
		a.companyId = 10L;
		a.title = "旧活动";
		server.db().add(server.db().activities, a);
		MainActivity main = business().get();
		server.offline = true;
		openMenu(main, "积分管理", "积分活动");
		XListView list = main.findViewById(R.id.listView);
		settle();
		footer(list).performClick(); // no page to go on from
		assertFalse(spinning(list));
		server.offline = false;
		list.autoRefresh();
		waitUntil("the activity", () -> rows(list) == 1);
		server.offline = true;
		list.autoRefresh();
		settle();
		// While offline the delete gets no reply, so the row stays in the list and in the
		// database.
		swipeDelete(list, 0);
		settle();
		assertEquals(1, rows(list));
		list.performItemClick(null, 1, 1);
		assertEquals(IntegralActivityAddActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
		server.offline = false;
		// Once online, the same swipe removes the activity from the stub database's list entirely.
		swipeDelete(list, 0);
		waitUntil("deleted", () -> rows(list) == 0);
		assertTrue(server.db().activities.isEmpty());
	}

	@Test
	public void typedActivityAndLevelTextsKeepTheirAmpersands() {
		business();
		// business() is called for its login and session; the add screen is then launched directly
		// rather than from the list.
		IntegralActivityAddActivity add = launch(IntegralActivityAddActivity.class);
		View root = add.getWindow().getDecorView();
		// Each typed text contains &, and the stored values must match it character for character.
		type(root, R.id.editTitle, "满100&送20");
		type(root, R.id.editContent, "积分&余额");
		click(root, R.id.right_tag);
		waitUntil("published", add::isFinishing);
		stubserver.Activity a = server.db().activities.get(server.db().activities.size() - 1);
		assertEquals("满100&送20", a.title);
		assertEquals("积分&余额", a.content);

		IntegralRuleLevelAddActivity level = launch(IntegralRuleLevelAddActivity.class);
		root = level.getWindow().getDecorView();
		type(root, R.id.integral_name, "金&银");
		type(root, R.id.integral_maxnum, "200");
		type(root, R.id.integral_remark, "满200&送卡");
		click(root, R.id.right_tag);
		waitUntil("saved", level::isFinishing);
		assertEquals("金&银", server.db().scoreLevels.get(0).title);
		assertEquals("满200&送卡", server.db().scoreLevels.get(0).remark);
	}

	@Test
	public void timeRuleAddKeepsItsRuleWhenTheChoiceIsBackedOut() {
		ActivityController<MainActivity> c = business();
		openMenu(c.get(), "积分管理", "积分规则");
		click(c.get().getWindow().getDecorView(), R.id.add_timerule);
		IntegralTimeRuleAddActivity add = startedFrom(c, IntegralTimeRuleAddActivity.class);
		View root = add.getWindow().getDecorView();
		click(root, R.id.rule);
		// Cancelling the choice with no result intent must leave the default rule label.
		shadowOf(add).receiveResult(waitForStarted(add), Activity.RESULT_CANCELED, null);
		assertEquals("积分增加", text(root, R.id.rule));
	}

	@Test
	public void timeRuleEditorBackedOutAndADatePickedWhileTheServerIsSlow() {
		ScoreRule seeded = scoreRule("2020-01-01 00:00:00", day(30) + " 00:00:00", ScoreRule.STATUS_VALID);
		server.db().add(server.db().scoreRules, seeded);
		ActivityController<MainActivity> c = business();
		openMenu(c.get(), "积分管理", "积分规则");
		ListView rules = c.get().findViewById(R.id.ruleList);
		waitUntil("rule listed", () -> rules.getAdapter().getCount() == 1);
		rules.performItemClick(null, 0, 0);
		IntegralTimeRuleUpdateActivity upd = startedFrom(c, IntegralTimeRuleUpdateActivity.class);
		ListView fields = upd.findViewById(R.id.listView);
		// Backs out of the title editor with RESULT_CANCELED and no data, which must leave the
		// title "规则" unchanged, as checked at the end.
		fields.performItemClick(null, 0, 0);
		shadowOf(upd).receiveResult(waitForStarted(upd), Activity.RESULT_CANCELED, null);
		fields.performItemClick(null, 1, 1);
		long start = System.currentTimeMillis();
		// Holding the server's monitor holds back its reply until the block ends, and the
		// elapsed-time check shows that confirming the date does not wait for that reply.
		synchronized (server) { // the server answers only after this block
			setDate(-1);
			assertTrue("the screen waited for the server", System.currentTimeMillis() - start < 4000);
		}
		// The start date shown in the row changes once the background save has been answered.
		waitUntil("new start date shown", () -> !text(fields.getAdapter().getView(1, null, fields), R.id.value).startsWith("2020"));
		assertEquals(day(-1) + " 00:00:00", seeded.startTimeStr);
		assertEquals("规则", seeded.title);
	}

	// ---- helpers ----

	/** openBusiness, keeping the controller so that the business screen can be stopped and restarted around its children. */
	private static ActivityController<MainActivity> business() {
		// Logs in as the company user and opens the home screen, whose left title button starts
		// the business screen.
		HomeActivity home = launch(HomeActivity.class, login("13800000001", "123456"));
		click(home.getWindow().getDecorView(), R.id.left_tag);
		// setup() takes the screen through create, start and resume; the controller is returned so
		// tests can stop and restart it.
		return Robolectric.buildActivity(MainActivity.class, waitForStarted(home)).setup();
	}

	/** The activity the business screen started, launched while the business screen is stopped. */
	private static <T extends Activity> T startedFrom(ActivityController<MainActivity> c, Class<T> type) {
		Intent intent = waitForStarted(c.get());
		// Fails early when the business screen started some other activity.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Stopping first is like a real switch to the child; tests later call restart().resume()
		// to make the business screen load again.
		c.pause().stop();
		return launch(type, intent);
	}

	/** Hands the finished picker's result back to the screen that started it. */
	private static void returnResult(Activity from, Intent request, Activity picker) {
		// A picker that did not finish has no result to deliver, so this catches a screen that
		// stayed open.
		assertTrue(picker.isFinishing());
		shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Taps row {@code row} of the time rule's fields and picks option {@code option} in ChoiceActivity. */
	private static void choose(Activity from, int row, int option) {
		ListView fields = from.findViewById(R.id.listView);
		fields.performItemClick(null, row, row);
		Intent intent = waitForStarted(from);
		ChoiceActivity choice = launch(ChoiceActivity.class, intent);
		((ListView) choice.findViewById(R.id.listViewChoice)).performItemClick(null, option, option);
		returnResult(from, intent, choice);
	}

	/** Sets the shown date picker to today plus {@code days} and confirms it. */
	private static void setDate(int days) {
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, as is the month that DatePickerDialog.updateDate takes, so
		// the values pass straight through.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		d.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the date-set listener and anything it posts on the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String day(int days) {
		// The L suffix makes the product a long; as an int, days × 86,400,000 overflows past 24
		// days, e.g. day(30) needs 2,592,000,000 ms, which is more than Integer.MAX_VALUE. day(7)
		// gives the yyyy-MM-dd date a week from now in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	private static void popupChoose(int position) {
		// Takes the most recently shown popup, so it must be called right after the click that
		// opened it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = popup.getContentView().findViewById(R.id.listView);
		items.performItemClick(null, position, position);
	}

	/** Posts to a counter endpoint (issue 9) as the clerk of 吾米总店 and checks it succeeded. */
	private static void counter(String path, String body) {
		// Opens a session for user 2 in the stub server and sends the given body to the given
		// path.
		post(server.openSession(server.db().user(2L)), path, body);
	}

	private static ScoreRule scoreRule(String start, String end, int status) {
		// Builds an additive rule worth 10 points for company 10; callers choose its dates and
		// status.
		ScoreRule r = new ScoreRule();
		r.companyId = 10L;
		r.title = "规则";
		r.startTimeStr = start;
		r.endTimeStr = end;
		r.score = 10.0;
		r.type = ScoreRule.TYPE_TIME_ADD;
		r.status = status;
		return r;
	}

	private static RechargeRule rechargeRule(String start, String end, int status, long shopId, int type, double actual) {
		RechargeRule r = new RechargeRule();
		r.companyId = 10L;
		r.title = "规则";
		r.startTimeStr = start;
		r.endTimeStr = end;
		r.status = status;
		r.shop = server.db().shop(shopId);
		r.type = type;
		r.actualMoney = actual;
		// money is set 50 above actualMoney, e.g. paying 100 gives a rule that credits 150.
		r.money = actual + 50;
		return r;
	}
}
