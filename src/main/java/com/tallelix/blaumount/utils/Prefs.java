package com.tallelix.blaumount.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file: the installation's ids, address and climate settings.
 */
public class Prefs {

	public static final String FILE = "ShPrefIDs";

	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/** The installation's idU, or "" before the first synchronisation. */
	public static String getIdu(Context context) {
		return get(context).getString("idU", "");
	}
}
