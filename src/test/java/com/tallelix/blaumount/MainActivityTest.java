/*
 * Drives MainActivity under Robolectric and checks what the user sees and what each tap starts:
 * the six module rows with their icons, the Help and Settings screens, the disclaimer, no-network
 * and password dialogs, and the restart after coming back from the background. Each test first
 * sets the phone's network with TestSupport.network, seeds the app's database where it needs to,
 * and then builds the activity with TestSupport.start. Started screens are read from the
 * activity's shadow with getNextStartedActivity, which yields null when a tap started nothing, so
 * a null result is how a blocked row shows. Only one test creates a Controller, and it keeps it in
 * this field so that stopController can close it.
 */
package com.tallelix.blaumount;

import static com.tallelix.blaumount.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The main screen as the app joins it: rows, title buttons, menu, dialogs and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Null unless the test created one, which is why stopController checks it before closing.
	 */
	private standin.Controller controller;

	@After
	public void stopController() {
		if (controller != null)
			controller.close();
	}

	/**
	 * Returns the row view at position i, laying the list out first so that the view exists.
	 */
	private static View row(MainActivity a, int i) {
		ListView list = a.getListView();
		// Without a measure and layout pass the ListView has no child views and getChildAt returns
		// null; the 480 by 2000 area leaves room for the rows the tests read.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(i);
	}

	/**
	 * Taps row i, passing i as both the position and the id, and returns the intent this started,
	 * or null when the tap started no screen.
	 */
	private static Intent clickRow(MainActivity a, int i) {
		ListView list = a.getListView();
		list.performItemClick(row(a, i), i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void startShowsSixModuleRowsWithIconsAndBothTitleButtons() throws Exception {
		// Offline, so the start checks end in a dialog and only the rows and title bar are
		// asserted.
		network(false, false);
		MainActivity a = start();
		String[] names = { "Climate", "Lights", "Blinds", "Other devices", "Scenes", "Security system" };
		int[] icons = { R.drawable.icn_climatizacion, R.drawable.icn_luces, R.drawable.icn_persianas,
				R.drawable.icn_otros_equipos, R.drawable.icn_escena, R.drawable.icn_seguridad };
		assertEquals(6, a.getListView().getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			View row = row(a, i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.option_name)).getText().toString());
			// The drawable's creating resource id shows which icon each row got; names[i] and
			// icons[i] pair with row i in order.
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.icon_option)).getDrawable())
					.getCreatedFromResId());
		}
		assertTrue(a.findViewById(R.id.title_settings).isShown());
		assertTrue(a.findViewById(R.id.title_info).isShown());
	}

	@Test
	public void rowsOpenTheirModuleScreenWithTheDatabaseRows() throws Exception {
		network(true, true);
		controller = new standin.Controller("127.0.0.246").start(false);
		storeInstallation(12, 34, 131585, 7);
		TestSupport.row("Zone", "identifier", 4, "name", "Kitchen");
		for (int type : new int[] { 201, 201, 199 })
			TestSupport.row("Module", "moduleType", type, "associatedZone", 4);
		TestSupport.row("Scene", "name", "Evening", "sceneType", 0, "identifierGeneralScene", 1);
		MainActivity a = start();

		Intent lights = clickRow(a, 1);
		assertEquals(TabBar.class.getName(), lights.getComponent().getClassName());
		assertEquals(201, lights.getIntExtra("ModuleType", 0));
		TabBar tab = Robolectric.buildActivity(TabBar.class, lights).setup().get();
		// Kitchen is zone 4 and the 2 is its count of type-201 modules, since the type-199 module
		// is left out.
		assertEquals("Kitchen (2)", tab.getListAdapter().getItem(0));

		Intent scenes = clickRow(a, 4);
		assertEquals(SecondaryTabBar.class.getName(), scenes.getComponent().getClassName());
		assertEquals(203, scenes.getIntExtra("ModuleType", 0));
		SecondaryTabBar sec = Robolectric.buildActivity(SecondaryTabBar.class, scenes).setup().get();
		// The Scenes screen lists the stored scene by its name.
		assertEquals("Evening", sec.getListAdapter().getItem(0));
		assertEquals(2111, clickRow(a, 5).getIntExtra("ModuleType", 0));
		// Lets the start checks reach the controller's OPH/ command with no dialog left open
		// before the test ends and the controller is closed.
		await(() -> controller.received.contains("OPH/") && dialog() == null, 15000);
	}


	@Test
	public void newPhoneShowsTheDisclaimerAndBlocksTheRows() throws Exception {
		// Online on mobile data with no installation stored, which is what makes the disclaimer
		// appear.
		network(false, true);
		MainActivity a = start();
		AlertDialog disclaimer = awaitDialog(R.string.disclaimer_title, 5000);
		assertNotNull(disclaimer);
		disclaimer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After the disclaimer is declined a row tap starts nothing and shows a dialog with the
		// resynchronization message instead.
		assertNull(clickRow(a, 0));
		assertTrue(text(dialog()).contains(a.getString(R.string.resynchronization_msg)));
	}

	@Test
	public void noNetworkShowsItsDialogWithRetry() throws Exception {
		// Offline, so the start checks show the network dialog, which offers Retry as its positive
		// button.
		network(false, false);
		MainActivity a = start();
		AlertDialog d = awaitDialog(R.string.network_reachability_title, 2000);
		assertNotNull(d);
		assertEquals(a.getString(R.string.retry), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertNull(clickRow(a, 0));
		assertTrue(text(dialog()).contains(a.getString(R.string.wrong_installation_msg)));
	}

	@Test
	public void menuAndTitleButtonOpenHelp() throws Exception {
		network(false, false);
		MainActivity a = start();
		a.findViewById(R.id.title_info).performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// The menu's info item must open the same Help screen as the title button.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info));
		assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertTrue(shadowOf(h).getContentView() instanceof TextView);
	}

	@Test
	public void settingsOpensDirectlyWithoutAPassword() throws Exception {
		network(false, false);
		storeInstallation(1, 2, 3, 5);
		MainActivity a = start();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		Settings s = Robolectric.buildActivity(Settings.class, settings).setup().get();
		assertEquals(a.getString(R.string.receive_installation), s.getListAdapter().getItem(0));
	}

	@Test
	public void settingsAsksForThePasswordAndAgainWhenItIsWrong() throws Exception {
		network(false, false);
		storeInstallation(1, 2, 3, 5);
		ContentValues v = new ContentValues();
		// Turns on the password prompt for the General row that storeInstallation inserted;
		// storeInstallation itself stores 0 here.
		v.put("requestPasswdInConfiguration", 1);
		app().getDb().update("General", v, null, null);
		MainActivity a = start();
		a.findViewById(R.id.title_settings).performClick();
		AlertDialog ask = awaitDialog(R.string.config_pwd, 2000);
		((EditText) shadowOf(ask).getView()).setText("0000");
		// Submits 0000, which differs from the stored password 1234, so a wrong-password dialog is
		// expected and no screen is started.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog again = awaitDialog(R.string.wrong_pwd, 2000);
		assertNotNull(again);
		assertNull(shadowOf(a).getNextStartedActivity());
		((EditText) shadowOf(again).getView()).setText("1234");
		// 1234 matches the stored password, so this second try opens Settings.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition never holds, so this only runs the main looper for 100 ms and lets the
		// work the click posted finish.
		await(() -> false, 100);
		assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void comingBackFromTheBackgroundRestartsMainActivity() throws Exception {
		network(false, false);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity s = shadowOf(c.get());
		// Empties the queue of started intents left by setup, so the next one read is the restart.
		while (s.getNextStartedActivity() != null) { }
		c.pause().stop();
		c.restart().start().resume();
		Intent restart = s.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// The restart must clear the task, not stack a second MainActivity on the first.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertFalse(MyLifecycleHandler.isApplicationInBackground());
	}
}
