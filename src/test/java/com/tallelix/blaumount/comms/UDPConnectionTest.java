package com.tallelix.blaumount.comms;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Controller;

/** UDPConnection's calls against the controller stand-in, each recovering a reply lost on the way back. */
public class UDPConnectionTest {

	private Controller controller;
	private UDPConnection conn;

	@Before
	public void start() throws Exception {
		controller = new Controller("127.0.0.245").start(false);
		conn = new UDPConnection("131585", 0, Controller.PORT, "127.0.0.245", UDPConnection.ConnType.LAN);
		// This round trip comes before repliesToLose is set, so its reply is not dropped. Its five
		// retries cover the time the controller thread takes to bind its port.
		assertNotNull(conn.sendDataAndRcvResp("OPNZ/", 5, 200));
		// The received list is cleared so that later assertions see only each test's own commands.
		controller.received.clear();
		controller.repliesToLose = 1;
	}

	@After
	public void stop() {
		controller.close();
	}

	@Test
	public void commandWithConfirmationRecoversItsLostReplyThroughOprrAndOprs() {
		assertEquals("OPOK", conn.sendDataAndWaitResp("OPMW3898,1/", 3, 300));
		assertEquals(Arrays.asList("OPMW3898,1/", "OPRR/", "OPRS/"), controller.received);
		// The write was applied even though its reply was dropped, because the controller executes
		// a command before deciding to lose the reply.
		assertEquals("1", controller.memory.get(3898));
	}

	@Test
	public void waitingForAnExpectedReplyRecoversItThroughOprs() {
		assertEquals("OPOK,OPS1,7,1,0,0,0,12,34,1,2,2", conn.sendDataAndWaitExpected("OPS1/", 3, 300, "OPOK,OPS1"));
		assertEquals(Arrays.asList("OPS1/", "OPRR/", "OPRS/"), controller.received);
	}

	@Test
	public void rfCommandRecoversItsLostReply() {
		assertEquals("OK", conn.sendRFAndWaitResp("R#1#1#0#0*?E#1#224/", 3, 300));
		assertEquals(Arrays.asList("R#1#1#0#0*?E#1#224/", "OPRR/", "OPRS/"), controller.received);
	}

	@Test
	public void requestWithRetriesGetsTheReplyToItsSecondTry() {
		assertEquals("OPOK,203", conn.sendDataAndRcvResp("OPMR4417/", 3, 300));
		// No OPRR or OPRS is sent here: the dropped first reply is recovered by resending the same
		// request.
		assertEquals(Arrays.asList("OPMR4417/", "OPMR4417/"), controller.received);
	}

	@Test
	public void commandErrorIsReportedWhenTheRecoveredStatusIsAnError() {
		// "OPXX/" matches no command the controller knows, so its stored last reply is "OPER", and
		// OPRS hands that back.
		assertEquals("OPER", conn.sendDataAndWaitResp("OPXX/", 3, 300));
		assertEquals(Arrays.asList("OPXX/", "OPRR/", "OPRS/"), controller.received);
	}

	@Test
	public void remoteServerGivesThePublicAddressOnceAndItIsKept() throws Exception {
		standin.RemoteServer nms = new standin.RemoteServer("127.0.0.14", 6655);
		UDPConnection conn = new UDPConnection("131585", 0, 6655, "127.0.0.14", UDPConnection.ConnType.REMOTE);
		// A bare "OPIP/" returns the asker's own address, and here that is 127.0.0.1.
		assertEquals("127.0.0.1", conn.getRemotePublicAddress());
		nms.close();
		// The server is already closed, so this value comes from the first answer that the
		// connection kept.
		assertEquals("127.0.0.1", conn.getRemotePublicAddress());
	}
}
