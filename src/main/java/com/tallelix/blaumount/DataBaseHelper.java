/*
 * Creates and queries the app's SQLite database. TABLES holds every table's definition; onCreate
 * builds the schema from it on first open, and cleanDatabase derives each table name from it to
 * empty the table. The other methods read the scene and controller-address rows and read, add and
 * remove Camera rows. Each query closes its cursor in a finally block, so a throwing read leaves
 * no cursor open.
 */
package com.tallelix.blaumount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallelix.blaumount.utils.dbentities.Camera;
import com.tallelix.blaumount.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * The installation's copy on the phone: every table that the synchronisation fills.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "blaumount.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file and calls
	 * onUpgrade instead of onCreate when this one is higher.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Each entry is a table name, a space, then its column list, which onCreate and cleanDatabase
	 * both rely on. Each *Load table repeats the columns of its counterpart: Zone and ZoneLoad,
	 * Module and ModuleLoad, Favorites and FavoritesLoad, SceneItem and SceneItemLoad.
	 */
	private static final String[] TABLES = {
		"General (id INTEGER PRIMARY KEY AUTOINCREMENT, instalationIdA INTEGER, instalationIdB INTEGER,"
			+ " instalationIdU INTEGER, mainUrl TEXT, mainPort INTEGER, mainGateway TEXT, mainMask TEXT,"
			+ " instalationPassword TEXT, requestPasswdInConfiguration INTEGER DEFAULT 0,"
			+ " requestPasswdInModuleConf INTEGER DEFAULT 0, requestPasswdInSceneConf INTEGER DEFAULT 0,"
			+ " requestPasswdInSecurityActivation INTEGER DEFAULT 0, requestPasswdInSensorConf INTEGER DEFAULT 0,"
			+ " synchronizationId INTEGER, programsClimaSyncId INTEGER, nodeServerToUse INTEGER DEFAULT 0)",
		"Zone (id INTEGER PRIMARY KEY AUTOINCREMENT, identifier INTEGER, name TEXT)",
		"ZoneLoad (id INTEGER PRIMARY KEY AUTOINCREMENT, identifier INTEGER, name TEXT)",
		"Module (id INTEGER PRIMARY KEY AUTOINCREMENT, moduleType INTEGER, associatedZone INTEGER)",
		"ModuleLoad (id INTEGER PRIMARY KEY AUTOINCREMENT, moduleType INTEGER, associatedZone INTEGER)",
		"PSdata (id INTEGER PRIMARY KEY AUTOINCREMENT, associatedZone INTEGER, rf_band INTEGER, tipoMotor INTEGER)",
		"Favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, associatedModule INTEGER)",
		"FavoritesLoad (id INTEGER PRIMARY KEY AUTOINCREMENT, associatedModule INTEGER)",
		"SecurityModule (id INTEGER PRIMARY KEY AUTOINCREMENT, moduleType INTEGER, associatedZone INTEGER,"
			+ " name TEXT, state INTEGER)",
		"GlobalProgs (id INTEGER PRIMARY KEY AUTOINCREMENT, numProg INTEGER, day INTEGER, timeStart INTEGER,"
			+ " orden INTEGER)",
		"Scene (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, sceneType INTEGER, identifierGeneralScene INTEGER)",
		"SceneItem (id INTEGER PRIMARY KEY AUTOINCREMENT, moduleType INTEGER, value INTEGER,"
			+ " associatedScene INTEGER, associatedZone INTEGER)",
		"SceneItemLoad (id INTEGER PRIMARY KEY AUTOINCREMENT, moduleType INTEGER, value INTEGER,"
			+ " associatedScene INTEGER, associatedZone INTEGER)",
		"Program (id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER, programType INTEGER, associatedZone INTEGER)",
		"ProgramDayDB (id INTEGER PRIMARY KEY AUTOINCREMENT, dayOfWeek INTEGER, associatedProgram INTEGER,"
			+ " block1Command INTEGER, block1Init INTEGER, block1Finish INTEGER,"
			+ " block2Command INTEGER, block2Init INTEGER, block2Finish INTEGER,"
			+ " block3Command INTEGER, block3Init INTEGER, block3Finish INTEGER,"
			+ " block4Command INTEGER, block4Init INTEGER, block4Finish INTEGER,"
			+ " block5Command INTEGER, block5Init INTEGER, block5Finish INTEGER,"
			+ " block6Command INTEGER, block6Init INTEGER, block6Finish INTEGER)",
		"Camera (id INTEGER PRIMARY KEY AUTOINCREMENT, ipAddress TEXT, name TEXT, password TEXT, port INTEGER,"
			+ " associatedZone INTEGER)",
	};

	/**
	 * Nothing is opened here; the file is created or opened on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, creating the tables in array order.
		for (String table : TABLES)
			db.execSQL("CREATE TABLE " + table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Empties every table: the first step of a new installation. */
	public void cleanDatabase() {
		// A delete with no where clause removes all rows but keeps the tables. AUTOINCREMENT ids
		// keep counting from their previous maximum, because SQLite does not reset its sequence on
		// delete.
		SQLiteDatabase db = getWritableDatabase();
		for (String table : TABLES)
			db.delete(table.substring(0, table.indexOf(' ')), null, null);
	}

	/** The id of the scene of that type, or -1. */
	public long sceneAlreadyExists(int sceneType) {
		// With no ordering, if two scenes share a type, which one's id comes back is up to SQLite.
		Cursor c = getReadableDatabase().query("Scene", new String[] { "id" }, "sceneType=?",
				new String[] { String.valueOf(sceneType) }, null, null, null);
		try {
			// No matching row gives -1, e.g. right after cleanDatabase.
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/** The controller's address (General.mainUrl), or null before an installation. */
	public String getNexhoNTIpAddress() {
		// There is no where clause, so the first General row is read; an empty table gives null,
		// and so does a NULL mainUrl.
		Cursor c = getReadableDatabase().query("General", new String[] { "mainUrl" }, null, null, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public List<Camera> getAllCameras() {
		List<Camera> cameras = new ArrayList<Camera>();
		// Ordered by id, so cameras come back in insertion order; the column indices below follow
		// this projection.
		Cursor c = getReadableDatabase().query("Camera",
				new String[] { "id", "ipAddress", "name", "password", "port", "associatedZone" },
				null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				// The zone name is not looked up in Zone; it is built from the code, so
				// associatedZone 3 gives "Z3".
				Zone zone = new Zone(c.getInt(5), "Z" + c.getInt(5));
				// The settings the table does not store are passed as null or 0.
				cameras.add(new Camera(c.getLong(0), null, c.getString(1), 0, c.getString(2), c.getString(3),
						c.getInt(4), 0, null, null, zone));
			}
		} finally {
			c.close();
		}
		return cameras;
	}

	public boolean cameraExists(String ip, int zone) {
		// Both the address and the zone must match; the same address in another zone gives false.
		Cursor c = getReadableDatabase().query("Camera", new String[] { "id" }, "ipAddress=? AND associatedZone=?",
				new String[] { ip, String.valueOf(zone) }, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * The camera's own id is not written, since the table assigns one. SQLiteDatabase.insert
	 * returns that new row id, or -1 on failure. The camera's zone must not be null, because its
	 * code is read.
	 */
	public long insert(Camera camera) {
		ContentValues values = new ContentValues();
		values.put("ipAddress", camera.getIpAddress());
		values.put("name", camera.getName());
		values.put("password", camera.getPassword());
		values.put("port", camera.getPort());
		values.put("associatedZone", camera.getAssociatedZone().getCode());
		return getWritableDatabase().insert("Camera", null, values);
	}

	public void delete(Camera camera) {
		// Matches on the stored id, so the camera must come from getAllCameras or carry the id
		// that insert returned.
		getWritableDatabase().delete("Camera", "id=?", new String[] { String.valueOf(camera.getId()) });
	}

	public void deleteCamera(String ip) {
		// Removes every camera with this address in any zone, unlike cameraExists, which also
		// matches the zone.
		getWritableDatabase().delete("Camera", "ipAddress=?", new String[] { ip });
	}
}
