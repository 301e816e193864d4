// Stand-in for cn.jpush.android.api.JPushInterface (JPush SDK): a push client without network. It
// gives the device a registration id, keeps the tags it is given and answers every call at once
// with success (0).
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static boolean sDebug;
	private static String sRegistrationId;
	private static Set<String> sTags = new HashSet<String>();

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void init(Context context) {
		if (sRegistrationId == null) {
			// Makes a random 16-character id on the device, while the real SDK gets the
			// registration id from its server.
			sRegistrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		}
		log("init, registration id " + sRegistrationId);
	}

	public static String getRegistrationID(Context context) {
		return sRegistrationId;
	}

	public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
		sTags = new HashSet<String>(tags);
		log("tags " + sTags);
		// Answers at once on the caller's thread with code 0, while the real SDK reports the
		// result later, after contacting its server.
		callback.gotResult(0, null, sTags);
	}

	public static void onResume(Context context) {
		log("onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		log("onPause " + context.getClass().getSimpleName());
	}

	private static void log(String msg) {
		if (sDebug) {
			System.out.println("JPush: " + msg);
		}
	}
}
