/*
 * Runs the app by hand under Robolectric and asserts nothing: it prints the server address, builds
 * the login screen, and dumps each screen it shows as indented lines of text and as a PNG. When
 * the account system property is set, it logs in through the login screen with AppTestBase.login
 * and then shows the HomeActivity built from the returned Intent. A missing password property
 * counts as an empty password.
 */
package me.obroria.wumiapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the server replacement, then the launcher screen under Robolectric;
 * with -Daccount and -Dpassword it logs in and shows the next screen. Not one of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
	@Test
	public void start() throws Exception {
		// server is never null here, because AppTestBase's @Before method starts it before this
		// body runs.
		System.out.println("server replacement at " + server.url());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		show(login, "login");
		String account = System.getProperty("account");
		if (account != null) {
			Intent next = login(account, System.getProperty("password", ""));
			show(Robolectric.buildActivity(HomeActivity.class, next).setup().get(), "home");
		}
	}

	/**
	 * Prints the visible texts, then lays the decor view out at a fixed 480x800 and draws it into
	 * a bitmap. Real pixels depend on the class's NATIVE graphics mode.
	 */
	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + activity.getClass().getSimpleName());
		printTexts(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// This is a relative path, so the file lands under the working directory. A second call
		// with the same name overwrites the earlier PNG.
		File dir = new File("target/start");
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first and skips a non-VISIBLE view together with its whole subtree. A
	 * TextView with hint Name and no text prints (Name). A TextView with neither text nor hint
	 * prints nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "";
			if (shown.isEmpty() && text.getHint() != null) {
				shown = "(" + text.getHint() + ")";
			}
			if (!shown.isEmpty()) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
