package me.obroria.wumiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

	/** The text of the TextView with the id under root. */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The page shown on the business screen: the fragment in R.id.fragment_content, once the main looper is idle. */
	protected static Fragment content(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment f = main.getFragmentManager().findFragmentById(R.id.fragment_content);
		assertNotNull(f);
		return f;
	}

	/** The number of the app's rows in a list, without the XListView's header and footer (0 before it has an adapter). */
	protected static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row view at the adapter position (position 0 is the header), measured and laid out as the list would draw it. */
	protected static View row(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getAdapter().getView(position, null, list);
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		return row;
	}

	/** The text of the TextView with the id in the row at the adapter position. */
	protected static String rowText(ListView list, int position, int id) {
		return text(row(list, position), id);
	}

	/** Swipes row index (0-based, without the header) open and taps its first menu button (删除), as the swipe menu does. */
	protected static void swipeDelete(ListView list, int index) {
		ViewGroup row = (ViewGroup) row(list, index + list.getHeaderViewsCount());
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
	}

	/** The XListView's footer: tapping it loads the next page. */
	protected static TextView footer(ListView list) {
		ListAdapter a = list.getAdapter();
		return (TextView) a.getView(a.getCount() - 1, null, list);
	}

	/** Whether the XListView still shows its refresh header or its 正在加载... footer (a reply not yet handled). */
	protected static boolean spinning(ListView list) {
		View header = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
		return header.getLayoutParams().height > 0 || "正在加载...".equals(footer(list).getText().toString());
	}

	/** Posts to the server as the app does, with the session (none if null); returns the whole reply. */
	protected static JsonObject reply(String session, String path, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			if (session != null) {
				c.setRequestProperty("Session-Id", session);
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The statusCode of the reply to a post (see reply). */
	protected static int status(String session, String path, String body) {
		return reply(session, path, body).get("statusCode").getAsInt();
	}

	/** Posts as reply does and fails unless the reply is a success (statusCode 1); returns the whole reply. */
	protected static JsonObject post(String session, String path, String body) {
		JsonObject reply = reply(session, path, body);
		assertEquals(path + ": " + reply, 1, reply.get("statusCode").getAsInt());
		return reply;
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

	/** A request is running: a live thread of GetPosUtil's (even one not yet scheduled) or one inside its methods. */
	private static boolean requesting() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t != Thread.currentThread()
				&& (t.getClass().getName().startsWith(GetPosUtil.class.getName())
						|| Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(GetPosUtil.class.getName()))));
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
