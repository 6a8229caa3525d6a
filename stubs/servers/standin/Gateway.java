/*
 * Stand-in for the Node.js gateway, which these machines lack: a plain TCP server on port 4001 at a
 * given address (two can run, one per gateway address). Each request line is Base64 of the AES-256-CBC
 * encryption (the app's key and IV) of 64 spaces and the JSON {"id","sn","ps"} that the app's
 * NodeJsGwRequest writes. A wrong password gets ms ERROR; an installation id it doesn't know, ms NODATA
 * with rc NODATA; else it sends sn to that installation's controller over UDP and answers ms RETURN with
 * that sn and rc = the controller's reply without its terminator byte, or ms TIMEOUT when none comes.
 * Answers are encrypted the same way, one line each.
 *
 * Run: java stubs/servers/standin/Gateway.java [--address 127.0.0.12] --installation <idU>=<host>:<port>
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Gateway {

	public static final int PORT = 4001;
	static final byte[] KEY = "12345678901234567890123456789012".getBytes();
	static final byte[] IV = new byte[16];
	static final String PASSWORD = "Clave1";

	/** The controller of each installation id, as host:port. */
	public final Map<String, String> controllers = new ConcurrentHashMap<String, String>();
	private final ServerSocket server;

	public Gateway(String address) throws Exception {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, PORT));
		Thread t = new Thread(this::accept, "gateway-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws Exception {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread t = new Thread(() -> talk(client), "gateway-client");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void talk(Socket client) {
		try (Socket c = client;
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
				PrintWriter out = new PrintWriter(c.getOutputStream(), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				String request = crypt(Cipher.DECRYPT_MODE, line).trim();
				String answer = answer(field(request, "id"), field(request, "sn"), field(request, "ps"));
				System.out.println("[gateway " + server.getInetAddress().getHostAddress() + "] " + request + " -> " + answer);
				out.println(crypt(Cipher.ENCRYPT_MODE, " ".repeat(64) + answer));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String answer(String id, String sn, String password) throws Exception {
		if (!PASSWORD.equals(password))
			return json(id, "ERROR", sn, null);
		String controller = controllers.get(id);
		if (controller == null)
			return json(id, "NODATA", sn, "NODATA");
		String reply = forward(controller, sn);
		return reply == null ? json(id, "TIMEOUT", sn, null) : json(id, "RETURN", sn, reply);
	}

	/** The controller's reply to sn without its terminator byte, or null when none comes in 3 s. */
	private static String forward(String controller, String sn) throws Exception {
		String[] hostPort = controller.split(":");
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.setSoTimeout(3000);
			byte[] data = sn.getBytes("UTF-8");
			udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(hostPort[0]), Integer.parseInt(hostPort[1])));
			DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
			udp.receive(reply);
			return new String(reply.getData(), 0, reply.getLength() - 1, "UTF-8");
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	public static String crypt(int mode, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		if (mode == Cipher.ENCRYPT_MODE)
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
		return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), "UTF-8");
	}

	public static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	public static String json(String id, String ms, String sn, String rc) {
		StringBuilder out = new StringBuilder("{");
		for (String[] f : Arrays.asList(new String[] { "id", id }, new String[] { "ms", ms }, new String[] { "sn", sn }, new String[] { "rc", rc }))
			if (f[1] != null)
				out.append(out.length() > 1 ? "," : "").append('"').append(f[0]).append("\":\"")
						.append(f[1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return out.append('}').toString();
	}

	public static void main(String[] args) throws Exception {
		String address = "127.0.0.12";
		Map<String, String> installations = new ConcurrentHashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--address"))
				address = args[++i];
			else if (args[i].equals("--installation")) {
				String[] pair = args[++i].split("=", 2);
				installations.put(pair[0], pair[1]);
			}
		}
		Gateway gateway = new Gateway(address);
		gateway.controllers.putAll(installations);
		System.out.println("[gateway] listening on " + address + ":" + PORT);
		Thread.currentThread().join();
	}
}
