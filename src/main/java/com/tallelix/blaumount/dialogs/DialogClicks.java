package com.tallelix.blaumount.dialogs;

import android.content.DialogInterface;

/**
 * Receives the buttons of the app's own dialogs, each dialog named by its tag.
 */
public interface DialogClicks {

	void onDialogPositiveClick(DialogInterface dialog, String tag);

	void onDialogNegativeClick(DialogInterface dialog, String tag);
}
