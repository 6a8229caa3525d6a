/*
 * Reads either the scene names or the security sensors from the application's shared database,
 * chosen by the "ModuleType" extra, and lists them as one-line rows.
 */
package com.tallelix.blaumount;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.tallelix.blaumount.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * The scenes (extra "ModuleType" 203) or the security sensors with their zone and state (2111).
 */
public class SecondaryTabBar extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SQLiteDatabase db = ((NexhoApplication) getApplication()).getDb();
		List<String> rows = new ArrayList<String>();
		// Any value but 203, including a missing extra (default 0), shows the sensors.
		boolean scenes = getIntent().getIntExtra("ModuleType", 0) == 203;
		Cursor c = scenes ? db.query("Scene", new String[] { "name" }, null, null, null, null, "id")
				: db.query("SecurityModule", new String[] { "name", "associatedZone", "state" }, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				// A sensor row reads "name - zone (state)", e.g. "Hall - Kitchen (1)"; if zone 1
				// has no stored name, it reads "Hall - Z1 (1)".
				if (scenes)
					rows.add(c.getString(0));
				else
					rows.add(c.getString(0) + " - " + Zone.getZoneName(db, Zone.TYPE_ZONE, c.getInt(1)) + " (" + c.getInt(2) + ")");
			}
		} finally {
			c.close();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
