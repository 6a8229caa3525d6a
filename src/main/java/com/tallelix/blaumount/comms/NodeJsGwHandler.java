/*
 * Sends one encrypted request for a given sn string to a gateway over TCP and polls until a reply
 * settles the outcome. request builds the payload once with buildResquest, which wraps a
 * NodeJsGwRequest in a 64-space header, encrypts it with the handler's AES256Cipher and
 * Base64-encodes it. It then connects with retries and sends that same payload again each round
 * through send. send writes one line, reads one chunk, decrypts it and parses it into a
 * NodeJsGwResponse. The reply type decides whether request returns, keeps polling or restarts its
 * round budget.
 */
package com.tallelix.blaumount.comms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.kobjects.base64.Base64;

public class NodeJsGwHandler {

	private static final String TAG = "NodeJsGwHandler";
	
	private static final byte[] KEY_VALUE = "12345678901234567890123456789012".getBytes();
	private static final byte[] INIT_VECTOR = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	
	private AES256Cipher cipher = new AES256Cipher(INIT_VECTOR, KEY_VALUE);
	
	private InetAddress remoteAddress = null;
	private int remotePort = -1;
	
	private String idU;
	
	private static final String RESQUEST_PASS = "Clave1";
	
	protected NodeJsGwHandler(String idU, InetAddress address, int port) {
		this.idU = idU;
		
		remoteAddress = address;
		remotePort = port;
	}
	
	protected NodeJsGwHandler(String idU, String remoteHost, int remotePort) throws UnknownHostException {
		this(idU, InetAddress.getByName(remoteHost), remotePort);
	}
	
	/**
	 * Writes s as one line, then does a single read of at most 2048 chars; the whole array becomes
	 * the string, including any slots the read left unfilled. Returns null when the stream has
	 * ended, when reading, decryption or parsing throws, or when parsing yields null.
	 */
	private NodeJsGwResponse send(String s, PrintWriter writer, BufferedReader reader) {
		try {
			writer.println(s);
			writer.flush();
			
			char[] encResponse = new char[2048];
			if(reader.read(encResponse) != -1) {
				String decResponse = new String(encResponse);
				s = decrypt(decResponse);
				return NodeJsGwResponse.fromJson(s);
			}
			
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Returns the first RETURN reply whose sn matches, or the first NODATA, SERVCH, ERROR or
	 * UNKNOWN reply through the default branch. Returns null on TIMEOUT, on a build, connect or
	 * I/O failure, or when the rounds run out.
	 */
	protected NodeJsGwResponse request(String sn) {
		// Starting at DELIVERED means a first DELIVERED reply does not restart the budget.
		NodeJsGwResponseMessage.Type prefType = NodeJsGwResponseMessage.Type.DELIVERED;
		
		String req = null;
		try {
			req = buildResquest(sn);
		} catch (Exception e) {
			return null;
		}
		
		Socket socket = null;
		NodeJsGwResponse response = null;
		
		// Up to 10 attempts, each with a 1000 ms connect timeout and a 50 ms pause after a
		// failure; the tenth failure returns null, so past the loop the socket is connected.
		for(int connectAttempts = 0; connectAttempts < 10; ++connectAttempts) {
			try {
				socket = new Socket();
				SocketAddress saddr = new InetSocketAddress(remoteAddress, remotePort);
				socket.connect(saddr, 1000);
				break;//No exception -> break loop
			} catch(Exception e) {
				//Gateway failed to respond, retry connection
				if((connectAttempts+1) == 10) return null;//Connection failed!
				try { Thread.sleep(50); } catch (Exception e2) {}
			}
		}
		
		PrintWriter writer = null;
		BufferedReader reader = null;
		try {
			writer = new PrintWriter(socket.getOutputStream(), true);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			// i runs from 1 to 285, allowing at most 285 sends; setting i to 0 makes the next
			// round start again at 1 with the full budget.
			for(int i = 1; i < 286; ++i) {
				response = send(req, writer, reader);
				
				if(response != null) {
					switch(response.getResponseType()) {
					case TIMEOUT:
						return null;
					case RETURN:
						// A RETURN for a different sn is ignored and polling continues.
						if(response.getSn().equals(sn))
							return response;
						break;
					case DELIVERED:
						// A DELIVERED that follows BUSY1 or BUSY2 restarts the budget.
						if(prefType != NodeJsGwResponseMessage.Type.DELIVERED)
							i = 0;
						prefType = NodeJsGwResponseMessage.Type.DELIVERED;
						break;
					case BUSY1:
						// Example: DELIVERED then BUSY1 only moves prefType to BUSY1, but BUSY1
						// after BUSY2 sets prefType to DELIVERED and restarts the budget.
						if(prefType == NodeJsGwResponseMessage.Type.BUSY1 ||
						   prefType == NodeJsGwResponseMessage.Type.DELIVERED)
							prefType = NodeJsGwResponseMessage.Type.BUSY1;
						else {
							prefType = NodeJsGwResponseMessage.Type.DELIVERED;
							i = 0;
						}
						break;
					case BUSY2:
						prefType = NodeJsGwResponseMessage.Type.BUSY2;
						break;
					default:
						return response;
					}
				}
		
				// Each round waits 80 ms plus 150 ms when sn contains "OPH" and is longer than 10
				// chars, or 200 ms otherwise; 285 rounds of 280 ms come to about 80 s without
				// restarts.
				try { Thread.sleep(80); } catch(InterruptedException e) {} 
				if(sn.contains("OPH") && sn.length() > 10) 
					try { Thread.sleep(150); } catch(InterruptedException e) {}
				else
					try { Thread.sleep(200); } catch(InterruptedException e) {}
			}
		} catch(Exception e) {
			return null;
		} finally {
			// Runs on every exit, including the returns from inside the switch.
			if(writer != null) 
				writer.close();
			if(reader != null) 
				try {
					reader.close();
				} catch (IOException e) {}
			if(socket != null && !socket.isClosed())
				try {
					socket.close();
				} catch (IOException e) {
 					e.printStackTrace();
				}
		}
		
		return null;
	}
	
	private String buildResquest(String sn) throws Exception {
		NodeJsGwRequest req = new NodeJsGwRequest(idU, sn, RESQUEST_PASS);
		return encrypt(req.toString());
	}

	/**
	 * Puts 64 space bytes in front of the request text before encrypting it.
	 */
	private String encrypt(String s) throws Exception {
		byte header[] = new byte[64];
		Arrays.fill(header, (byte)0x20);
		String msg = new String(header) + s;
		return Base64.encode(cipher.encrypt(msg.getBytes()));
	}
	
	private String decrypt(String s) throws Exception {
		// trim strips leading and trailing chars up to U+0020, which covers a space prefix like
		// the one encrypt adds.
		return new String(cipher.decrypt(Base64.decode(s)), "UTF-8").trim();
	}
}
