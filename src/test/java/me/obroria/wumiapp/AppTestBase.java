package me.obroria.wumiapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.obroria.wumiapp.Custom.GetPosUtil;
import stubserver.StubServer;

/**
 * Base of the app's tests: the backend replacement runs once per test JVM, the app points at it,
 * and each test starts from the seed data with no stored login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static StubServer server;

	@Before
	public void resetServer() {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("wumiapp.url", server.url());
		}
		server.reset();
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().clear().commit();
	}

	/** Idles the main looper until the condition holds (replies come from a worker thread). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** Waits until the activity starts another one and returns that Intent. */
	protected static Intent waitForStarted(Activity activity) {
		waitUntil("an activity start", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	protected static void click(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	/** Logs in through the login screen, as a person does; returns the started HomeActivity's Intent. */
	protected static Intent login(String account, String password) {
		LoginActivity login = launch(LoginActivity.class);
		View root = login.getWindow().getDecorView();
		type(root, R.id.account, account);
		type(root, R.id.password, password);
		click(root, R.id.land);
		Intent home = waitForStarted(login);
		settle(); // a clerk's company arrives after the home screen has started
		return home;
	}

	/** Waits until no request of GetPosUtil is running and their replies have been handled. */
	protected static void settle() {
		do {
			waitUntil("replies", () -> !requesting());
			shadowOf(Looper.getMainLooper()).idle();
		} while (requesting()); // a reply's handling may send the next request
	}

	private static boolean requesting() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t != Thread.currentThread()
				&& Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(GetPosUtil.class.getName())));
	}

	/** Logs in, opens the home screen and its left tag: the business screen (MainActivity). */
	protected static MainActivity openBusiness(String account) {
		HomeActivity home = launch(HomeActivity.class, login(account, "123456"));
		click(home.getWindow().getDecorView(), R.id.left_tag);
		return launch(MainActivity.class, waitForStarted(home));
	}

	/** Taps a group of the side menu, then (if given) one of its entries. */
	protected static void openMenu(Activity main, String group, String... entry) {
		ExpandableListView list = menuList(main.getWindow().getDecorView());
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		int g = 0;
		while (!adapter.getGroup(g).toString().equals(group)) {
			g++;
			assertTrue("no menu group " + group, g < adapter.getGroupCount());
		}
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
		shadowOf(Looper.getMainLooper()).idle();
		if (entry.length > 0) {
			int c = 0;
			while (!adapter.getChild(g, c).toString().trim().equals(entry[0])) {
				c++;
				assertTrue("no menu entry " + entry[0], c < adapter.getChildrenCount(g));
			}
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The side menu's list: the ExpandableListView that has an adapter. */
	protected static ExpandableListView menuList(View view) {
		if (view instanceof ExpandableListView && ((ExpandableListView) view).getExpandableListAdapter() != null) {
			return (ExpandableListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ExpandableListView found = menuList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
