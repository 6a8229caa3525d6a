package com.tallelix.blaumount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListAdapter;

import com.tallelix.blaumount.utils.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the app as a phone runs it. Robolectric builds MainActivity from the
 * manifest, the main looper runs in real time for run.seconds, and what the screen shows is printed
 * as it changes. run.wifi=false starts it as a phone off Wi-Fi; run.press lists the buttons to press,
 * in order, as the dialogs that carry them appear. run.restart=N opens the app again N seconds in, as
 * a user does, on the installation that the run stored; with run.offwifi=true the phone has left the
 * Wi-Fi by then. The stand-ins run beside it, each left out with its property set to false: the
 * controller (run.controller, pairing, since a run starts as a new phone), the remote server
 * (run.nms), the gateway and the alternate gateway (run.gateway, run.alternate); run.alerts gives the
 * remote server alerts raised for the installation, and the app is told of them when it reopens;
 * run.receive=N opens Settings N seconds in and taps "receive installation from another phone".
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		boolean wifi = Boolean.parseBoolean(System.getProperty("run.wifi", "true"));
		long seconds = Long.getLong("run.seconds", 60);
		LinkedList<String> press = new LinkedList<String>();
		for (String label : System.getProperty("run.press", "").split(","))
			if (!label.trim().isEmpty())
				press.add(label.trim());
		long restart = Long.getLong("run.restart", 0);
		long receive = Long.getLong("run.receive", 0);
		boolean tapReceive = false;
		String alerts = System.getProperty("run.alerts", "");
		TestSupport.network(wifi, true);
		standin.Controller controller = null;
		if (on("run.controller"))
			controller = new standin.Controller("127.0.0.246").start(true);
		String idU = "131585";
		standin.RemoteServer nms = on("run.nms") ? new standin.RemoteServer("127.0.0.10", 6655) : null;
		if (nms != null) {
			nms.addresses.put(idU, "127.0.0.246");
			if (!alerts.isEmpty())
				nms.alerts.put(idU, alerts);
		}
		List<standin.Gateway> gateways = new ArrayList<standin.Gateway>();
		for (String gw : new String[] { "run.gateway", "run.alternate" })
			if (on(gw)) {
				gateways.add(new standin.Gateway(gw.equals("run.gateway") ? "127.0.0.12" : "127.0.0.11"));
				gateways.get(gateways.size() - 1).controllers.put(idU, "127.0.0.246:6653");
			}
		System.out.println("== stand-ins: controller " + (controller != null) + ", remote server " + (nms != null)
				+ ", gateways " + gateways.size());
		System.out.println("== phone " + (wifi ? "on Wi-Fi, address 127.0.0.1" : "off Wi-Fi, on mobile data"));
		Activity screen = TestSupport.start();
		String last = "";
		long start = System.currentTimeMillis();
		long end = start + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			TestSupport.await(() -> false, 200);
			if (restart > 0 && System.currentTimeMillis() > start + restart * 1000) {
				restart = 0;
				if (Boolean.getBoolean("run.offwifi")) {
					TestSupport.network(false, true);
					System.out.println("== the phone leaves the Wi-Fi (mobile data)");
				}
				if (!alerts.isEmpty())
					Prefs.get(screen).edit().putBoolean("alertRaisedFlag", true).commit();
				System.out.println("== the user opens the app again");
				screen = TestSupport.start();
			}
			if (receive > 0 && System.currentTimeMillis() > start + receive * 1000 && screen instanceof MainActivity) {
				receive = 0;
				tapReceive = true;
				System.out.println("== the user opens Settings with the title button and taps its row");
				screen.findViewById(R.id.title_settings).performClick();
			}
			if (tapReceive && screen instanceof Settings) {
				tapReceive = false;
				((Settings) screen).getListView().performItemClick(null, 0, 0);
			}
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null && next.getComponent() != null && !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				screen = Robolectric.buildActivity(type, next).setup().get();
			}
			String now = describe(screen);
			if (!now.equals(last)) {
				System.out.println(now);
				last = now;
			}
			AlertDialog d = TestSupport.dialog();
			if (d != null && !press.isEmpty()) {
				for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
					Button b = d.getButton(which);
					if (b != null && b.isShown() && b.getText().toString().equalsIgnoreCase(press.peek())) {
						System.out.println("== press " + press.poll());
						b.performClick();
						break;
					}
				}
			}
		}
		if (controller != null)
			controller.close();
		if (nms != null)
			nms.close();
		for (standin.Gateway gateway : gateways)
			gateway.close();
	}

	private static boolean on(String stand_in) {
		return Boolean.parseBoolean(System.getProperty(stand_in, "true"));
	}

	private static String describe(Activity screen) {
		StringBuilder out = new StringBuilder("---- " + screen.getClass().getSimpleName());
		if (screen instanceof MainActivity)
			out.append("\ntitle buttons: settings, info");
		if (screen instanceof ListActivity) {
			ListAdapter adapter = ((ListActivity) screen).getListAdapter();
			List<String> rows = new ArrayList<String>();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				rows.add(item instanceof MainActivity.ItemHolder ? ((MainActivity.ItemHolder) item).getItemName() : String.valueOf(item));
			}
			out.append("\nrows: ").append(rows);
		} else {
			out.append("\n").append(shadowOf(screen).getContentView() instanceof android.widget.TextView
					? ((android.widget.TextView) shadowOf(screen).getContentView()).getText() : "");
		}
		AlertDialog d = TestSupport.dialog();
		if (d != null) {
			out.append("\ndialog: ").append(TestSupport.text(d).replace("null | ", ""));
			List<String> buttons = new ArrayList<String>();
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
				Button b = d.getButton(which);
				if (b != null && b.isShown())
					buttons.add(b.getText().toString());
			}
			if (d instanceof android.app.ProgressDialog && !((android.app.ProgressDialog) d).isIndeterminate())
				out.append(" [" + ((android.app.ProgressDialog) d).getProgress() + "/" + ((android.app.ProgressDialog) d).getMax() + "]");
			if (!buttons.isEmpty())
				out.append("\nbuttons: ").append(buttons);
		}
		return out.toString();
	}
}
