package com.tallelix.blaumount;

import static com.tallelix.blaumount.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.tallelix.blaumount.utils.Prefs;

import java.time.LocalDateTime;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Controller;

/** The jobs on the installation's Wi-Fi, through MainActivity against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {

	/**
	 * Stays null in controllerThatNeverAnswersEndsInTheUnableToConnectDialog, so stopController
	 * checks it first.
	 */
	private Controller controller;

	@After
	public void stopController() {
		if (controller != null)
			controller.close();
	}

	/**
	 * pairing true starts the Controller in the mode the first installation finds; false is for a
	 * phone that already has an installation.
	 */
	private Controller controller(boolean pairing) throws Exception {
		controller = new Controller("127.0.0.246");
		return controller.start(pairing);
	}

	/**
	 * Fails at once when the awaited dialog never appeared, instead of a NullPointerException on
	 * getButton.
	 */
	private static void press(AlertDialog d, int which) {
		assertNotNull(d);
		d.getButton(which).performClick();
	}

	/** Waits until the controller has been asked for the cameras' port (the clone's last command) and the progress bar is gone. */
	private boolean awaitSynchronised() {
		return await(() -> controller.received.contains("OPMR4389/") && dialog() == null, 30000);
	}

	@Test
	public void firstInstallationFindsTheAnnouncedControllerAndClonesTheInstallation() throws Exception {
		// With Wi-Fi and no stored installation, start shows the disclaimer and then the
		// first-installation question, both answered with yes.
		network(true, true);
		controller(true);
		MainActivity a = start();
		press(awaitDialog(R.string.disclaimer_title, 5000), DialogInterface.BUTTON_POSITIVE);
		press(awaitDialog(R.string.initial_installation_msg, 5000), DialogInterface.BUTTON_POSITIVE);
		assertNotNull(awaitDialog(R.string.synchronizing, 10000));
		assertTrue(awaitSynchronised());

		assertEquals("12,34,131585,127.0.0.246,6653,7,127.0.0.1,255.255.255.0,0", query(
				"SELECT instalationIdA, instalationIdB, instalationIdU, mainUrl, mainPort, synchronizationId,"
				+ " mainGateway, mainMask, nodeServerToUse FROM General"));
		assertEquals("131585", Prefs.get(app()).getString("idU", null));
		assertEquals("1,Z1,2,Z2,3,Z3", query("SELECT identifier, name FROM Zone ORDER BY identifier"));
		assertEquals("199,1,199,3,199,3,201,1,201,1,201,2,202,1,202,3",
				query("SELECT moduleType, associatedZone FROM Module ORDER BY moduleType, associatedZone"));
		assertEquals("1,0,3,1", query("SELECT associatedZone, tipoMotor FROM PSdata ORDER BY associatedZone"));
		assertEquals("1,C1,2,C2", query("SELECT identifier, name FROM ZoneLoad ORDER BY identifier"));
		assertEquals("1,1,2", query("SELECT associatedZone FROM ModuleLoad ORDER BY associatedZone"));
		assertEquals("211,1,1,212,2,2,213,3,1,226,2,1",
				query("SELECT moduleType, associatedZone, state FROM SecurityModule ORDER BY moduleType"));
		// A null identifierGeneralScene is read as 0 so that all three scenes fit one expected
		// string.
		assertEquals("0,1,0,2,211,0", query("SELECT sceneType, identifierGeneralScene FROM Scene ORDER BY sceneType, identifierGeneralScene")
				.replace("null", "0"));
		assertEquals("201,2,1,199,1,21,202,3,50,201,1,0", query("SELECT moduleType, associatedZone, value FROM SceneItem ORDER BY associatedScene, moduleType"));
		assertEquals("200,1,1", query("SELECT moduleType, associatedZone, value FROM SceneItemLoad"));
		// The 32 counts every GlobalProgs row; the others are the fields of the numProg 0 row.
		assertEquals("32,1,730,1", query("SELECT (SELECT COUNT(*) FROM GlobalProgs), day, timeStart, orden FROM GlobalProgs WHERE numProg=0"));
		assertEquals("127.0.0.50,2,8050", query("SELECT ipAddress, associatedZone, port FROM Camera"));
		assertEquals(8081, Prefs.get(app()).getInt("camera_ftp_port", 0));
		assertEquals(39, Prefs.get(app()).getInt("heating_units", 0));

		ListView list = a.getListView();
		// Row 2 is Blinds; its tab lists each zone with a count of one.
		list.performItemClick(null, 2, 2);
		Intent blinds = shadowOf(a).getNextStartedActivity();
		TabBar tab = Robolectric.buildActivity(TabBar.class, blinds).setup().get();
		assertEquals("Z1 (1)", tab.getListAdapter().getItem(0));
		assertEquals("Z3 (1)", tab.getListAdapter().getItem(1));
	}

	/**
	 * A phone that already has installation 131585 stored with the given sync id, on Wi-Fi.
	 */
	private MainActivity startInstalled(int syncId) throws Exception {
		network(true, true);
		storeInstallation(12, 34, 131585, syncId);
		return start();
	}

	/** An offset of three minutes or more, away from the hour's edges, shows the time-wrong dialog. */
	private static long minutesAway(int minutes) {
		// At 10:20 this gives +180 s for 3 minutes and at 10:45 it gives -180 s, so the
		// Controller's shifted clock stays in the same hour.
		return (LocalDateTime.now().getMinute() < 30 ? minutes : -minutes) * 60L;
	}

	@Test
	public void laterStartChecksTheSyncIdAndLeavesAClockWithinTwoMinutesAlone() throws Exception {
		// Two minutes less 10 seconds, so +110 s or -110 s, which is within the allowed range, so
		// no dialog may appear.
		controller(false).clockOffset = minutesAway(2) - 10 * Long.signum(minutesAway(2));
		startInstalled(7);
		assertTrue(await(() -> controller.received.contains("OPH/"), 15000));
		// For 1.5 seconds no dialog other than a progress dialog may appear.
		assertFalse(await(() -> dialog() != null && !(dialog() instanceof android.app.ProgressDialog), 1500));
		// The sync-id check, OPS1/, is the first command sent.
		assertEquals("OPS1/", controller.received.get(0));
	}

	@Test
	public void clockOffByMoreShowsTheTimeWrongDialogAndYesSetsThePhonesTime() throws Exception {
		// Three minutes plus 10 seconds, so +190 s or -190 s, which is beyond the range and brings
		// up the time-wrong dialog.
		controller(false).clockOffset = minutesAway(3) + 10 * Long.signum(minutesAway(3));
		startInstalled(7);
		press(awaitDialog(R.string.timeset_msg, 15000), DialogInterface.BUTTON_POSITIVE);
		// The set-time command has OPH, seven digits, a slash, then three two-digit fields and a
		// slash; the list is copied before streaming because the Controller keeps adding to it.
		assertTrue(await(() -> new ArrayList<String>(controller.received).stream().anyMatch(c -> c.matches("OPH\\d{7}/\\d\\d,\\d\\d,\\d\\d/")), 10000));
		// Setting the time brings the Controller's offset to within two seconds.
		assertTrue(Math.abs(controller.clockOffset) <= 2);
	}

	@Test
	public void changedSyncIdOffersAResyncThatClonesAgain() throws Exception {
		controller(false);
		// Stored sync id 5 differs from the Controller's 7, so start offers a resync, and the
		// clone stores 7 along with three zones.
		startInstalled(5);
		press(awaitDialog(R.string.resynchronization_msg, 15000), DialogInterface.BUTTON_POSITIVE);
		assertTrue(awaitSynchronised());
		assertEquals("7,3", query("SELECT synchronizationId, (SELECT COUNT(*) FROM Zone) FROM General"));
	}

	@Test
	public void resyncAddsNoSecondRowForAZoneAlreadyStored() throws Exception {
		// These installation properties shape the Controller's replies to OPS2 and OPS6 so that
		// the zones and loads received are ones already stored.
		controller(false).installation.setProperty("OPS2", "1,3");
		controller.installation.setProperty("OPS6", "2");
		for (int z = 1; z <= 3; z++) {
			row("Zone", "identifier", z, "name", "Z" + z);
			if (z < 3)
				row("ZoneLoad", "identifier", z, "name", "C" + z);
		}
		// Zones 1 to 3 and loads 1 and 2 exist before the resync; the counts after it must not
		// change.
		startInstalled(5);
		press(awaitDialog(R.string.resynchronization_msg, 15000), DialogInterface.BUTTON_POSITIVE);
		assertTrue(awaitSynchronised());
		assertEquals("1,2,3", query("SELECT identifier FROM Zone ORDER BY identifier"));
		assertEquals("1,2", query("SELECT identifier FROM ZoneLoad ORDER BY identifier"));
	}

	@Test
	public void otherInstallationIsWrongAndRetriedWithoutTheWifiStep() throws Exception {
		controller(false);
		network(true, true);
		// idA 99 does not match the Controller's 12, so the Wi-Fi try fails, a remote try follows
		// and ends in the unable-to-connect dialog.
		storeInstallation(99, 34, 131585, 7);
		MainActivity a = start();
		assertNotNull(awaitDialog(R.string.connecting_remotely, 15000));
		assertNotNull(awaitDialog(R.string.unable_connect_device_title, 30000));
		// Only the first check reached the Controller; the remote try sent it nothing.
		assertEquals("[OPS1/]", controller.received.toString());
		a.getListView().performItemClick(null, 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void statusReplyWithoutTheIdsIsACommandErrorThatBlocksTheRows() throws Exception {
		// The status reply carries two ids instead of three, which gives the command error, and no
		// OPH/ follows.
		controller(false).ids = "12,34";
		MainActivity a = startInstalled(7);
		assertNotNull(awaitDialog(R.string.command_error_msg, 15000));
		assertFalse(controller.received.contains("OPH/"));
		a.getListView().performItemClick(null, 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void otherRemoteAndNodeServerAreRewrittenAndTheControllerReset() throws Exception {
		controller(false);
		for (int i = 0; i < 4; i++) {
			// Cells 3877 to 3880 and 4417 to 4420 are set to 9, so the resync must rewrite them.
			controller.memory.put(3877 + i, "9");
			controller.memory.put(4417 + i, "9");
		}
		startInstalled(5);
		press(awaitDialog(R.string.resynchronization_msg, 15000), DialogInterface.BUTTON_POSITIVE);
		press(awaitDialog(R.string.nt_reset_msg, 30000), DialogInterface.BUTTON_POSITIVE);
		// subMap(3877, 3881) covers the four cells 3877 to 3880, and subMap(4416, 4429) covers the
		// thirteen cells 4416 to 4428.
		assertEquals("203,0,113,10", String.join(",", controller.memory.subMap(3877, 3881).values()));
		assertEquals("0,203,0,113,20,40,3,203,0,113,30,40,3", String.join(",", controller.memory.subMap(4416, 4429).values()));
		assertEquals("1", controller.memory.get(3898));
		// After the reset the Controller's sync id becomes 8 and the same value is stored in
		// General.
		assertEquals(8, controller.syncId);
		assertEquals("8", query("SELECT synchronizationId FROM General"));

		controller.received.clear();
		controller.syncId = 9;
		// A second resync against sync id 9 must not send OPNE/ again, since the cells now hold
		// the expected values.
		start();
		press(awaitDialog(R.string.resynchronization_msg, 15000), DialogInterface.BUTTON_POSITIVE);
		assertTrue(awaitSynchronised());
		assertFalse(controller.received.contains("OPNE/"));
		assertEquals("9", query("SELECT synchronizationId FROM General"));
	}

	@Test
	public void storedVersionBelowTwoShowsTheUpdateDialogWhoseCountdownSynchronises() throws Exception {
		controller(false);
		// A stored lastVersion of 1 brings up the update dialog before any clone command is sent.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("lastVersion", 1).commit();
		startInstalled(7);
		assertNotNull(awaitDialog(R.string.checking_newserver_title, 15000));
		assertFalse(controller.received.contains("OPS2/"));
		// OPS2/ is sent only once the dialog's countdown has run out, which then clones and stores
		// lastVersion 2.
		assertTrue(await(() -> controller.received.contains("OPS2/"), 15000));
		assertTrue(awaitSynchronised());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app()).getInt("lastVersion", 0));
	}

	@Test
	public void controllerThatNeverAnswersEndsInTheUnableToConnectDialog() throws Exception {
		startInstalled(7);
		AlertDialog d = awaitDialog(R.string.unable_connect_device_title, 40000);
		assertNotNull(d);
		assertEquals(app().getString(R.string.retry), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
