/*
 * Robolectric tests that drive the login, home, registration, password, profile and company
 * screens through their views against a StubServer. Each test then checks what the app stored in
 * the UserInfo preferences and what the server's db holds. The helpers login, launch, click, type,
 * text, waitForStarted, waitForToast and waitUntil, along with the shared server, are inherited
 * from AppTestBase. Screens are not chained automatically: a test reads the intent a screen
 * started and launches the next screen from it, and passes editor results back with receiveResult.
 * Several tests clear the preferences between logins so that each account starts fresh.
 */
package me.obroria.wumiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Logging in, the home screen and the account jobs (issues 3 and 4). */
public class AccountTest extends AppTestBase {

	private static SharedPreferences prefs() {
		// The app keeps its session and user data in the "UserInfo" preferences file, opened in
		// private mode. The tests read and clear that file directly.
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
	}

	private static View root(android.app.Activity a) {
		return a.getWindow().getDecorView();
	}

	private static HomeActivity home(String account, String password) {
		// Launches the home screen from the intent the login helper returns for this account.
		return launch(HomeActivity.class, login(account, password));
	}

	/** Logs in, opens the home screen and its right tag: the profile. */
	private static UserInfoActivity profile(String account) {
		HomeActivity home = home(account, "123456");
		click(root(home), R.id.right_tag);
		// The profile is launched from the intent the home screen started, so it receives whatever
		// extras home put into that intent.
		return launch(UserInfoActivity.class, waitForStarted(home));
	}

	/** A login from the login screen that the server refuses: returns the screen, which stays. */
	private static LoginActivity failedLogin(String account, String password, String message) {
		// The toast log is reset first so that waitForToast cannot match a message left over from
		// an earlier step.
		ShadowToast.reset();
		LoginActivity login = launch(LoginActivity.class);
		type(root(login), R.id.account, account);
		type(root(login), R.id.password, password);
		click(root(login), R.id.land);
		waitForToast(message);
		// Staying on the login screen means it neither finishes nor starts any activity.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).peekNextStartedActivity());
		return login;
	}

	private static void waitForCode(String mobile) {
		// The stub server records the last code sent to each mobile. The test polls for it rather
		// than reading an SMS, and then types it in.
		waitUntil("a code to " + mobile, () -> server.lastCode(mobile) != null);
	}

	private static void assertStarts(android.app.Activity from, Class<?> type) {
		// Compares the component class name of the next intent the screen started with the
		// expected class.
		assertEquals(type.getName(), waitForStarted(from).getComponent().getClassName());
	}

	@Test
	public void eachRoleLogsInAndItsRoleIsStored() throws InterruptedException {
		// The company owner account: login lands on home and stores the session, user and company
		// fields, with the company flag set and the shop and member flags false. Each getBoolean
		// default is the opposite of the expected value, so a missing key fails the check.
		assertEquals(HomeActivity.class.getName(), login("13800000001", "123456").getComponent().getClassName());
		SharedPreferences p = prefs();
		assertNotNull(p.getString("sessionId", null));
		assertEquals(1, p.getLong("user_id", 0));
		assertEquals("张老板", p.getString("user_nickName", null));
		assertEquals("13800000001", p.getString("user_mobile", null));
		assertEquals(1, p.getInt("user_sex", -1));
		assertTrue(p.getBoolean("IsCompanyUser", false));
		assertEquals(10, p.getLong("company_id", 0));
		assertEquals("吾米商贸", p.getString("company_name", null));
		assertEquals("0571-88880001", p.getString("company_telPhone", null));
		assertEquals(2, p.getInt("company_type", 0));
		assertFalse(p.getBoolean("IsShopUser", true));
		assertFalse(p.getBoolean("IsMemberUser", true));

		// A clerk whose company is not known yet: the login screen closes at once (and is destroyed,
		// as the platform does after finish, closing its windows) while shop/find/company is still on its way.
		p.edit().clear().commit();
		// setup runs create, start and resume, leaving a controller the test can later pause, stop
		// and destroy by hand.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		type(root(login), R.id.account, "13800000002");
		type(root(login), R.id.password, "123456");
		click(root(login), R.id.land);
		// Task by task up to the login reply's callback; from it on, the server holds shop/find/company
		// until the login screen is destroyed.
		long end = System.currentTimeMillis() + 15000;
		// Runs main-looper tasks one at a time so the test can act right after the task that
		// starts home. While the looper is idle, the test sleeps briefly to let replies arrive,
		// and the 15-second deadline bounds the whole wait.
		while (shadowOf(login).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
				continue;
			}
			// Each task runs while holding the server object's monitor, so any server code that
			// synchronizes on that object waits until the task, and any destroy that follows it,
			// has finished.
			synchronized (server) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				if (shadowOf(login).peekNextStartedActivity() != null) {
					assertTrue(login.isFinishing());
					controller.pause().stop().destroy();
					WindowManagerGlobal.getInstance().closeAll(login.getActivityToken(), "LoginActivity", "Activity");
				}
			}
		}
		// The clerk still reaches home, and the company fields arrive in preferences afterwards
		// even though the screen that requested them is gone. The checks expect the company flag
		// false, the shop flag true, and one shop stored under the index-0 keys.
		assertStarts(login, HomeActivity.class);
		waitUntil("the company of the clerk's shop", () -> "吾米商贸".equals(prefs().getString("company_name", null)));
		assertFalse(p.getBoolean("IsCompanyUser", true));
		assertTrue(p.getBoolean("IsShopUser", false));
		assertEquals(10, p.getLong("company_id", 0));
		assertEquals(1, p.getInt("shop_count", 0));
		assertEquals(11, p.getLong("shop_id0", 0));
		assertEquals("吾米总店", p.getString("shop_name0", null));
		assertEquals(2, p.getInt("company_type", 0));

		// The member account: only the member flag is set, together with the member id and both
		// score values stored as floats.
		p.edit().clear().commit();
		assertEquals(HomeActivity.class.getName(), login("13800000003", "123456").getComponent().getClassName());
		assertEquals("王会员", p.getString("user_nickName", null));
		assertFalse(p.getBoolean("IsCompanyUser", true));
		assertFalse(p.getBoolean("IsShopUser", true));
		assertTrue(p.getBoolean("IsMemberUser", false));
		assertEquals(14, p.getLong("member_id", 0));
		assertEquals(150f, p.getFloat("member_score", 0), 0.001);
		assertEquals(300f, p.getFloat("member_totalscore", 0), 0.001);
	}

	@Test
	public void wrongPasswordAndNoServerStayOnTheLoginScreen() {
		// The refusal arrives as a toast, and no session is stored.
		LoginActivity login = failedLogin("13800000001", "654321", "用户名或密码错误");
		assertNull(prefs().getString("sessionId", null));

		// No server at the app's address: stop the shared one, then start it again on the same port.
		int port = server.port();
		server.stop();
		try {
			ShadowToast.reset();
			click(root(login), R.id.land);
			waitForToast("请检查网络状态是否连接");
			assertFalse(login.isFinishing());
		} finally {
			// Restarting the server on the saved port inside finally keeps the shared server
			// usable by later tests, even when an assertion above fails.
			server = StubServer.start(port);
		}
	}

	@Test
	public void homeShowsTheUserAndOpensTheirScreens() {
		HomeActivity home = home("13800000001", "123456");
		View root = root(home);
		assertEquals("张老板", text(root, R.id.user_name));
		// The avatar follows the sex field: 1 gives the boy image, and after the member's stored
		// sex is changed to 0, the girl image.
		assertEquals(R.mipmap.boy, shadowOf(((ImageView) root.findViewById(R.id.user_image)).getDrawable()).getCreatedFromResId());
		// For the company owner, the left tag opens the business screen, and the right tag and the
		// two images open the profile, member and store screens.
		click(root, R.id.left_tag);
		assertStarts(home, MainActivity.class);
		click(root, R.id.right_tag);
		assertStarts(home, UserInfoActivity.class);
		click(root, R.id.image_member);
		assertStarts(home, me.obroria.wumiapp.Member.MemberHomeActivity.class);
		click(root, R.id.image_shop);
		assertStarts(home, me.obroria.wumiapp.Store.StoreActivity.class);

		// a clerk opens the business screen too
		prefs().edit().clear().commit();
		home = home("13800000002", "123456");
		click(root(home), R.id.left_tag);
		assertStarts(home, MainActivity.class);

		// anyone else (a member, a girl here) is offered to open a shop
		prefs().edit().clear().commit();
		// The stub db is changed before logging in, so the login reply carries sex 0.
		server.db().user(3L).sex = 0;
		home = home("13800000003", "123456");
		assertEquals("王会员", text(root(home), R.id.user_name));
		assertEquals(R.mipmap.girl, shadowOf(((ImageView) root(home).findViewById(R.id.user_image)).getDrawable()).getCreatedFromResId());
		click(root(home), R.id.left_tag);
		// Instead of starting an activity, the left tag shows a dialog whose positive button
		// offers to open a shop.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("我要开店", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertNull(shadowOf(home).peekNextStartedActivity());
	}

	private static String rowValue(android.app.Activity a, int row) {
		// Reads the value text inside one profile row, found by the row's id.
		return text(root(a).findViewById(row), R.id.value);
	}

	/** Taps a profile row, changes the value in the editor it opens and hands the editor's result back. */
	private static void edit(UserInfoActivity info, int row, String value) {
		click(root(info), row);
		Intent intent = waitForStarted(info);
		EditorActivity editor = launch(EditorActivity.class, intent);
		type(root(editor), R.id.editor_value, value);
		click(root(editor), R.id.right_tag);
		assertTrue(editor.isFinishing());
		// The editor and the profile are launched separately, so the editor's result code and data
		// are passed back by hand.
		shadowOf(info).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// The row may update only after the request completes, so the check polls rather than
		// asserting at once.
		waitUntil("the row to show " + value, () -> value.equals(rowValue(info, row)));
	}

	private static void changePassword(PassWordActivity screen, String old, String password) {
		// Fills in the old password, then the same new value for both the new and the repeated
		// field, and submits. The toast log is reset so the caller's waitForToast sees only this
		// attempt's message.
		ShadowToast.reset();
		type(root(screen), R.id.oldpassword, old);
		type(root(screen), R.id.newpassword, password);
		type(root(screen), R.id.repassword, password);
		click(root(screen), R.id.right_tag);
	}

	@Test
	public void registerAnAccountThatThenLogsIn() {
		LoginActivity login = launch(LoginActivity.class);
		click(root(login), R.id.newaccount);
		RegisterActivity register = launch(RegisterActivity.class, waitForStarted(login));
		View r = root(register);
		// Requests a code and then reads it from the stub server, as the phone would receive it.
		type(r, R.id.reg_phone, "13900000009");
		click(r, R.id.reg_getcode);
		waitForCode("13900000009");
		String code = server.lastCode("13900000009");
		type(r, R.id.reg_password, "abc123");
		// The first attempt has mismatched passwords and the second a wrong code; neither may
		// create the user.
		type(r, R.id.reg_repassword, "abc124");
		type(r, R.id.reg_code, code);
		click(r, R.id.reg_registered);
		waitForToast("两次输入的密码不一致");
		type(r, R.id.reg_repassword, "abc123");
		// Types 111111 when the real code is 000000, and 000000 otherwise, so the typed code is
		// always wrong.
		type(r, R.id.reg_code, code.equals("000000") ? "111111" : "000000");
		click(r, R.id.reg_registered);
		waitForToast("验证码错误");
		assertFalse(register.isFinishing());
		assertNull(server.db().userByName("13900000009"));

		type(r, R.id.reg_code, code);
		click(r, R.id.reg_registered);
		waitUntil("the register screen to close", register::isFinishing);
		assertEquals("13900000009", server.db().userByName("13900000009").mobile);
		// The new account logs in with its new password and is stored with its mobile as user_name
		// and without a company.
		assertEquals(HomeActivity.class.getName(), login("13900000009", "abc123").getComponent().getClassName());
		assertEquals("13900000009", prefs().getString("user_name", null));
		assertFalse(prefs().getBoolean("IsCompanyUser", true));
	}

	@Test
	public void resetAForgottenPassword() {
		LoginActivity login = launch(LoginActivity.class);
		click(root(login), R.id.forgetpwd);
		ForgetPassWordActivity forget = launch(ForgetPassWordActivity.class, waitForStarted(login));
		View r = root(forget);
		type(r, R.id.reg_phone, "13800000004");
		click(r, R.id.reg_getcode);
		waitForCode("13800000004");
		type(r, R.id.reg_password, "654321");
		type(r, R.id.reg_repassword, "654321");
		type(r, R.id.reg_code, server.lastCode("13800000004"));
		click(r, R.id.reg_registered);
		waitUntil("the reset screen to close", forget::isFinishing);

		// After the reset, the old password is refused and the new one works.
		failedLogin("13800000004", "123456", "用户名或密码错误");
		assertEquals(HomeActivity.class.getName(), login("13800000004", "654321").getComponent().getClassName());
	}

	@Test
	public void editTheProfileAndTheCompany() {
		UserInfoActivity info = profile("13800000001");
		View r = root(info);
		// the editable company address row has its arrow, the read-only creation time row not
		assertEquals(View.VISIBLE, r.findViewById(R.id.item12).findViewById(R.id.image).getVisibility());
		assertEquals(View.INVISIBLE, r.findViewById(R.id.item13).findViewById(R.id.image).getVisibility());

		// The sex row opens a popup list. Clicking position 1 picks the second entry, which the
		// row then shows as female and which is stored as 0 both locally and on the server.
		click(r, R.id.item2);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((ListView) popup.getContentView().findViewById(R.id.listView)).performItemClick(null, 1, 1);
		waitUntil("the sex row", () -> "女".equals(rowValue(info, R.id.item2)));
		assertEquals(0, prefs().getInt("user_sex", -1));
		assertEquals(Integer.valueOf(0), server.db().user(1L).sex);

		// Nickname and company address are changed through the editor screen, and each change must
		// reach both the preferences and the stub db.
		edit(info, R.id.item3, "张总");
		assertEquals("张总", prefs().getString("user_nickName", null));
		assertEquals("张总", server.db().user(1L).nickName);

		edit(info, R.id.item12, "杭州市滨江区网商路9号");
		assertEquals("杭州市滨江区网商路9号", prefs().getString("company_address", null));
		assertEquals("杭州市滨江区网商路9号", server.db().company(10L).address);

		prefs().edit().clear().commit();
		// Logging in again after clearing the preferences shows the values came back from the
		// server, not from the local store.
		login("13800000001", "123456");
		assertEquals(0, prefs().getInt("user_sex", -1));
		assertEquals("张总", prefs().getString("user_nickName", null));
		assertEquals("杭州市滨江区网商路9号", prefs().getString("company_address", null));
	}

	@Test
	public void changeTheMobile() {
		UserInfoActivity info = profile("13800000004");
		click(root(info), R.id.item4);
		Intent intent = waitForStarted(info);
		MobileActivity mobile = launch(MobileActivity.class, intent);
		View r = root(mobile);
		assertEquals("13800000004", text(r, R.id.mobile_old));
		type(r, R.id.mobile_new, "13911112222");
		// The code is sent to the new number, not to the old one.
		click(r, R.id.btn_code);
		waitForCode("13911112222");
		type(r, R.id.edit_code, server.lastCode("13911112222"));
		click(r, R.id.right_tag);
		waitForToast("更改成功");
		assertTrue(mobile.isFinishing());
		shadowOf(info).receiveResult(intent, shadowOf(mobile).getResultCode(), shadowOf(mobile).getResultIntent());
		// The row must show the new number as soon as the result is delivered, with no waiting.
		assertEquals("13911112222", rowValue(info, R.id.item4));
		assertEquals("13911112222", prefs().getString("user_mobile", null));
		assertEquals("13911112222", server.db().user(4L).mobile);

		prefs().edit().clear().commit();
		// Logging in with the new number as the account shows that the server matched it.
		assertEquals(HomeActivity.class.getName(), login("13911112222", "123456").getComponent().getClassName());
		assertEquals("13911112222", prefs().getString("user_mobile", null));
	}

	@Test
	public void changeThePaymentAndTheLoginPassword() {
		UserInfoActivity info = profile("13800000003");
		// item14 edits the payment password. A wrong old password keeps the screen open, and a
		// correct one saves only payPassword, leaving the login password unchanged.
		click(root(info), R.id.item14);
		PassWordActivity pay = launch(PassWordActivity.class, waitForStarted(info));
		changePassword(pay, "000000", "888888");
		waitForToast("原密码错误");
		assertFalse(pay.isFinishing());
		changePassword(pay, "123456", "888888");
		waitForToast("修改成功");
		assertTrue(pay.isFinishing());
		assertEquals("888888", server.db().user(3L).payPassword);
		assertEquals("123456", server.db().user(3L).password);

		// item15 edits the login password. Success sends the user to the login screen and drops
		// the session, and from then on only the new password logs in.
		click(root(info), R.id.item15);
		PassWordActivity password = launch(PassWordActivity.class, waitForStarted(info));
		changePassword(password, "000000", "654321");
		waitForToast("原密码错误");
		changePassword(password, "123456", "654321");
		waitForToast("修改成功");
		assertStarts(password, LoginActivity.class);
		assertTrue(password.isFinishing());
		assertNull(prefs().getString("sessionId", null));

		failedLogin("13800000003", "123456", "用户名或密码错误");
		assertEquals(HomeActivity.class.getName(), login("13800000003", "654321").getComponent().getClassName());
	}

	@Test
	public void logOutClearsTheLogin() {
		// Home is built with a controller so the test can deliver to it the intent that the
		// profile sends back.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, login("13800000001", "123456")).setup();
		click(root(home.get()), R.id.right_tag);
		UserInfoActivity info = launch(UserInfoActivity.class, waitForStarted(home.get()));
		click(root(info), R.id.item16);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the dialog button posted before the checks below.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs().getAll().isEmpty());
		assertTrue(info.isFinishing());
		Intent back = waitForStarted(info);
		assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
		// newIntent hands home the intent the profile started, and home must finish in response. A
		// freshly launched login screen then stays put and starts nothing, since no session
		// remains.
		home.newIntent(back);
		assertTrue(home.get().isFinishing());

		LoginActivity next = launch(LoginActivity.class);
		assertFalse(next.isFinishing());
		assertNull(shadowOf(next).peekNextStartedActivity());
	}

	@Test
	public void createACompanyAndOpenItsBusinessScreen() {
		HomeActivity home = home("13800000004", "123456");
		click(root(home), R.id.left_tag);
		// The account with no company accepts the open-shop dialog and fills in the company form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		me.obroria.wumiapp.Company.CreateActivity create = launch(me.obroria.wumiapp.Company.CreateActivity.class, waitForStarted(home));
		View r = root(create);
		type(r, R.id.name, "赵氏小铺");
		type(r, R.id.contacts, "赵用户");
		type(r, R.id.telPhone, "0571-88880004");
		type(r, R.id.email, "zhao@wumi.example");
		type(r, R.id.address, "杭州市拱墅区湖墅南路4号");
		click(r, R.id.right_tag);
		waitUntil("the create screen to close", create::isFinishing);
		// The new company is found through the user in the stub db, and its id must match
		// company_id in the preferences.
		stubserver.Company company = server.db().companyOf(server.db().user(4L));
		assertEquals("赵氏小铺", company.name);
		assertEquals("0571-88880004", company.telPhone);
		assertEquals((long) company.id, prefs().getLong("company_id", 0));
		assertTrue(prefs().getBoolean("IsCompanyUser", false));

		// With a company now stored, the left tag opens the business screen. Its title shows the
		// company name and its menu includes the shop-management group.
		click(root(home), R.id.left_tag);
		MainActivity main = launch(MainActivity.class, waitForStarted(home));
		assertEquals("赵氏小铺", text(root(main).findViewById(R.id.fragment_content), R.id.center_tag));
		ExpandableListAdapter menu = menuList(root(main)).getExpandableListAdapter();
		boolean shops = false;
		// Scans every group title, because this test does not fix the group's position in the
		// menu.
		for (int g = 0; g < menu.getGroupCount(); g++)
			shops |= menu.getGroup(g).toString().equals("分店管理");
		assertTrue("a company user's menu", shops);
	}

	@Test
	public void passwordsWithFormCharactersRegisterResetAndLogIn() {
		// These passwords mix &, =, + and %, which have meaning in URL-encoded form data, and the
		// server must store them exactly as typed.
		String pw = "a&b=c+d%2", pw2 = "x&y=z+1%";
		LoginActivity login = launch(LoginActivity.class);
		click(root(login), R.id.newaccount);
		RegisterActivity register = launch(RegisterActivity.class, waitForStarted(login));
		View r = root(register);
		type(r, R.id.reg_phone, "13900000009");
		click(r, R.id.reg_getcode);
		waitForCode("13900000009");
		type(r, R.id.reg_password, pw);
		type(r, R.id.reg_repassword, pw);
		type(r, R.id.reg_code, server.lastCode("13900000009"));
		click(r, R.id.reg_registered);
		waitUntil("the register screen to close", register::isFinishing);
		assertEquals(pw, server.db().userByName("13900000009").password);

		click(root(login), R.id.forgetpwd);
		ForgetPassWordActivity forget = launch(ForgetPassWordActivity.class, waitForStarted(login));
		r = root(forget);
		type(r, R.id.reg_phone, "13800000004");
		click(r, R.id.reg_getcode);
		waitForCode("13800000004");
		type(r, R.id.reg_password, pw2);
		type(r, R.id.reg_repassword, pw2);
		type(r, R.id.reg_code, server.lastCode("13800000004"));
		click(r, R.id.reg_registered);
		waitUntil("the reset screen to close", forget::isFinishing);
		assertEquals(pw2, server.db().user(4L).password);

		// The stub account's password is set straight to pw, so the login check depends on pw
		// surviving the login request intact.
		server.db().user(4L).password = pw;
		assertEquals(HomeActivity.class.getName(), login("13800000004", pw).getComponent().getClassName());
	}

	@Test
	public void profileValuesAndPasswordsWithFormCharactersAreStoredAsTyped() {
		UserInfoActivity info = profile("13800000003");
		// A nickname containing &, = and a space, and a payment password containing &, =, + and %,
		// must both reach the server unchanged.
		edit(info, R.id.item3, "王&会员=1 号");
		assertEquals("王&会员=1 号", server.db().user(3L).nickName);
		click(root(info), R.id.item14);
		PassWordActivity pay = launch(PassWordActivity.class, waitForStarted(info));
		changePassword(pay, "123456", "8&8=8+8%");
		waitForToast("修改成功");
		assertEquals("8&8=8+8%", server.db().user(3L).payPassword);
	}

	@Test
	public void cancelledEditorAndMobileScreenLeaveTheProfile() {
		UserInfoActivity info = profile("13800000001");
		click(root(info), R.id.item3);
		// getNextStartedActivity takes the intent each row started, and a RESULT_CANCELED with no
		// data is returned for it. Both rows must keep their old values.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
		click(root(info), R.id.item4);
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
		assertEquals("张老板", rowValue(info, R.id.item3));
		assertEquals("13800000001", rowValue(info, R.id.item4));
	}

	@Test
	public void createACompanyWithAmpersandsInItsFields() {
		// home logs the account in; the create screen is then launched directly rather than
		// through home's dialog.
		home("13800000004", "123456");
		me.obroria.wumiapp.Company.CreateActivity create = launch(me.obroria.wumiapp.Company.CreateActivity.class);
		// The &, =, # and space characters in the name and address must arrive intact.
		type(root(create), R.id.name, "赵&钱 小铺");
		type(root(create), R.id.address, "湖墅南路4号#2=3");
		click(root(create), R.id.right_tag);
		waitUntil("the create screen to close", create::isFinishing);
		stubserver.Company company = server.db().companyOf(server.db().user(4L));
		assertEquals("赵&钱 小铺", company.name);
		assertEquals("湖墅南路4号#2=3", company.address);
	}
}
