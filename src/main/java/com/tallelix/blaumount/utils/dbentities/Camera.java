package com.tallelix.blaumount.utils.dbentities;

/**
 * An IP camera of the installation (table Camera): its address, name, password, port and zone.
 */
public class Camera {

	/** A camera's port is BASE_PORT plus the last field of its address. */
	public static final int BASE_PORT = 8000;
	public static final String DEFAULT_PWD = "";

	private long id;
	private String ipAddress;
	private String name;
	private String password;
	private int port;
	private Zone associatedZone;

	/**
	 * The uid, model, channel, user and alias are the camera SDK's settings, which this app does
	 * not keep.
	 */
	public Camera(long id, String uid, String ipAddress, int model, String name, String password, int port,
			int channel, String user, String alias, Zone associatedZone) {
		this.id = id;
		this.ipAddress = ipAddress;
		this.name = name;
		this.password = password;
		this.port = port;
		this.associatedZone = associatedZone;
	}

	public long getId() {
		return id;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public Zone getAssociatedZone() {
		return associatedZone;
	}

	/** "192.168.1.246" gives "192.168.1"; an address without three dots is returned as it is. */
	public static String get3FirstIPFields(String ip) {
		if (ip == null)
			return "";
		int last = ip.lastIndexOf('.');
		return (ip.split("\\.").length == 4) ? ip.substring(0, last) : ip;
	}
}
