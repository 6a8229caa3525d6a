package com.tallelix.blaumount;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A module's zones (extra "ModuleType": 199 climate, 201 lights, 202 blinds) with their count of
 * modules, or for 200 (others) the load zones with their count of load modules.
 */
public class TabBar extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int type = getIntent().getIntExtra("ModuleType", 0);
		String zones = (type == 200) ? "ZoneLoad" : "Zone";
		String modules = (type == 200) ? "ModuleLoad" : "Module";
		Cursor c = ((NexhoApplication) getApplication()).getDb().rawQuery(
				"SELECT z.name, COUNT(m.id) FROM " + zones + " z JOIN " + modules + " m ON m.associatedZone = z.identifier"
				+ " WHERE m.moduleType = ? GROUP BY z.identifier ORDER BY z.identifier",
				new String[] { String.valueOf(type) });
		List<String> rows = new ArrayList<String>();
		try {
			while (c.moveToNext())
				rows.add(c.getString(0) + " (" + c.getInt(1) + ")");
		} finally {
			c.close();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
