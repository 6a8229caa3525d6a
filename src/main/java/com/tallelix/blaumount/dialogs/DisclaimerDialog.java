/*
 * Builds and shows an alert whose two buttons forward to the DialogClicks listener with the stored
 * tag, so one listener can tell several dialogs apart.
 */
package com.tallelix.blaumount.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tallelix.blaumount.R;

/**
 * The terms of use shown before a new installation: accept and decline report to the listener
 * with the dialog's tag.
 */
public class DisclaimerDialog {

	private final Context context;
	private final String tag;
	private final DialogClicks listener;

	public DisclaimerDialog(Context context, String tag, DialogClicks listener) {
		this.context = context;
		this.tag = tag;
		this.listener = listener;
	}

	public void show() {
		// Each show() builds a new dialog. Because it is not cancellable, back or an outside tap
		// cannot close it; the only way out is accept or decline, which always reaches the
		// listener.
		new AlertDialog.Builder(context, R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.disclaimer_title)
				.setMessage(R.string.disclaimer_msg)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onDialogPositiveClick(dialog, tag);
					}
				})
				.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onDialogNegativeClick(dialog, tag);
					}
				})
				.show();
	}
}
