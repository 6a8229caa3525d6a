/*
 * Tests how the Settings screen receives an installation sent from another phone over the local
 * network. receive puts the phone on Wi-Fi, opens Settings, taps its first row and waits for the
 * receiving dialog. The tests then send either a whole installation file through OtherPhone or a
 * malformed datagram straight to OtherPhone.PORT, and check the resulting dialog and, for the good
 * file, how the stored rows have been renamed or replaced.
 */
package com.tallelix.blaumount;

import static com.tallelix.blaumount.TestSupport.*;
import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.OtherPhone;

/** Settings receiving an installation from another phone (CloningManager.cloneInfoFromAnotherApp). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static Settings receive() throws Exception {
		network(true, true);
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		// Row 0 is the receive-installation item; a null view is enough for the click listener.
		s.getListView().performItemClick(null, 0, 0);
		assertNotNull(awaitDialog(R.string.receiving_installation, 5000));
		return s;
	}

	@Test
	public void installationFromAnotherPhoneRenamesAndReplacesTheHeatingPrograms() throws Exception {
		for (int z = 1; z <= 3; z++)
			row("Zone", "identifier", z, "name", "Z" + z);
		row("ZoneLoad", "identifier", 1, "name", "C1");
		row("Scene", "name", "General", "sceneType", 0, "identifierGeneralScene", 2);
		row("SecurityModule", "moduleType", 212, "associatedZone", 2, "name", "Flooding", "state", 1);
		// A heating program in zone 2 that the received file must replace: afterwards only zones 1
		// and 3 have programs, with statuses 1 and 0.
		row("Program", "programType", 199, "associatedZone", 2, "status", 1);
		row("ProgramDayDB", "associatedProgram", 1, "dayOfWeek", 3);
		receive();
		OtherPhone.send("127.0.0.1", new String(Files.readAllBytes(Paths.get("stubs/servers/standin/other-phone-installation.xml"))), 200, 5000);
		assertNotNull(awaitDialog(R.string.receive_ok, 15000));

		assertEquals("1,Kitchen,2,Living room, sofa,3,Bedroom", query("SELECT identifier, name FROM Zone ORDER BY identifier"));
		assertEquals("Garden", query("SELECT name FROM ZoneLoad"));
		assertEquals("Away", query("SELECT name FROM Scene"));
		assertEquals("Washing machine", query("SELECT name FROM SecurityModule"));
		assertEquals("1,1,3,0", query("SELECT associatedZone, status FROM Program ORDER BY associatedZone"));
		// The day rows follow their program's zone: zone 1's row has dayOfWeek 0 and its block
		// values, zone 3's row has dayOfWeek 20 and zeros in block 6.
		assertEquals("0,21,700,900,16,2300,700,6,20,800,1000,0,0,0", query(
				"SELECT dayOfWeek, block1Command, block1Init, block1Finish, block6Command, block6Init, block6Finish"
				+ " FROM ProgramDayDB d JOIN Program p ON d.associatedProgram = p.id ORDER BY p.associatedZone"));
	}

	@Test
	public void malformedFragmentEndsInTheErrorResult() throws Exception {
		receive();
		try (DatagramSocket out = new DatagramSocket()) {
			byte[] data = ",,0,0,<installation/>".getBytes();
			// Waits until the receiver is listening, or the datagram would be lost and no dialog
			// would appear.
			OtherPhone.awaitListening(5000);
			out.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), OtherPhone.PORT));
		}
		assertNotNull(awaitDialog(R.string.receive_error, 10000));
	}
}
