/*
 * Shows the help string in a padded TextView built in code and set as the whole screen, without a
 * layout file.
 */
package com.tallelix.blaumount;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The help text.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setText(R.string.help_text);
		setContentView(text);
	}
}
