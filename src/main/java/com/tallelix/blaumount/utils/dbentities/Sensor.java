package com.tallelix.blaumount.utils.dbentities;

import android.content.Context;

import com.tallelix.blaumount.R;

/**
 * A security sensor (table SecurityModule): its type (211 presence, 212 flooding, 213 fire,
 * 214 gas, 225 to 230 generic 1 to 6), zone and name.
 */
public class Sensor {

	private int type;
	private Zone associatedZone;
	private String name;

	public Sensor(int type, Zone associatedZone, String name) {
		this.type = type;
		this.associatedZone = associatedZone;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public Zone getAssociatedZone() {
		return associatedZone;
	}

	/** The name of a sensor type; "" for a type that is not a sensor. */
	public static String getSensorTypeNoGenericsAsString(Context context, int type) {
		switch (type) {
		case 211: return context.getString(R.string.sensor_presence);
		case 212: return context.getString(R.string.sensor_flooding);
		case 213: return context.getString(R.string.sensor_fire);
		case 214: return context.getString(R.string.sensor_gas);
		case 225: return context.getString(R.string.sensor_generec1);
		case 226: return context.getString(R.string.sensor_generec2);
		case 227: return context.getString(R.string.sensor_generec3);
		case 228: return context.getString(R.string.sensor_generec4);
		case 229: return context.getString(R.string.sensor_generec5);
		case 230: return context.getString(R.string.sensor_generec6);
		default: return "";
		}
	}
}
