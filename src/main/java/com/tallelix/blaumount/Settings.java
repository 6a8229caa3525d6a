/*
 * Shows a single list row. Tapping it runs WantToReceiveTask, which puts up a non-cancellable
 * progress dialog, calls CloningManager.cloneInfoFromAnotherApp() on a background thread, and then
 * shows one of three alert messages chosen from the result.
 */
package com.tallelix.blaumount;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tallelix.blaumount.utils.Constants;

/**
 * The settings: receiving an installation from another phone.
 */
public class Settings extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.receive_installation) }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Any position starts a new task, since the list holds only one row.
		new WantToReceiveTask().execute();
	}

	/** Runs CloningManager.cloneInfoFromAnotherApp() under a progress dialog, then shows its result. */
	private class WantToReceiveTask extends AsyncTask<Void, Void, Constants.ServerRespCode> {

		/**
		 * The dialog is created together with the task, on the UI thread in onListItemClick.
		 */
		private ProgressDialog dialog = new ProgressDialog(Settings.this, R.style.MyDialogTheme);

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.receiving_installation));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
		}

		protected Constants.ServerRespCode doInBackground(Void... voids) {
			// Runs off the UI thread; finish() is reached only when cloneInfoFromAnotherApp
			// returns.
			CloningManager manager = new CloningManager(Settings.this, (NexhoApplication) getApplication());
			Constants.ServerRespCode result = manager.cloneInfoFromAnotherApp();
			manager.finish();
			return result;
		}

		protected void onPostExecute(Constants.ServerRespCode result) {
			// The check keeps dismiss from acting on a dialog that is no longer showing.
			if (dialog.isShowing())
				dialog.dismiss();
			// OK gives receive_ok and CONN_ERR gives receive_conn_err; ER, OPER, APP_ERROR,
			// SHOW_ALERTBOX or null all give receive_error.
			int msg = (result == Constants.ServerRespCode.OK) ? R.string.receive_ok
					: (result == Constants.ServerRespCode.CONN_ERR) ? R.string.receive_conn_err : R.string.receive_error;
			// The OK button has no listener, so it only closes the alert.
			new AlertDialog.Builder(Settings.this, R.style.MyDialogTheme)
					.setTitle(R.string.receive_installation)
					.setMessage(msg)
					.setPositiveButton(R.string.ok_alertbox, null)
					.show();
		}
	}
}
