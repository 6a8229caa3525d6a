/*
 * Stand-in for another phone that sends its installation (names and heating programs) to this app:
 * it sends the installation XML file beside it to a phone's address on UDP port 6654, in fragments
 * ",,<sequence>,<last sequence>,,<data>". It first waits until the phone
 * listens (the port taken on this machine). On one machine the phone's ACK comes back to the phone's
 * own port, so the sender does not wait for it.
 *
 * Run: java stubs/servers/standin/OtherPhone.java [--to 127.0.0.1] [--file other-phone-installation.xml] [--size 200]
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OtherPhone {

	public static final int PORT = 6654;

	/** Waits up to waitMillis for the phone to listen (port 6654 taken on this machine). */
	public static void awaitListening(long waitMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + waitMillis;
		while (System.currentTimeMillis() < end) {
			try {
				new DatagramSocket(new InetSocketAddress("0.0.0.0", PORT)).close();
			} catch (SocketException listening) {
				return;
			}
			Thread.sleep(50);
		}
	}

	/** Waits up to waitMillis for the phone to listen, then sends the XML in fragments of size characters. */
	public static int send(String to, String xml, int size, long waitMillis) throws Exception {
		awaitListening(waitMillis);
		int last = (xml.length() - 1) / size;
		try (DatagramSocket out = new DatagramSocket()) {
			for (int i = 0; i <= last; i++) {
				String fragment = ",," + i + "," + last + ",," + xml.substring(i * size, Math.min(xml.length(), (i + 1) * size));
				byte[] data = fragment.getBytes("UTF-8");
				out.send(new DatagramPacket(data, data.length, InetAddress.getByName(to), PORT));
				Thread.sleep(20);
			}
		}
		System.out.println("[other phone] sent " + (last + 1) + " fragments to " + to + ":" + PORT);
		return last + 1;
	}

	public static void main(String[] args) throws Exception {
		String to = "127.0.0.1";
		String file = "stubs/servers/standin/other-phone-installation.xml";
		int size = 200;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--to"))
				to = args[++i];
			else if (args[i].equals("--file"))
				file = args[++i];
			else if (args[i].equals("--size"))
				size = Integer.parseInt(args[++i]);
		}
		send(to, new String(Files.readAllBytes(Paths.get(file)), "UTF-8"), size, 120000);
	}
}
