package com.tallelix.blaumount;

import static com.tallelix.blaumount.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tallelix.blaumount.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Controller;
import standin.Gateway;
import standin.RemoteServer;

/** The jobs off Wi-Fi, through MainActivity against the remote server, gateway and controller stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {

	/**
	 * The installation id as the server and the gateways key it; it equals the idU that
	 * phoneOffWifi stores.
	 */
	private static final String IDU = "131585";
	private Controller controller;
	private RemoteServer nms;
	/**
	 * Every gateway made by gateway() is collected here so stop can close them all.
	 */
	private final List<Gateway> gateways = new ArrayList<Gateway>();

	@Before
	public void phoneOffWifi() throws Exception {
		network(false, true);
		controller = new Controller("127.0.0.246").start(false);
		storeInstallation(12, 34, 131585, 7);
	}

	@After
	public void stop() throws Exception {
		controller.close();
		if (nms != null)
			nms.close();
		for (Gateway g : gateways)
			g.close();
	}

	private void remoteServer() throws Exception {
		nms = new RemoteServer("127.0.0.10", 6655);
		// Maps the installation to the Controller's address, so the app can learn where to send
		// its checks.
		nms.addresses.put(IDU, "127.0.0.246");
	}

	private Gateway gateway(String address, boolean knowsInstallation) throws Exception {
		Gateway g = new Gateway(address);
		// Without this entry the gateway does not know the installation, the case
		// installationUnknownToTheGatewayIsNotRegistered uses; the address matches the mainUrl and
		// mainPort stored by storeInstallation.
		if (knowsInstallation)
			g.controllers.put(IDU, "127.0.0.246:6653");
		gateways.add(g);
		return g;
	}

	private boolean awaitStartChecks() {
		// The checks count as done once the controller has received OPH/ and no dialog is left
		// showing; 30 seconds leaves time for earlier routes to time out.
		return await(() -> controller.received.contains("OPH/") && dialog() == null, 30000);
	}

	@Test
	public void remoteServerGivesTheAddressAndTheChecksGoOverUdp() throws Exception {
		remoteServer();
		start();
		assertTrue(awaitStartChecks());
		// The controller receives the two check commands, OPS1/ and then OPH/, and nothing else.
		assertEquals("[OPS1/, OPH/]", controller.received.toString());
		assertEquals("REMOTE", app().getConnection().getConnectionType().name());
	}

	@Test
	public void silentRemoteServerSendsTheChecksThroughTheGateway() throws Exception {
		gateway("127.0.0.12", true);
		start();
		assertTrue(awaitStartChecks());
		assertEquals("[OPS1/, OPH/]", controller.received.toString());
		assertEquals("GATEWAY_NODE_JS", app().getConnection().getConnectionType().name());
		assertEquals("0", query("SELECT nodeServerToUse FROM General"));
	}

	@Test
	public void silentGatewayFallsBackToTheAlternateWhichIsStored() throws Exception {
		gateway("127.0.0.11", true);
		start();
		assertTrue(awaitStartChecks());
		assertEquals("1", query("SELECT nodeServerToUse FROM General"));
		assertEquals(1, app().getNodeServerInUse());
	}

	@Test
	public void bothGatewaysSilentEndInTheUnableToConnectDialog() throws Exception {
		// Neither a server nor a gateway exists, so no command ever reaches the controller.
		start();
		assertNotNull(awaitDialog(R.string.unable_connect_device_title, 30000));
		assertTrue(controller.received.isEmpty());
	}

	@Test
	public void installationUnknownToTheGatewayIsNotRegistered() throws Exception {
		gateway("127.0.0.12", false);
		start();
		assertNotNull(awaitDialog(R.string.installation_not_registered_msg, 30000));
		assertTrue(app().areCommunicationsBlocked());
	}

	@Test
	public void raisedAlertsShowADialogEachAndMarkTheSensor() throws Exception {
		remoteServer();
		// Three sensor and value pairs give three dialogs in this order; the first names sensor
		// 211, which sits in zone 4.
		nms.alerts.put(IDU, "S211,4,S225,0,S232,0");
		row("Zone", "identifier", 4, "name", "Hall");
		// The zone row and the type-211 module give the first dialog its text, with the module's
		// name Presence and the zone's name Hall.
		row("SecurityModule", "moduleType", 211, "associatedZone", 4, "state", 1, "name", "Presence");
		Prefs.get(app()).edit().putBoolean("alertRaisedFlag", true).commit();
		start();
		assertTrue(await(() -> controller.received.contains("OPH/") && alertsShown().size() == 3, 30000));
		assertEquals(java.util.Arrays.asList("Alert | Presence alert in zone Hall",
				"Wind sensor | Strong wind: the blinds have been raised.", " | Connection with the installation lost"),
				alertsShown());
		// The alerted module's state goes from 1 to 3, and the flag is cleared once the alerts
		// have been handled.
		assertEquals("3", query("SELECT state FROM SecurityModule"));
		assertFalse(Prefs.get(app()).getBoolean("alertRaisedFlag", true));
	}

	@Test
	public void alertsInAnotherFormShowNothingAndAnAlertWithoutItsZoneIsAServerError() throws Exception {
		remoteServer();
		// An odd number of fields: nothing is shown, but the flag is still cleared.
		nms.alerts.put(IDU, "S211,4,S225");
		Prefs.get(app()).edit().putBoolean("alertRaisedFlag", true).commit();
		// The ActivityController is kept so that pause and resume can run the alert check a second
		// time.
		org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(awaitStartChecks());
		assertFalse(Prefs.get(app()).getBoolean("alertRaisedFlag", true));
		assertTrue(alertsShown().isEmpty());

		// The text hall stands where a zone number stood in the well-formed reply, and this ends
		// in the server error dialog.
		nms.alerts.put(IDU, "S211,hall");
		Prefs.get(app()).edit().putBoolean("alertRaisedFlag", true).commit();
		c.pause().resume();
		assertNotNull(awaitDialog(R.string.server_comm_error_msg, 10000));
	}

	@Test
	public void silentRemoteServerLeavesTheAlertsForLaterAndShowsTheServerError() throws Exception {
		gateway("127.0.0.12", true);
		// With no RemoteServer the alerts cannot be fetched: the flag must stay set for a later
		// start, while the checks still go on through the gateway.
		Prefs.get(app()).edit().putBoolean("alertRaisedFlag", true).commit();
		start();
		assertNotNull(awaitDialog(R.string.server_comm_error_msg, 30000));
		assertTrue(Prefs.get(app()).getBoolean("alertRaisedFlag", false));
		assertTrue(await(() -> controller.received.contains("OPH/"), 30000));
	}
}
