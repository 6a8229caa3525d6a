/*
 * Stand-in for the remote server (NMS), which these machines lack: a plain UDP server at a given
 * address and port. Requests come as "<idU>,<msg><data>"; every reply ends with one terminator byte.
 * For an installation that it knows (ids and addresses given at start): "OPIP/" gives that
 * installation's public address, "GSA/" the alerts raised for it since the last ask ("S<type>,<zone>,…",
 * given at start, then none). An unknown installation gets no address ("OPER"). A bare "OPIP/"
 * (no installation) gives the asker's own public address.
 *
 * Run: java stubs/servers/standin/RemoteServer.java [--address 127.0.0.10] [--port 6655]
 *        [--installation <idU>=<address>] [--alerts <idU>=S<type>,<zone>,...]
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteServer {

	public final Map<String, String> addresses = new ConcurrentHashMap<String, String>();
	public final Map<String, String> alerts = new ConcurrentHashMap<String, String>();
	private final DatagramSocket socket;

	public RemoteServer(String address, int port) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress(address, port));
		Thread t = new Thread(this::serve, "remote-server-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		socket.close();
	}

	private void serve() {
		byte[] buffer = new byte[1500];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
				String reply = answer(request, packet.getAddress().getHostAddress());
				System.out.println("[remote server] " + request + " -> " + reply);
				byte[] data = (reply + "\r").getBytes("UTF-8");
				socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
			} catch (Exception e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	String answer(String request, String asker) {
		int comma = request.indexOf(',');
		if (comma < 0)
			return request.equals("OPIP/") ? asker : "OPER";
		String idU = request.substring(0, comma);
		String msg = request.substring(comma + 1);
		if (!addresses.containsKey(idU))
			return "OPER";
		if (msg.startsWith("OPIP/"))
			return addresses.get(idU);
		if (msg.startsWith("GSA/")) {
			String raised = alerts.remove(idU);
			return raised == null ? "OPOK" : raised;
		}
		return "OPER";
	}

	public static void main(String[] args) throws Exception {
		String address = "127.0.0.10";
		int port = 6655;
		Map<String, String> installations = new ConcurrentHashMap<String, String>();
		Map<String, String> alerts = new ConcurrentHashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--address"))
				address = args[++i];
			else if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--installation") || args[i].equals("--alerts")) {
				String[] pair = args[i + 1].split("=", 2);
				(args[i].equals("--alerts") ? alerts : installations).put(pair[0], pair[1]);
				i++;
			}
		}
		RemoteServer server = new RemoteServer(address, port);
		server.addresses.putAll(installations);
		server.alerts.putAll(alerts);
		System.out.println("[remote server] listening on " + address + ":" + port);
		Thread.currentThread().join();
	}
}
