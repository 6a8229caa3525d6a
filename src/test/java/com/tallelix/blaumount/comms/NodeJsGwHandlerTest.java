/*
 * Starts a one-connection TCP server on a background thread, then checks what
 * NodeJsGwHandler.request returns and how many requests it sends. The server decrypts each request
 * line with Gateway.crypt, records the decrypted JSON, and answers with the next scripted message
 * in Gateway's encrypted form. The server socket and the recorded requests are fields shared by
 * the helper and the tests. The @After method closes the server so the next test can bind the same
 * address and port again.
 */
package com.tallelix.blaumount.comms;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;

import standin.Gateway;

/** The gateway handler's request loop and encryption, against a gateway answering in the gateway's own form. */
public class NodeJsGwHandlerTest {

	private ServerSocket server;
	private final List<String> requests = new ArrayList<String>();

	@After
	public void stop() throws Exception {
		if (server != null)
			server.close();
	}

	/** A gateway at 127.0.0.13 that answers each request with the next ms of the script ("RETURN:<sn>" for another sn). */
	private NodeJsGwHandler gateway(String... script) throws Exception {
		// Answers are taken in script order. Once the script is used up the read loop ends and the
		// connection closes, so any further request goes unanswered and unrecorded.
		LinkedList<String> answers = new LinkedList<String>(Arrays.asList(script));
		server = new ServerSocket(4001, 5, InetAddress.getByName("127.0.0.13"));
		Thread t = new Thread(() -> {
			try (Socket c = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					PrintWriter out = new PrintWriter(c.getOutputStream(), true)) {
				String line;
				while ((line = in.readLine()) != null && !answers.isEmpty()) {
					String json = Gateway.crypt(Cipher.DECRYPT_MODE, line).trim();
					requests.add(json);
					// "RETURN:OPH/" splits into ms RETURN with sn "OPH/" and rc "OPOK,OPH/". A
					// bare "BUSY1" echoes the request's sn and has a null rc, which Gateway.json
					// leaves out.
					String[] ms = answers.poll().split(":");
					String sn = ms.length > 1 ? ms[1] : Gateway.field(json, "sn");
					String rc = ms[0].equals("RETURN") ? "OPOK," + sn : null;
					out.println(Gateway.crypt(Cipher.ENCRYPT_MODE, " ".repeat(64) + Gateway.json(Gateway.field(json, "id"), ms[0], sn, rc)));
				}
			} catch (Exception e) {
			}
		});
		// As a daemon, a thread still blocked in accept or readLine does not keep the JVM running
		// after the tests.
		t.setDaemon(true);
		t.start();
		return new NodeJsGwHandler("131585", "127.0.0.13", 4001);
	}

	@Test
	public void requestReachesTheGatewayInItsFormAndTheReplyIsReadBack() throws Exception {
		NodeJsGwResponse r = gateway("RETURN").request("OPS1/");
		assertEquals("OPOK,OPS1/", r.getRc());
		assertEquals("{\"id\":\"131585\",\"sn\":\"OPS1/\",\"ps\":\"Clave1\"}", requests.get(0));
	}

	@Test
	public void deliveredAndBusyAnswersAreAskedAgainUntilTheReturnForThisCommand() throws Exception {
		// All five answers are used: after DELIVERED, both BUSY answers and a RETURN for another
		// sn, the handler sends again, and it stops only at the RETURN carrying its own sn.
		NodeJsGwResponse r = gateway("DELIVERED", "BUSY1", "BUSY2", "RETURN:OPH/", "RETURN").request("OPS2/");
		assertEquals("OPS2/", r.getSn());
		assertEquals(5, requests.size());
	}

	@Test
	public void timeoutAnswerEndsTheRequestWithoutAReply() throws Exception {
		assertNull(gateway("DELIVERED", "TIMEOUT", "RETURN").request("OPS1/"));
		// The script's third answer, RETURN, is never asked for, so the handler stops at TIMEOUT.
		assertEquals(2, requests.size());
	}
}
