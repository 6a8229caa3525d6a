/*
 * Stand-in for the installation's controller (a device these machines lack): a plain UDP server
 * on port 6653 at a given address (default 127.0.0.246), answering the app's text protocol from the
 * installation file beside it, which is its memory at start. Every reply ends with one terminator
 * byte. It keeps its own clock ("OPH/"), applies writes ("OPW…", "OPMW…") to its memory, answers
 * discovery ("OPNZ/"), reset ("OPNE/", which applies the configuration and so bumps the sync id)
 * and the lost-reply recovery ("OPRR/": the last command received, "OPRS/": "OPRS" and the last
 * reply).
 *
 * Run: java stubs/servers/standin/Controller.java [--pairing] [--address A] [--file installation.properties]
 * With --pairing it waits until the app listens on port 6653 (a first installation), announces
 * itself to 127.0.0.1:6653 with its ids, then takes the port once the app frees it; without it, it
 * takes the port as soon as it is free.
 */
package standin;

import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.Properties;

public class Controller {

	public static final int PORT = 6653;
	static final byte TERMINATOR = '\r';
	static final String FILE = "stubs/servers/standin/installation.properties";

	public final String address;
	public final Properties installation;
	/** Memory cells by address: the network (3849-3882), camera port (4388-4389) and node server (4412-4428) settings. */
	public final ConcurrentSkipListMap<Integer, String> memory = new ConcurrentSkipListMap<Integer, String>();
	/** Every command received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	public volatile int syncId;
	public volatile String ids;
	/** How far the controller's clock is ahead of this machine's, in seconds. */
	public volatile long clockOffset;
	/** Replies still to lose on the way back (the command itself is carried out). */
	public volatile int repliesToLose;

	private volatile DatagramSocket socket;
	private volatile boolean closed;
	private String lastCommand = "";
	private String lastReply = "";

	public Controller(String address, Properties installation) {
		this.address = address;
		this.installation = installation;
		this.ids = installation.getProperty("ids");
		this.syncId = Integer.parseInt(installation.getProperty("syncId"));
		for (String key : installation.stringPropertyNames()) {
			if (key.startsWith("mem.")) {
				String[] values = installation.getProperty(key).split(",");
				int start = Integer.parseInt(key.substring(4));
				for (int i = 0; i < values.length; i++)
					memory.put(start + i, values[i].trim());
			}
		}
	}

	/** A controller at that address holding the installation file beside this one. */
	public Controller(String address) throws IOException {
		this(address, load(FILE));
	}

	public static Properties load(String file) throws IOException {
		Properties p = new Properties();
		try (FileReader in = new FileReader(file)) {
			p.load(in);
		}
		return p;
	}

	/** Starts serving in the background (after the pairing announcement when asked for). */
	public Controller start(boolean pairing) {
		Thread t = new Thread(() -> {
			try {
				if (pairing)
					announce();
				socket = bindWhenFree();
				serve();
			} catch (Exception e) {
				if (!closed)
					e.printStackTrace();
			}
		}, "controller-stand-in");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void close() {
		closed = true;
		if (socket != null)
			socket.close();
	}

	/** Waits until the port is taken (the app listening for a controller), then announces the ids to it. */
	private void announce() throws Exception {
		while (!closed) {
			try {
				new DatagramSocket(new InetSocketAddress(address, PORT)).close();
			} catch (SocketException taken) {
				break;
			}
			Thread.sleep(50);
		}
		try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(address, 0))) {
			byte[] data = withTerminator("OPNZ," + ids);
			out.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), PORT));
		}
		log("announced " + ids);
	}

	private DatagramSocket bindWhenFree() throws InterruptedException {
		while (!closed) {
			try {
				DatagramSocket s = new DatagramSocket(new InetSocketAddress(address, PORT));
				log("listening on " + address + ":" + PORT);
				return s;
			} catch (SocketException inUse) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("closed");
	}

	private void serve() throws IOException {
		byte[] buffer = new byte[1500];
		while (!closed) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			String command = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
			String reply = answer(command);
			if (reply == null)
				continue;
			if (repliesToLose > 0) {
				repliesToLose--;
				log(command + " -> (reply lost) " + reply);
				continue;
			}
			byte[] data = withTerminator(reply);
			socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
		}
	}

	/** The reply to one command, or null for none. */
	public synchronized String answer(String command) {
		received.add(command);
		if (command.equals("OPRR/"))
			return lastCommand;
		if (command.equals("OPRS/"))
			return "OPRS" + lastReply;
		String reply = execute(command);
		log(command + " -> " + reply);
		lastCommand = command;
		lastReply = reply;
		return reply;
	}

	private String execute(String command) {
		String body = command.endsWith("/") ? command.substring(0, command.length() - 1) : command;
		if (body.equals("OPNZ") || body.equals("OPNE")) {
			if (body.equals("OPNE"))
				syncId++;
			return "OPOK";
		}
		if (body.equals("OPS1"))
			return "OPOK,OPS1," + syncId + ",1,0,0,0," + ids;
		if (body.equals("OPS38"))
			return "OPOK,OPS38," + cells(3849, 3882);
		if (body.equals("OPS43"))
			return "OPOK,OPS43," + cells(4412, 4428);
		if (body.matches("OPS\\d+")) {
			String value = installation.getProperty(body);
			int n = Integer.parseInt(body.substring(3));
			if (value == null && n >= 18 && n <= 37)
				value = String.join(",", Collections.nCopies(96, "0"));
			return (value == null || value.isEmpty()) ? "OPOK," + body : "OPOK," + body + "," + value;
		}
		if (body.equals("OPH")) {
			LocalDateTime now = now();
			return "OPOK," + now.format(DateTimeFormatter.ofPattern("HH,mm,ss,")) + (now.getDayOfWeek().getValue() - 1)
					+ now.format(DateTimeFormatter.ofPattern(",dd,MM,yy"));
		}
		if (body.startsWith("OPH")) {
			// OPH<HHMMSS><D>/<DD,MM,YY>: the phone's time becomes the controller's.
			String[] date = body.substring(body.indexOf('/') + 1).split(",");
			LocalDateTime set = LocalDateTime.of(2000 + Integer.parseInt(date[2]), Integer.parseInt(date[1]),
					Integer.parseInt(date[0]), Integer.parseInt(body.substring(3, 5)),
					Integer.parseInt(body.substring(5, 7)), Integer.parseInt(body.substring(7, 9)));
			clockOffset = java.time.Duration.between(LocalDateTime.now(), set).getSeconds();
			return "OPOK";
		}
		if (body.startsWith("OPMR"))
			return "OPOK," + memory.getOrDefault(Integer.parseInt(body.substring(4)), "0");
		if (body.startsWith("OPMW")) {
			String[] f = body.substring(4).split(",");
			memory.put(Integer.parseInt(f[0]), f[1]);
			return "OPOK";
		}
		if (body.startsWith("OPW")) {
			// OPW<first>,<end>,values: the cells from first up to end (not included).
			String[] f = body.substring(3).split(",");
			int first = Integer.parseInt(f[0]);
			for (int i = 2; i < f.length; i++)
				memory.put(first + i - 2, f[i]);
			return "OPOK";
		}
		if (body.startsWith("R#") && body.endsWith("*?E#1#224"))
			return "OK," + installation.getProperty("heatingUnits", "39");
		return "OPER";
	}

	public LocalDateTime now() {
		return LocalDateTime.now().plusSeconds(clockOffset);
	}

	private String cells(int first, int last) {
		StringBuilder out = new StringBuilder();
		for (int i = first; i <= last; i++)
			out.append(i > first ? "," : "").append(memory.getOrDefault(i, "0"));
		return out.toString();
	}

	private static byte[] withTerminator(String text) {
		return (text + (char) TERMINATOR).getBytes();
	}

	private void log(String line) {
		System.out.println("[controller " + address + "] " + line);
	}

	public static void main(String[] args) throws Exception {
		String address = "127.0.0.246";
		String file = FILE;
		boolean pairing = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--pairing"))
				pairing = true;
			else if (args[i].equals("--address"))
				address = args[++i];
			else if (args[i].equals("--file"))
				file = args[++i];
		}
		new Controller(address, load(file)).start(pairing);
		Thread.currentThread().join();
	}
}
