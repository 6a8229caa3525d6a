package com.tallelix.blaumount.utils.dbentities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A zone of the installation (table Zone) or a load zone (table ZoneLoad).
 */
public class Zone {

	public static final int TYPE_ZONE = 0;
	public static final int TYPE_ZONE_LOAD = 1;

	private int code;
	private String name;

	public Zone(int code, String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * The stored name of a zone (type TYPE_ZONE) or load zone (TYPE_ZONE_LOAD) by its identifier,
	 * or "Z" plus the identifier when it is not stored.
	 */
	public static String getZoneName(SQLiteDatabase db, int type, int zoneId) {
		String table = (type == TYPE_ZONE_LOAD) ? "ZoneLoad" : "Zone";
		Cursor c = db.query(table, new String[] { "name" }, "identifier=?",
				new String[] { String.valueOf(zoneId) }, null, null, null);
		try {
			if (c.moveToFirst() && c.getString(0) != null)
				return c.getString(0);
			return "Z" + zoneId;
		} finally {
			c.close();
		}
	}
}
