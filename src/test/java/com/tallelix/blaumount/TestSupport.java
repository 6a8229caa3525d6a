package com.tallelix.blaumount;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tallelix.blaumount.utils.Prefs;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

/** The phone's network as a user's phone has it, the main looper in real time, and the dialogs shown. */
public class TestSupport {

	/** wifi: on the installation's Wi-Fi with address 127.0.0.1; else on mobile data, or offline. */
	public static void network(boolean wifi, boolean online) throws Exception {
		// CloningManager leaves some cursors to the collector: no leak report for each.
		Class.forName("dalvik.system.CloseGuard").getMethod("setEnabled", boolean.class).invoke(null, false);
		// Each test's background tasks run in order on a thread of its own, so that a task a previous
		// test left waiting does not hold this one's back.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		NetworkInfo active = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, online, online);
		shadowOf(cm).setActiveNetworkInfo(online ? active : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, wifi, wifi));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(wifi ? "127.0.0.1" : "0.0.0.0"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	public static NexhoApplication app() {
		return (NexhoApplication) RuntimeEnvironment.getApplication();
	}

	/** MainActivity as the launcher starts it. */
	public static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static long lastIdle = System.currentTimeMillis();

	/** Runs the main looper in real time until the condition holds; false when it never did. */
	public static boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastIdle)));
			lastIdle = now;
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The latest dialog that is still showing, or null. */
	public static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing())
				return (AlertDialog) shown.get(i);
		return null;
	}

	/** The title and message of every dialog shown that is not a progress dialog. */
	public static List<String> alertsShown() {
		List<String> texts = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				texts.add(text((AlertDialog) d));
		return texts;
	}

	public static String text(AlertDialog d) {
		if (d == null)
			return "";
		ShadowAlertDialog s = shadowOf(d);
		return s.getTitle() + " | " + s.getMessage();
	}

	/** Waits for a showing dialog whose title or message contains the string resource's text. */
	public static AlertDialog awaitDialog(int stringId, long millis) {
		String want = RuntimeEnvironment.getApplication().getString(stringId);
		AlertDialog[] found = new AlertDialog[1];
		await(() -> {
			AlertDialog d = dialog();
			if (d != null && text(d).contains(want))
				found[0] = d;
			return found[0] != null;
		}, millis);
		return found[0];
	}

	/** An installation as the first installation stores it: General and the preferences' ids. */
	public static void storeInstallation(int idA, int idB, int idU, int syncId) {
		NexhoApplication app = app();
		ContentValues v = new ContentValues();
		v.put("instalationIdA", idA);
		v.put("instalationIdB", idB);
		v.put("instalationIdU", idU);
		v.put("mainUrl", "127.0.0.246");
		v.put("mainPort", 6653);
		v.put("synchronizationId", syncId);
		v.put("instalationPassword", "1234");
		v.put("requestPasswdInConfiguration", 0);
		app.getDb().insert("General", null, v);
		Prefs.get(app).edit().putString("idA", "" + idA)
				.putString("idB", "" + idB).putString("idU", "" + idU).commit();
	}

	/** Inserts a row into the app's table: column names each followed by its value. */
	public static void row(String table, Object... columnsAndValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		app().getDb().insert(table, null, v);
	}

	/** The rows of a query, every column of each, joined by commas. */
	public static String query(String sql) {
		Cursor c = app().getDb().rawQuery(sql, null);
		try {
			StringBuilder out = new StringBuilder();
			while (c.moveToNext())
				for (int i = 0; i < c.getColumnCount(); i++)
					out.append(out.length() > 0 ? "," : "").append(c.getString(i));
			return out.toString();
		} finally {
			c.close();
		}
	}
}
