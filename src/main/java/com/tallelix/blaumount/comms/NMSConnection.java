package com.tallelix.blaumount.comms;

import java.net.UnknownHostException;

/**
 * The remote server (NMS): one UDP request naming the installation by its idU, as
 * "&lt;idU&gt;,&lt;msg&gt;&lt;data&gt;", answered like the controller (text plus one terminator byte).
 * Its address comes from the system properties blaumount.nms.host and blaumount.nms.port.
 */
public class NMSConnection {

	static final String HOST = System.getProperty("blaumount.nms.host", "203.0.113.10");
	static final int PORT = Integer.getInteger("blaumount.nms.port", 6655);

	private final String idU;

	public NMSConnection(String idU) {
		this.idU = idU;
	}

	/** The server's reply, or null when it does not answer. */
	public String sendtoNMSandRcvResp(String msg, String data) {
		try {
			UDPConnection conn = new UDPConnection(idU, 0, PORT, HOST, UDPConnection.ConnType.REMOTE);
			return conn.sendDataAndRcvResp(idU + "," + msg + data, 2, 2000);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
