package com.tallelix.blaumount;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.tallelix.blaumount.comms.UDPConnection;
import com.tallelix.blaumount.comms.UDPConnection.ConnType;
import com.tallelix.blaumount.utils.Prefs;

import java.net.UnknownHostException;

/**
 * Holds the database, the connection to the installation and the app-wide connection state.
 */
public class NexhoApplication extends Application {

	private DataBaseHelper dbHelper;
	private SQLiteDatabase db;
	private UDPConnection connection;
	private int nodeServerInUse = 0;
	private boolean usingAlternate = false;
	private boolean communicationsBlocked = false;
	private boolean wrongInstallation = false;
	private String ntIp;

	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new DataBaseHelper(this);
		db = dbHelper.getWritableDatabase();
		connection = new UDPConnection(Prefs.getIdu(this), nodeServerInUse);
		registerActivityLifecycleCallbacks(new MyLifecycleHandler());
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	public DataBaseHelper getDbHelper() {
		return dbHelper;
	}

	public UDPConnection getConnection() {
		return connection;
	}

	/** Points the connection at the controller (LAN) or at its public address (REMOTE). */
	public void setConnectionAddress(String host, int port, ConnType type) throws UnknownHostException {
		connection.setServerURL(host, port, type);
	}

	/** Goes through the gateway of the node server in use, keyed by the installation's idU. */
	public void setConnectionGw() {
		connection = new UDPConnection(Prefs.getIdu(this), nodeServerInUse);
		connection.setServerUrlGw(nodeServerInUse);
	}

	public void setNodeServer(int nodeServer) {
		nodeServerInUse = nodeServer;
	}

	public int getNodeServerInUse() {
		return nodeServerInUse;
	}

	public void setUsingAlternate(boolean usingAlternate) {
		this.usingAlternate = usingAlternate;
	}

	public boolean isUsingAlternate() {
		return usingAlternate;
	}

	public void setCommunicationsBlocked(boolean blocked) {
		communicationsBlocked = blocked;
	}

	public boolean areCommunicationsBlocked() {
		return communicationsBlocked;
	}

	public void setWrongInstallation(boolean wrong) {
		wrongInstallation = wrong;
	}

	public boolean isWrongInstallation() {
		return wrongInstallation;
	}

	/** The controller's public address, as the remote server gave it. */
	public void setNT_IP(String ip) {
		ntIp = ip;
	}
}
