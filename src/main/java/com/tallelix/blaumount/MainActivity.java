/*
 * Runs the home screen of the app: a fixed list of module entries plus a startup chain that
 * connects to the installation, checks it against the local database, then synchronizes or checks
 * the clock. The chain is a relay through mInHandler: each AsyncTask returns an integer code,
 * onPostExecute posts it, and handleMessage turns it into the next task or dialog (29 starts
 * CheckSyncAsyncTask, 12 evaluates installationStatus, 15 starts SynchronizationAsyncTask, 0 shows
 * mAlertBox). Background tasks fill mAlertBox and the mId fields before posting, and handleMessage
 * reads them afterwards. Flags on the shared application object (wrong installation,
 * communications blocked) gate list clicks, onResume and reconnection.
 */
package com.tallelix.blaumount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.BadTokenException;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.blaumount.comms.NMSConnection;
import com.tallelix.blaumount.comms.UDPConnection;
import com.tallelix.blaumount.comms.UDPConnection.ConnType;
import com.tallelix.blaumount.dialogs.DialogClicks;
import com.tallelix.blaumount.dialogs.DisclaimerDialog;
import com.tallelix.blaumount.utils.Constants;
import com.tallelix.blaumount.utils.DirectMessage;
import com.tallelix.blaumount.utils.Prefs;
import com.tallelix.blaumount.utils.Utils;
import com.tallelix.blaumount.utils.dbentities.Sensor;
import com.tallelix.blaumount.utils.dbentities.Zone;
import com.fos.sdk.FosSdkJNI;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends ListActivity implements DialogClicks {

	private static final String LOG_TAG = "MainActivity";

	/**
	 * Ids handed to showDialog and resolved in onCreateDialog; GetRaisedAlertTask also passes
	 * DIALOG_CONNECTION_RESTORED, DIALOG_CONNECTION_LOST and DIALOG_SVR_COMM_ERROR through
	 * publishProgress so they are shown on the main thread.
	 */
	private static final int DIALOG_CONNECTION_RESTORED = 0;
	private static final int DIALOG_CONNECTION_LOST = 1;
	private static final int DIALOG_SVR_COMM_ERROR = 2;
	private static final int DIALOG_NEW_INSTALLATION = 3;
	private static final int DIALOG_WRONG_INSTALLATION = 4;
	private static final int DIALOG_RESYNC = 5;
	private static final int DIALOG_TIMEWRONG = 6;
	private static final int DIALOG_NEW_INSTALLATION_NEEDS_WIFI = 7;  
	private static final int DIALOG_NT_RESET = 8;
	private static final int DIALOG_APP_UPDATE = 9;		
	private static final int DIALOG_APP_UPDATE_AUTOSTART_DELAY = 10;

	/**
	 * Set when a sync is started from the DIALOG_APP_UPDATE dialog; SynchronizationAsyncTask then
	 * stores lastVersion 2 and clears it, which keeps installationStatus from returning APP_UDATED
	 * again.
	 */
	private boolean mAppUpdate = false;	
	private NexhoApplication mApplication = null;
	private ImageButton settingsIcon;	
	private ImageButton infoIcon;

	/**
	 * Expected configuration password, loaded by requestPassword from the General table just
	 * before askForPassword compares the typed text against it.
	 */
	private String mConfPassword;
	/* Para validación de clonación */
	private int mIdA;
	private int mIdB;
	private int mIdU;
	private IncomingHandler mInHandler;
	/**
	 * Sync id reported by the device in its OPS1 reply; installationStatus returns NEED_SYNC when
	 * it differs from synchronizationId in General.
	 */
	private int mServerSyncID;	

	private IconListViewAdapter m_adapter;
	/**
	 * Backing list handed to the adapter in onCreate; initOptions stages entries in a fresh list
	 * and copies them in through m_adapter.add, so both lists end up holding the same six entries.
	 */
	private ArrayList<ItemHolder> m_options = null;

	/**
	 * Shared builder: background tasks set its title and message and then post code 0, and each
	 * show() builds a new dialog from whatever text it holds at that moment.
	 */
	private AlertDialog.Builder mAlertBox;
	private AlertDialog.Builder mPasswordDialog;
	/**
	 * Chooses CheckTimeAsyncTask's mode: false sends a bare "OPH/" and compares the returned time
	 * with the phone's, true sends the phone's current time and shows a spinner; replies 37 and 39
	 * reset it to false.
	 */
	private boolean flagSetTime = false;
	/**
	 * Created in SynchronizationAsyncTask.onPreExecute with CloningManager.MAX_OPS as its maximum
	 * and stepped by message 26.
	 */
	private ProgressDialog mProgressBar;

	/**
	 * Stops the DIALOG_APP_UPDATE countdown once the user has started the sync by hand.
	 */
	private boolean button_app_update_pressed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView and filled with
		// setFeatureInt after it, or the title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_custom_title);
		settingsIcon = (ImageButton) findViewById(R.id.title_settings);
		infoIcon = (ImageButton) findViewById(R.id.title_info);
		setButtonsActions();
		FosSdkJNI.SetLogLevel(0);
		mApplication = (NexhoApplication)getApplication();
		// Created before any task starts, since every AsyncTask reports its result through this
		// handler.
		mInHandler = new IncomingHandler(this);
		// Both flags start cleared each time the activity is created; the startup chain sets them
		// again as it meets problems.
		mApplication.setCommunicationsBlocked(false);
		mApplication.setWrongInstallation(false);		
		createDialogs();
		m_options = new ArrayList<ItemHolder>();
		// The adapter wraps the same list object it displays; initOptions then appends the entries
		// through the adapter.
		this.m_adapter = new IconListViewAdapter(this, R.layout.main_row,m_options);
		setListAdapter(this.m_adapter);
		initOptions();
		// true passes the current Wi-Fi state to CreateConnectionAsyncTask, so only a phone on
		// Wi-Fi tries the stored LAN address first.
		launchConnectionProcess(true);
	}

	@Override
	protected void onResume() {

		try {			
			// Raised alerts are fetched only while the installation is recognised and
			// communications are open; this class itself only ever clears alertRaisedFlag.
			if (!mApplication.isWrongInstallation() && !mApplication.areCommunicationsBlocked()) {
				SharedPreferences settings = Prefs.get(this);
				PreferenceManager.getDefaultSharedPreferences(this);
				if (settings.getBoolean("alertRaisedFlag", false)) {
					new GetRaisedAlertTask().execute();			
				}
			}
		} catch(Exception ex) {
			Log.e(LOG_TAG, "onResume()", ex);
		}
		super.onResume();
		// When the app returns from the background the whole task is restarted at this activity,
		// so the connection chain in onCreate runs again.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			ComponentName componentName = intent.getComponent();
			Intent mainIntent = Intent.makeRestartActivityTask(componentName);
			startActivity(mainIntent);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i;
		ItemHolder item = (ItemHolder) l.getItemAtPosition(position);
		// Clicks are refused while the installation is flagged wrong or communications are
		// blocked; the shared builder is refilled with the matching text before each show.
		if ((mApplication.isWrongInstallation())) {
			mAlertBox.setTitle(R.string.resynchronization_title);
			mAlertBox.setMessage(R.string.resynchronization_msg);
			try {				
				mAlertBox.show();
			} catch (BadTokenException e) {
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			return;
		}

		if(mApplication.areCommunicationsBlocked()){
			mAlertBox.setTitle(R.string.wrong_installation_title);
			mAlertBox.setMessage(R.string.wrong_installation_msg);
			try {				
				mAlertBox.show();
			} catch (BadTokenException e) {
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			return;
		}
		/*
		 * Dependiendo del modulo seleccionado se abrira el menu Tab ó SecondaryTab
		 */
		switch (item.getItemCode())
		{
		/* Escenas, abriremos el menu SecondaryTab */
		case 203:
			// Only codes 203 and 2111 go to SecondaryTabBar; every code, these included, is
			// forwarded as the ModuleType extra.
			i = new Intent(this, SecondaryTabBar.class);
			i.putExtra("ModuleType", item.getItemCode());					
			break;
			/* Seguridad, abriremos el menu SecondaryTab */
		case 2111:				
			i = new Intent(this, SecondaryTabBar.class);
			i.putExtra("ModuleType", item.getItemCode());				
			break;
			/* Resto de módulos, abriremos el menu Tab */
		default:
			i = new Intent(this, TabBar.class);
			i.putExtra("ModuleType", item.getItemCode());				
		}

		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items repeat the two title-bar buttons wired in setButtonsActions: settings behind
		// the password check, info opening HelpActivity.
		switch (item.getItemId()) {
		case R.id.menu_settings:
			openSettingsMenu();
			return true;	
		case R.id.menu_info:
			Intent i = new Intent(this, HelpActivity.class);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {		
		// Called by the activity the first time each showDialog id is shown; the dialog is kept
		// and reused afterwards, so work done here, such as scheduling the update countdown,
		// happens once per id. This local mAlertBox hides the shared builder field.
		AlertDialog mAlertBox = null;
		try{
			switch(id){          
			case DIALOG_CONNECTION_RESTORED:
				mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(true)
				.setTitle(R.string.notif_connection_restored)
				.setMessage(R.string.notif_connection_restored)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {				
					}
				})
				.create();
				return mAlertBox;
			case DIALOG_CONNECTION_LOST:
				mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(true)				
				.setMessage(R.string.notif_connection_lost)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {				
					}
				})
				.create();
				return mAlertBox;
			case DIALOG_SVR_COMM_ERROR:

				mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(true)
				.setTitle(R.string.server_comm_error_title)
				.setMessage(R.string.server_comm_error_msg)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {				
					}
				})
				.create();

				return mAlertBox;

			case DIALOG_NEW_INSTALLATION:

				mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(true)
				.setTitle(R.string.initial_installation)
				.setMessage(R.string.initial_installation_msg)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Runs the initial installation only while the wrong-installation flag is
						// set, which newInstallation does just before showing this dialog.
						if (!mApplication.isWrongInstallation()) {
							return;
						}
						try {
							new InitialInstallationAsyncTask().execute();							
						} catch (BadTokenException e) {
							Log.e(LOG_TAG, "InitialInstallationAsyncTask().execute()", e);
						}
					}
				})
				.create();

				return mAlertBox;

			case DIALOG_WRONG_INSTALLATION:

				mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(true)
				.setTitle(R.string.wrong_installation_title)
				.setMessage(R.string.wrong_installation_msg)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
					}
				})
				.create();

				return mAlertBox;

			case DIALOG_RESYNC:

				mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(true)
				.setTitle(R.string.resynchronization_title)
				.setMessage(R.string.resynchronization_msg)
				.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Accepting the resync prompt starts the full copy with the progress
							// bar.
							new SynchronizationAsyncTask().execute();							
						} catch (BadTokenException e) {
							Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
						}
					}			
				})
				.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();		
				return mAlertBox;

			case DIALOG_TIMEWRONG:

				mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(true)
				.setTitle(R.string.timeset_title)
				.setMessage(R.string.timeset_msg)
				.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Set before the task starts because both its onPreExecute and
						// doInBackground read the flag to pick set-time mode.
						flagSetTime = true;
						try {
							new CheckTimeAsyncTask().execute();							
						} catch (BadTokenException e) {
							return;
						}
					}
				})
				.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();		
				return mAlertBox;

			case DIALOG_NEW_INSTALLATION_NEEDS_WIFI:

				// Has no buttons and is not cancelable, so once shown it stays up while the
				// activity lives.
				mAlertBox = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.initial_installation)
				.setMessage(R.string.initial_installation_wifi_msg)
				.create();							
				return mAlertBox;	
			case DIALOG_NT_RESET:
				mAlertBox = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.nt_reset_title)
				.setMessage(R.string.nt_reset_msg)
				.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();							
				return mAlertBox;	
			case DIALOG_APP_UPDATE:
				// The initial text shows 10 s to match the starting value of the countdown below.
				final AlertDialog alert = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.checking_newserver_title)
				.setMessage(getString(R.string.checking_newserver) + " (" + 10 + "s)")
				.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Setting this first makes the pending countdown runnable return on
							// its next tick without starting a second sync.
							button_app_update_pressed = true;
							mAppUpdate = true;
							new SynchronizationAsyncTask().execute();							
						} catch (BadTokenException e) {
							Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
						}
					}
				})
				.create();		
				final Handler handler = new Handler();
				// Cuenta atrás: si no se pulsa el botón, la sincronización arranca sola
				handler.postDelayed(new Runnable() {
					// Ticks once a second: the tick at 1 s lowers 10 to 9, the tick at 9 s lowers
					// 2 to 1, and the tick at 10 s sees 1, dismisses the dialog and starts the
					// sync itself.
					int countdown = 10;
					@Override
					public void run() {
						if (button_app_update_pressed) {
							return;
						}
						if (countdown < 2) {
							alert.dismiss();
							mAppUpdate = true;
							new SynchronizationAsyncTask().execute();							
						} else {
							countdown--;
							alert.setMessage(getString(R.string.checking_newserver) + " (" + countdown + "s)");
							handler.postDelayed(this, 1000);
						}
					}
				}, 1000);
				return alert;	

			default: return super.onCreateDialog(id);
			}
		}catch(BadTokenException ex){
			Log.e(LOG_TAG, "BadTokenException: " + ex.getMessage());
			return super.onCreateDialog(id);
		}	
	}

	/**
	 * bShowCancel only picks the title, true for the first prompt and false for the retry after a
	 * mismatch; the Cancel button is added in both cases.
	 */
	private void askForPassword (boolean bShowCancel){

		// Single-line text input without suggestions, with characters masked by the password
		// transformation.
		final EditText input = new EditText(this);
		int inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
				InputType.TYPE_TEXT_VARIATION_FILTER;
		input.setInputType(inputType);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());

		mPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mPasswordDialog.setCancelable(false);
		if(bShowCancel)
			mPasswordDialog.setTitle(R.string.config_pwd);
		else mPasswordDialog.setTitle(R.string.wrong_pwd);
		mPasswordDialog.setView(input);
		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		mPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String vInputPass = input.getText().toString();
				// Exact, case-sensitive match against mConfPassword; a mismatch posts 9, which
				// reopens this prompt with the wrong-password title, looping until a match or
				// Cancel.
				if(vInputPass.compareTo(mConfPassword) == 0){			    		
					Intent i = new Intent(MainActivity.this, Settings.class);
					MainActivity.this.startActivity(i);
				}
				else{
					// Contraseña incorrecta: se vuelve a pedir
					mInHandler.sendEmptyMessage(9);
				}			  
			}
		});

		try{
			mPasswordDialog.show();
		}catch (BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}

	/**
	 * Only prepares the shared builder with an OK button that just closes the dialog; callers set
	 * title and message before each show.
	 */
	private void createDialogs(){
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

	}

	/**
	 * Retry reruns the whole connection process with the Wi-Fi check; Cancel leaves communications
	 * blocked.
	 */
	private void showNoConnectivityDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		alert.setTitle(R.string.network_reachability_title);
		alert.setMessage(R.string.network_reachability_msg);
		alert.setCancelable(true);
		alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				launchConnectionProcess(true);
			}
		});
		alert.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		try {
			alert.show();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void showUnableToConnectDialog(){
		// Clears the alternate-server flag so the next attempt starts on the stored server again;
		// Retry restarts the activity task, Settings goes through the password check.
		mApplication.setUsingAlternate(false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		alert.setTitle(R.string.unable_connect_device_title);
		alert.setMessage(R.string.unable_connect_device_msg);
		alert.setCancelable(true);
		alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(MainActivity.this.getApplicationContext(), MainActivity.class);
				ComponentName componentName = intent.getComponent();
				Intent mainIntent = Intent.makeRestartActivityTask(componentName);
				MainActivity.this.startActivity(mainIntent);
			}
		});
		alert.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				openSettingsMenu();
			}
		});
		try {
			alert.show();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}




	/**
	 * Reads instalationPassword from the first General row; no row, a null column or any query
	 * error yields an empty string, and the cursor is closed on every path.
	 */
	private String getConfPwd(){
		Cursor c = null;
		try{
			String[] cols = {"instalationPassword"};
			c = mApplication.getDb().query("General", cols, null, null, null, null, null);

			if(c == null || !c.moveToFirst()){
				return "";						
			}
			else{	
				String vInPassword = c.getString(0);
				if(vInPassword==null){
					return "";
				}else return vInPassword;
			}
		}
		catch(Exception e){
			return "";
		}
		finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
		}
	}

	/**
	 * True when any active network is connected, whatever its type.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Requires both an active connected network and a connected Wi-Fi network; newInstallation
	 * uses it to choose which dialog to show.
	 */
	private boolean isWiFi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		if (active != null && active.isConnected()) {
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo != null && netInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the six fixed module entries in display order; each item code is what onListItemClick
	 * later switches on.
	 */
	private void initOptions(){
		// This fresh list only stages the entries; the adapter still wraps the list from onCreate,
		// and the loop below copies each entry into it through add.
		m_options = new ArrayList<ItemHolder>();
		Utils.isXlargeScreen(this);
		ItemHolder item;
		item = new ItemHolder();
		item.setItemName(getString(R.string.temp));
		item.setItemIcon(R.drawable.icn_climatizacion);
		item.setItemCode(199);
		m_options.add(item);
		item = new ItemHolder();
		item.setItemName(getString(R.string.ligths));		
		item.setItemIcon(R.drawable.icn_luces);
		item.setItemCode(201);
		m_options.add(item);
		item = new ItemHolder();
		item.setItemName(getString(R.string.blinds));		
		item.setItemIcon(R.drawable.icn_persianas);
		item.setItemCode(202);		
		m_options.add(item);
		item = new ItemHolder();
		item.setItemName(getString(R.string.others));		
		item.setItemIcon(R.drawable.icn_otros_equipos);
		item.setItemCode(200);		
		m_options.add(item);
		item = new ItemHolder();
		item.setItemName(getString(R.string.scenes));		
		item.setItemIcon(R.drawable.icn_escena);
		item.setItemCode(203);		
		m_options.add(item);

		item = new ItemHolder();
		item.setItemName(getString(R.string.sec_system));		
		item.setItemIcon(R.drawable.icn_seguridad);
		item.setItemCode(2111);		
		m_options.add(item);


		if(m_options!=null && m_options.size()>0)
			for (int i=0;i<m_options.size();i++)
				m_adapter.add(m_options.get(i));
		m_adapter.notifyDataSetChanged();

	}

	/**
	 * Outcomes of installationStatus; each one is a branch of message 12 in handleMessage.
	 */
	private enum InstallationStatus {
		SYNC_OK, NEED_SYNC, NEW_INSTALLATION, WRONG_INSTALLATION, COMM_BLOCKED, APP_UDATED
	}

	/**
	 * Compares the device ids with the first General row: no row means NEW_INSTALLATION, any
	 * differing id WRONG_INSTALLATION, and on LAN the current address is saved as mainUrl when it
	 * changed. A second query then gives NEED_SYNC with no sync id, APP_UDATED when lastVersion is
	 * set but below 2, NEED_SYNC when the stored sync id differs from mServerSyncID, and SYNC_OK
	 * otherwise.
	 */
	private InstallationStatus installationStatus(int idA, int idB, int idU) {
		Cursor c = null;
		try {
			String vIdA = "";
			String vIdB = "";
			String vIdU = "";
			int vSyncId;

			String vMainUrl = "";

			String[] cols = { "instalationIdA", "instalationIdB", "instalationIdU", "mainURL"};
			try {                
				c = mApplication.getDb().query("General", cols, null,
						null, null, null, null);
				if (c == null || !c.moveToFirst()) {
					return InstallationStatus.NEW_INSTALLATION;
				} else {
					// Ids are read as ints, turned into strings and parsed back, so the comparison
					// below is numeric.
					vIdA = c.getInt(0)+"";
					vIdB = c.getInt(1)+"";
					vIdU = c.getInt(2)+"";
					if (idA != Integer.parseInt(vIdA) || idB != Integer.parseInt(vIdB) || idU != Integer.parseInt(vIdU)) {
						return InstallationStatus.WRONG_INSTALLATION;
					} else {
						if (mApplication.getConnection().getConnectionType() == ConnType.LAN) {
							vMainUrl = c.getString(3);
							String vAddress = mApplication.getConnection().getAddressAsString();
							if(!vMainUrl.equals(vAddress)){
								try {
									ContentValues val = new ContentValues();
									val.put("mainUrl", vAddress);
									mApplication.getDb().update("General", val, null, null);
								} catch (Exception e) {
									e.printStackTrace();
									this.finish();
								}
							}
						}
					}
				}
			} catch(Exception e){
				// Any error while reading or comparing the ids ends as SYNC_OK, which leads on to
				// the time check.
				e.printStackTrace();
				return InstallationStatus.SYNC_OK;
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}

			try {
				String[] cols2 = {"synchronizationId"};
				c = mApplication.getDb().query("General", cols2, null, null, null, null, null);
				if(!c.moveToFirst())
					return InstallationStatus.NEED_SYNC;
				else vSyncId = c.getInt(0);

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				int vGetLastNuberVersion = settings.getInt("lastVersion", -1);
				// Worked case: lastVersion 1 returns APP_UDATED; -1 (never stored) and 2 (written
				// after an update sync) fall through to the sync-id check.
				if (2 > vGetLastNuberVersion && vGetLastNuberVersion != -1) {
					return InstallationStatus.APP_UDATED;
				}

				if (vSyncId != mServerSyncID)
					return InstallationStatus.NEED_SYNC;

				return InstallationStatus.SYNC_OK;
			} catch (Exception e) {
				e.printStackTrace();
				return InstallationStatus.SYNC_OK;
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}	
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}   

	/**
	 * Picks the node server, then either blocks communications and offers a retry when offline, or
	 * starts CreateConnectionAsyncTask; nothing is started while the installation is flagged
	 * wrong.
	 */
	private void launchConnectionProcess(boolean bCheckWiFiRequired) {
		int selectedServer = getNodeServer();
		// Stored values above 1 fall back to 0, e.g. 2 becomes 0, since message 46 only toggles
		// between servers 0 and 1.
		if (selectedServer > 1)
			selectedServer = 0;
		mApplication.setNodeServer(selectedServer);		
		if(!isOnline()){
			mApplication.setCommunicationsBlocked(true);
			showNoConnectivityDialog();
		} else {	
			mApplication.setCommunicationsBlocked(false);
			if ((mApplication.isWrongInstallation())) {
				return;
			}
			try{
				// With the flag the task tries the LAN path only when Wi-Fi is connected; message
				// 25 calls with false to skip LAN.
				if (bCheckWiFiRequired) new CreateConnectionAsyncTask().execute(Utils.isWifiConnected(MainActivity.this));
				else new CreateConnectionAsyncTask().execute(false);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * requestPassword returns true when it has shown the prompt, which opens Settings itself on a
	 * match; false means no password is needed and Settings opens at once.
	 */
	private void openSettingsMenu() {
		boolean bPwd = requestPassword();
		if (!bPwd) {
			Intent i = new Intent(this, Settings.class);
			startActivity(i);
		}
	}

	/**
	 * Only counts dot-separated parts and accepts exactly four; split drops trailing empty parts,
	 * so "a.b.c." gives three and fails.
	 */
	private boolean checkifIP(String sIP){
		if(sIP != null && sIP.split("\\.").length==4)
			return true;
		else
			return false;
	}

	/**
	 * Accepts a reply that mentions S21 or S22 and splits into an even number of at least two
	 * fields, the type/zone pairs read by the two parsers below; "S21,4" passes, "S21,4,5" fails.
	 */
	private boolean checkAlertFormat(String sAlert)
	{
		try {
			if (sAlert.indexOf("S21") < 0 && sAlert.indexOf("S22") < 0)
				return false;
			String[] vAlerts = sAlert.split(",");				
			if (vAlerts.length > 1 && (vAlerts.length % 2) == 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Takes fields 0, 2, 4, ... and drops their first character, so "S21,4,S22,7" gives [21, 22];
	 * any non-numeric remainder ends the parse with null.
	 */
	private static List<Integer> parseAlertTypes(String sAlert)
	{
		List<Integer> vAlerts = new ArrayList<Integer>(); 
		try {
			String[] vRcvdAlerts = sAlert.split(",");
			for (Integer vLoopVar = 0; vLoopVar < vRcvdAlerts.length; vLoopVar = vLoopVar+2)
				vAlerts.add(Integer.parseInt(vRcvdAlerts[vLoopVar].substring(1)));
			return vAlerts;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes fields 1, 3, 5, ... as plain integers, so "S21,4,S22,7" gives [4, 7]; null on any
	 * parse error, which GetRaisedAlertTask checks before pairing.
	 */
	private static List<Integer> parseZoneIds(String sAlert)
	{
		List<Integer> vZones = new ArrayList<Integer>(); 
		try {
			String[] vRcvdAlerts = sAlert.split(",");
			for (Integer vLoopVar = 1; vLoopVar < vRcvdAlerts.length; vLoopVar = vLoopVar+2)
				vZones.add(Integer.parseInt(vRcvdAlerts[vLoopVar]));
			return vZones;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}		


	/**
	 * Binds each entry's icon and name into main_row, reusing convertView when the list recycles a
	 * row; items is the list given to the constructor, the same one the ArrayAdapter adds into.
	 */
	public class IconListViewAdapter extends ArrayAdapter<ItemHolder> {
		private ArrayList<ItemHolder> items;

		public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<ItemHolder> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.main_row, parent, false);
			}
			ItemHolder item = items.get(position);
			if (item != null) {
				TextView itemName = (TextView) v.findViewById(R.id.option_name);
				ImageView itemIcon = (ImageView) v.findViewById(R.id.icon_option);
				if(itemIcon != null)
				{					         	
					itemIcon.setImageResource(item.getItemIcon());
				}
				if(itemName != null)
					itemName.setText(item.getItemName());
			}
			return v;
		}		
	}


	/**
	 * Reads requestPasswdInConfiguration from General. A value of 0, no row or any error returns
	 * false; otherwise it loads the stored password, shows the prompt and returns true, so the
	 * caller must not open Settings as well.
	 */
	private boolean requestPassword() {
		Cursor cursor = null;
		try {
			String[] columns = {"requestPasswdInConfiguration"};
			cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst())
				return false;
			int vRequest = cursor.getInt(0);
			if (vRequest == 0) {
				return false;
			} else {
				mConfPassword = getConfPwd();
				askForPassword(true);
			}
		} catch (Exception e) {
			return false;
		} finally{
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return true;
	}

	/**
	 * Marks the installation wrong, which blocks list clicks and lets the DIALOG_NEW_INSTALLATION
	 * button start the initial installation; without Wi-Fi only the buttonless Wi-Fi notice
	 * appears.
	 */
	private void newInstallation() {
		mApplication.setWrongInstallation(true);
		if (isWiFi()) showDialog(DIALOG_NEW_INSTALLATION);
		else showDialog(DIALOG_NEW_INSTALLATION_NEEDS_WIFI);
	}

	/**
	 * Dispatches the codes posted by the AsyncTasks and by askForPassword, always on the main
	 * thread since IncomingHandler is built there in onCreate. Codes with no case, such as 21, do
	 * nothing, and exceptions from any case are swallowed.
	 */
	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 0:			
				// Mostrar la alerta preparada en mAlertBox
				if (msg.obj != null)
				{
					// A title in msg.obj overrides the stored one; the background tasks post code
					// 0 without obj, so the title and message they set are shown unchanged.
					mAlertBox.setTitle((String) msg.obj);
				}
				if (!isFinishing())
				{
					mAlertBox.show();
				}
				break;               
			case 2:
				showUnableToConnectDialog();
				break;
			case 9:
				askForPassword(false);
				break;
			case 12:
				// Identificadores recibidos: comprobar el estado de la instalación
				switch (installationStatus(mIdA, mIdB, mIdU)) {
				case SYNC_OK:
					// Clock check in compare mode; a 38 result later offers to set the device
					// time.
					flagSetTime = false;
					try {
						new CheckTimeAsyncTask().execute();
					} catch (BadTokenException e) {
						// La ventana ya no es válida; se ignora
					}
					break;
				case NEED_SYNC:
					if (!isFinishing())
						showDialog(DIALOG_RESYNC);
					break;
				case APP_UDATED:
					showDialog(DIALOG_APP_UPDATE);
					break;
				case WRONG_INSTALLATION:
					// LAN and REMOTE both retry through 25, which reconnects without the LAN step;
					// any other connection type blocks communications and offers retry or
					// settings.
					if (mApplication.getConnection().getConnectionType() == ConnType.LAN) {
						mInHandler.sendEmptyMessage(25);
					} else if (mApplication.getConnection().getConnectionType() == ConnType.REMOTE) {
						mInHandler.sendEmptyMessage(25);
					} else {
						mApplication.setCommunicationsBlocked(true);
						showUnableToConnectDialog();
					}
					break;
				case NEW_INSTALLATION:
					// Flag is set before the disclaimer so list clicks stay refused until the
					// installation completes.
					mApplication.setWrongInstallation(true);
					showDisclaimerDialog();
					break;
				default:
					break;
				}
				break;
			case 15:
				// Code 15 comes from InitialInstallationAsyncTask on success; flags are cleared
				// first so the sync and later clicks are not refused.
				mApplication.setWrongInstallation(false);
				mApplication.setCommunicationsBlocked(false);
				try {
					new SynchronizationAsyncTask().execute();
				} catch (BadTokenException e) {
					Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
				}
				break;	
			case 25:
				// Reintentar la conexión sin pasar por la red local
				launchConnectionProcess(false);
				break;
			case 26:
				// Progress steps for the sync bar; mProgressBar exists only after a
				// SynchronizationAsyncTask has created it in onPreExecute.
				mProgressBar.incrementProgressBy(1);
				break;
			case 29:
				try {
					new CheckSyncAsyncTask().execute();
				} catch (BadTokenException e) {
					// La ventana ya no es válida; se ignora
				}
				break;
			case 30:
				showDisclaimerDialog();
				break;
			case 32:
				mAlertBox.setTitle(R.string.socket_bind_error_title);
				mAlertBox.setMessage(R.string.socket_bind_error_msg);
				try {
					mAlertBox.show();
				}
				catch(BadTokenException e) {
					Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
				}
				break;   
			case 37:
				flagSetTime = false;
				break;
			case 38:
				showDialog(DIALOG_TIMEWRONG);	
				break;
			case 39:
				flagSetTime = false;
				break;
			case 46:
				// Cambiar al servidor alternativo y volver a conectar
				if (mApplication.getNodeServerInUse() == 0) 
					mApplication.setNodeServer(1);
				else 
					mApplication.setNodeServer(0);
				// Rebuilt without the LAN step; CheckSyncAsyncTask has already set the alternate
				// flag, so a second failure ends in code 2 rather than another switch.
				new CreateConnectionAsyncTask().execute(false);
				break;
			case 47:
				showDialog(DIALOG_NT_RESET);
				break;						
			default:
				break;
			}
		} catch (Exception e) {
			// Los errores al procesar un mensaje se ignoran
		}
	}

	/**
	 * Title-bar buttons act like the options menu items: settings behind the password check, info
	 * opening HelpActivity.
	 */
	private void setButtonsActions()
	{
		settingsIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				openSettingsMenu();
			}		
		});

		infoIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				Intent i = new Intent(MainActivity.this, HelpActivity.class);
				startActivity(i);
			}		
		});
	}

	/**
	 * Holds the activity weakly so queued messages don't keep a finished activity alive; a message
	 * arriving after it has been collected is dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<MainActivity> mActivity; 

		IncomingHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Passes this activity as the DialogClicks listener with the tag "disclaimer", which
	 * onDialogPositiveClick matches to continue with newInstallation.
	 */
	private void showDisclaimerDialog() {
		try {
			new DisclaimerDialog(this, "disclaimer", this).show(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the disclaimer tag is handled: accepting dismisses the dialog and starts the
	 * new-installation flow; other tags are only logged.
	 */
	public void onDialogPositiveClick(DialogInterface diag, String sTag) {		
		if (sTag.equals("disclaimer")) {
			if (diag != null) {
				try {
					diag.dismiss();
				} catch (Exception e) {
					e.printStackTrace();				
				}
			}
			newInstallation();
			return;
		} else {
			Log.w(LOG_TAG, "onDialogPositiveClick. Acción no procesada para: " + sTag);	
		}		
	}

	/**
	 * Declining is only logged, so the installation stays flagged wrong and list clicks stay
	 * refused.
	 */
	public void onDialogNegativeClick(DialogInterface diag, String sTag) {
		Log.w(LOG_TAG, "onDialogNegativeClick.Acción no procesada para " + sTag);
	}

	/**
	 * The Wi-Fi address arrives as an int with the first octet in its low byte; on little-endian
	 * hardware the bytes are reversed so the first octet becomes the high byte, and
	 * BigInteger.toByteArray then yields the octets in order for InetAddress. Returns null when no
	 * address can be built.
	 */
	protected String getWifiIpAddress(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
		int ip = wm.getConnectionInfo().getIpAddress();
		String ipString = null;

		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			ip = Integer.reverseBytes(ip);
		}

		byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();

		try {
			ipString = InetAddress.getByAddress(ipByteArray).getHostAddress();
		} catch (UnknownHostException ex) {
			Log.e("WIFIIP", "Unable to get host address.");
			ipString = null;
		}

		return ipString;
	}

	/**
	 * Moves the stored host into the phone's Wi-Fi subnet: with phone a.b.c.x and stored w.y.z.h
	 * it returns a.b.c.h. When the stored value lacks four parts the last octet becomes 246; when
	 * the phone's own address lacks four parts it returns null.
	 */
	protected String getNTWifiIpAddress(String sIpAddr) {
		String ipAddr = getWifiIpAddress(this);
		String[] octets = ipAddr.split("\\.");
		if (octets.length != 4) {
			return null;
		}
		String[] ipaux = sIpAddr.split("\\.");
		ipAddr = octets[0] + "." + octets[1] + "." + octets[2] + ".246"; 
		if (ipaux.length == 4) {
			ipAddr = octets[0] + "." + octets[1] + "." + octets[2] + "." + ipaux[3];
		} else {
			return ipAddr;
		}	
		return ipAddr;
	}

	/**
	 * Reads nodeServerToUse from General; no row or any error selects server 0.
	 */
	public int getNodeServer() {
		Cursor c = null;
		try {
			String[] cols = { "nodeServerToUse" };			
			c = mApplication.getDb().query("General", cols, null, null, null, null, null);	
			if (c == null || !c.moveToFirst())
				return 0;
			return c.getInt(0);
		} catch (Exception e) {						
			e.printStackTrace();
			return 0;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	/**
	 * Configures the connection on the shared application object and returns the next handler
	 * code: 29 to check sync, 30 to show the disclaimer for an unknown installation, 21 after a
	 * failure that blocks communications. onProgressUpdate rewrites the spinner text as the chosen
	 * path changes.
	 */
	private class CreateConnectionAsyncTask extends AsyncTask<Boolean, String, Integer> {

		private ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);

		protected void onPreExecute() {				
			dialog.setMessage(getString(R.string.connecting_nexho));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		protected Integer doInBackground(Boolean... bCheckWiFiRequired) {			
			String sNTIP="";


			boolean checkWiFiRequired = false;

			// A missing argument counts as false, which selects the remote path.
			if (bCheckWiFiRequired != null && bCheckWiFiRequired.length > 0)
				checkWiFiRequired = bCheckWiFiRequired[0];
			Cursor c = null;
			if (checkWiFiRequired) {	
				String vInstalationUrl = "";
				String vInstalationPort = "";
				String[] cols = { "mainUrl", "mainPort"};
				try {
					c = mApplication.getDb().query("General", cols, null, null, null, null, null);
					// No General row means no installation has been stored, so the disclaimer flow
					// follows through 30.
					if (!c.moveToFirst()) {
						mApplication.setWrongInstallation(true);
						return 30;
					} else {
						vInstalationUrl = c.getString(0);
						vInstalationPort = c.getInt(1) + "";
						// The stored address is moved into the phone's subnet keeping its last
						// octet; when that yields null the stored address is used as is.
						sNTIP = getNTWifiIpAddress(vInstalationUrl);
						if(sNTIP!=null && !vInstalationUrl.equals(sNTIP)){
							vInstalationUrl = sNTIP;
						}
						// A port of 0 counts as not configured and sends the user to the
						// disclaimer flow.
						if ((vInstalationPort != null) && (vInstalationUrl != null) && (!vInstalationPort.equals("0"))) {
							try {	
								mApplication.setConnectionAddress(vInstalationUrl,  Integer.parseInt(vInstalationPort), ConnType.LAN);
							} catch (Exception e) {
								e.printStackTrace();
								mApplication.setCommunicationsBlocked(true);
								return 21;
							}
						} else {
							mApplication.setWrongInstallation(true);	
							return 30;	
						}
					}
				} catch(Exception e){
					e.printStackTrace();
					mApplication.setCommunicationsBlocked(true);	
					return 21;
				} finally{
					if(c!=null && !c.isClosed()){
						c.close();
					}
				}
				// Success on the LAN path hands over to CheckSyncAsyncTask through 29.
				return 29;	
			} else {
				SharedPreferences settings = Prefs.get(MainActivity.this);
				String vIdA = settings.getString("idA", null);
				String vIdB = settings.getString("idB", null);
				String vIdU = settings.getString("idU", null);
				// The remote path needs all three ids stored in preferences; any missing or empty
				// one counts as an unknown installation.
				if(vIdA == null || vIdA.equals("") || vIdB == null || vIdB.equals("") || vIdU == null || vIdU.equals(""))
				{
					mApplication.setWrongInstallation(true);
					return 30;
				} else {			
					// Already remote or on the alternate server: go straight through the gateway.
					if((mApplication.getConnection().getConnectionType() == ConnType.REMOTE) || mApplication.isUsingAlternate())
					{
						if(mApplication.isUsingAlternate()){
							publishProgress(getString(R.string.connecting_through_server_alternate));
						}else{
							publishProgress(getString(R.string.connecting_through_server));
						}
						mApplication.setConnectionGw();
						return 29;
					} else {					
						publishProgress(getString(R.string.connecting_remotely));
						String sNIM_RespIP = "";
						// Asks NMSConnection for the device address with "OPIP/"; a reply that
						// isn't four dot-separated parts falls back to the gateway, otherwise the
						// address is stored and the connection goes REMOTE on port 6653.
						sNIM_RespIP = new NMSConnection(Prefs.getIdu(MainActivity.this)).sendtoNMSandRcvResp("OPIP/", "");
						if(!checkifIP(sNIM_RespIP))
						{
							//daca NMS down atunci se face connect la NEXHO prin Gateway
							mApplication.setConnectionGw();							
						} else {
							mApplication.setNT_IP(sNIM_RespIP);
							try {
								mApplication.setConnectionAddress(sNIM_RespIP, 6653, ConnType.REMOTE);
							} catch (Exception e) {
								e.printStackTrace();
								mApplication.setCommunicationsBlocked(true);
								return 21;
							}
						}
						return 29;
					}
				}
			}
		}

		protected void onProgressUpdate(String... values) {
			if (values != null && values.length > 0)
				dialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Posts the result only after the spinner closes, so the next step starts on the main
		 * thread with no spinner left over.
		 */
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CreateConnectionAsyncTask", e);
			}
			if(result!= null)
				mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs CloningManager.startInitialInstallation with mInHandler; a non-null result posts 15,
	 * which clears the flags and starts the full sync. An exception fills mAlertBox with op_err
	 * and posts 0, and any failure leaves the installation flagged wrong.
	 */
	private class InitialInstallationAsyncTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);		

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);			
			dialog.show();
			super.onPreExecute();
		}

		protected Void doInBackground(Void... voidi) {
			boolean bError = false;
			try {
				CloningManager manager = new CloningManager(MainActivity.this, mApplication);

				String vTimeResponse = manager.startInitialInstallation(mInHandler);
				if(vTimeResponse!=null){					
					bError=false;					
				}else bError=true;
				manager.finish();
			} catch (Exception e) {				
				// Builder text must be set before code 0 is posted, because handleMessage only
				// calls show().
				mAlertBox.setTitle(null);
				mAlertBox.setMessage(R.string.op_err);
				mApplication.setWrongInstallation(true);	
				mInHandler.sendEmptyMessage(0);
				bError = true;
			}
			if (!bError)
				mInHandler.sendEmptyMessage(15);
			else mApplication.setWrongInstallation(true);
			return null;
		}

		protected void onPostExecute(Void result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "InitialInstallationAsyncTask", e);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Copies the installation data with CloningManager.cloneInfo while the horizontal bar counts
	 * up; returns 0 to show the prepared alert, 47 for the reset notice, 21 on an unexpected
	 * error, or null on success, in which case nothing is posted.
	 */
	private class SynchronizationAsyncTask extends AsyncTask<Void, Void, Integer> {
		protected void onPreExecute() {
			mProgressBar = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);
			mProgressBar.setMessage(getString(R.string.synchronizing));
			mProgressBar.setCancelable(false);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressBar.setProgress(0);
			mProgressBar.setMax(CloningManager.MAX_OPS);
			// Newer API levels load the bar drawable through Context.getDrawable, older ones
			// through Resources.
			if (Build.VERSION.SDK_INT >= 22)
				mProgressBar.setProgressDrawable(getDrawable(R.drawable.customprogressbar));
			else 
				mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.customprogressbar));
			mProgressBar.show();
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... voids) {
			try {
				CloningManager manager = new CloningManager(MainActivity.this, mApplication);
				Constants.ServerRespCode vServerResp = manager.cloneInfo(mInHandler);
				manager.finish();
				if (vServerResp == Constants.ServerRespCode.CONN_ERR) {
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return 0;
				} else if (vServerResp == Constants.ServerRespCode.OPER) {
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.op_err);		
					return 0;
				} else if (vServerResp == Constants.ServerRespCode.SHOW_ALERTBOX) {
					return 47;
				} else if (mAppUpdate) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("lastVersion", 2);
					editor.commit();
					mAppUpdate = false;
				}
			} catch (NumberFormatException e) {				
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				mApplication.setCommunicationsBlocked(true);
				return 0;
			}catch (Exception e) {
				e.printStackTrace();
				return 21;
			}
			return null;
		}

		protected void onPostExecute(Integer result) {
			try {
				if (mProgressBar.isShowing())
					mProgressBar.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "SynchronizationAsyncTask", e);
			}
			if (result != null) 
				mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * In compare mode it sends "OPH/" and checks the device's hour, minute and weekday against the
	 * phone's: 37 in step, 38 off (offers to set the time), 39 unreadable, 0 bad reply. In set
	 * mode it sends the phone's time and returns 37 on OPOK, else 39. Missing replies give 25
	 * (retry without LAN) or 2 (cannot connect).
	 */
	private class CheckTimeAsyncTask extends AsyncTask<String, String, Integer> {

		private ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);

		protected void onPreExecute() {			
			if(flagSetTime){
				dialog.setMessage(getString(R.string.setting_time));
				dialog.setCancelable(false);
				dialog.setIndeterminate(true);			
				dialog.show();
			}			
			super.onPreExecute();
		}

		protected Integer doInBackground(String... params) {
			String vResponse = "";		
			String sSetTime = "OPH/";			
			Calendar c = Calendar.getInstance();
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);
			int mSecond = c.get(Calendar.SECOND);
			int mDay = c.get(Calendar.DAY_OF_WEEK);
			// Día de la semana: lunes = 0 ... domingo = 6
			if(mDay ==  1)
				mDay = 6;
			else mDay = mDay - 2;
			if(flagSetTime){
				// Layout: OPH, two-digit hour, minute, second, weekday digit, "/", two-digit day,
				// month (Calendar months start at 0, hence +1), year minus 2000, "/". At 09:05:07
				// on a Wednesday (DAY_OF_WEEK 4, sent as 2) the prefix is OPH0905072/.
				sSetTime = "OPH"+pad(mHour)+pad(mMinute)+pad(mSecond)+String.valueOf(mDay)+"/"+pad(c.get(Calendar.DAY_OF_MONTH))+","+pad(c.get(Calendar.MONTH)+1)+","+(c.get(Calendar.YEAR)-2000)+"/";
			}
			
			UDPConnection vConn = mApplication.getConnection();
            // A REMOTE attempt with no reply falls through into the gateway case, which switches
            // the connection before trying again.
            switch (vConn.getConnectionType()) {
			case REMOTE:
				vResponse = mApplication.getConnection().sendDataAndRcvResp(sSetTime, 3, 2000);
				if (vResponse == null) {
					publishProgress(getString(R.string.connecting_through_server));
				} else break;
			case GATEWAY_NODE_JS:				
				try {					
					mApplication.setConnectionGw();
					vResponse = mApplication.getConnection().sendDataAndRcvResp(sSetTime);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				if(vResponse == null)
				{					
					mApplication.setCommunicationsBlocked(true);	
					return 2;
				}
				// NODATA from the gateway means the installation isn't registered there;
				// communications are blocked and code 0 shows that message.
				if(vResponse.equals("NODATA")){
					mApplication.setCommunicationsBlocked(true);		
					mAlertBox.setTitle(R.string.installation_not_registered_title);
					mAlertBox.setMessage(R.string.installation_not_registered_msg);										
					return 0;
				}
				break;
			default:
				vResponse = mApplication.getConnection().sendDataAndRcvResp(sSetTime, 3, 2000);
				if (vResponse == null)
				{ 
					return 25;
				}
			}	

			if(!flagSetTime){
				String[] vVectorResp = vResponse.split(",");
				// Compare mode expects an OPOK reply of 8 or 5 fields with hour at index 1, minute
				// at 2 and weekday at 4, in the same 0 to 6 weekday numbering.
				if((vResponse.startsWith("OPOK,")) && (vVectorResp.length == 8 || vVectorResp.length == 5)){
					try{
						int vHour = c.get(Calendar.HOUR_OF_DAY);
						int vMinute = c.get(Calendar.MINUTE);
						c.get(Calendar.SECOND);
						int vDay = c.get(Calendar.DAY_OF_WEEK);
						if(vDay ==  1)
							vDay = 6;
						else vDay = vDay - 2;						
						// Hour and weekday must match exactly, minutes may differ by up to 2:
						// phone minute 10 against device minute 7 differs by 3 and gives 38,
						// against 8 it gives 37.
						if((Integer.parseInt(vVectorResp[4])==vDay) && (Integer.parseInt(vVectorResp[1])==vHour))
						{							
							if(Integer.parseInt(vVectorResp[2])!=vMinute)
							{
								if(vMinute>Integer.parseInt(vVectorResp[2]))
								{
									if((vMinute-Integer.parseInt(vVectorResp[2]))>2)
										return 38;
								}
								else
								{
									if((Integer.parseInt(vVectorResp[2])-vMinute)>2)
										return 38;						
								}
							}							
							return 37;
						}else return 38;					
					}catch(Exception e){
						Log.e(LOG_TAG, "CheckTimeAsyncTask. " + e.getMessage());
						return 39;
					}
				}
				else{
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);					
					mApplication.setCommunicationsBlocked(true);
					return 0;				
				}				
			}else{				
				if(!vResponse.startsWith("OPOK"))
					return 39;
				else return 37;	
			}
		}

		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CheckTimeAsyncTask", e);
			}
			if (result != null)
			{
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
		/**
		 * Zero-pads to two digits: 7 gives "07", 12 stays "12".
		 */
		private String pad(int c) {
			if (c >= 10)
				return String.valueOf(c);
			else
				return "0" + String.valueOf(c);
		}
	}

	/**
	 * Sends "OPS1/" over the current connection, falling back from REMOTE to the gateway and from
	 * the gateway to the alternate node server, then reads the sync id and installation ids.
	 * Success stores mServerSyncID, mIdA, mIdB and mIdU and returns 12.
	 */
	private class CheckSyncAsyncTask extends AsyncTask<String, String, Integer> {

		private ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);

		protected void onPreExecute() {
			// Spinner text names the path in use; onProgressUpdate changes it when REMOTE falls
			// back to the gateway.
			switch (mApplication.getConnection().getConnectionType()) {
			case LAN:
				dialog.setMessage(getString(R.string.connecting_locally));				
				break;
			case REMOTE:
				dialog.setMessage(getString(R.string.connecting_remotely));
				break;
			default:
				if(mApplication.isUsingAlternate()){
					dialog.setMessage(getString(R.string.connecting_through_server_alternate));
				}else{
					dialog.setMessage(getString(R.string.connecting_through_server));	
				}				
			}
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);			
			dialog.show();
			super.onPreExecute();
		}

		protected Integer doInBackground(String... params) {
			String vResponse = "";
			UDPConnection vConn = mApplication.getConnection();
			switch (vConn.getConnectionType()) {
			case REMOTE:
				vResponse = mApplication.getConnection().sendDataAndRcvResp("OPS1/", 2, 500);
				if (vResponse != null) {					
					break;
				}
				publishProgress(getString(R.string.connecting_through_server));	
			case GATEWAY_NODE_JS:
				try {
					mApplication.setConnectionGw();
					vResponse = mApplication.getConnection().sendDataAndRcvResp("OPS1/");
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				// The first gateway failure sets the alternate flag and returns 46, which flips
				// the node server and reconnects; a failure while already on the alternate blocks
				// communications and returns 2.
				if(vResponse == null)
				{
					if (!mApplication.isUsingAlternate()) {
						mApplication.setUsingAlternate(true);
						return 46;
					} else {
						mApplication.setCommunicationsBlocked(true);
						return 2; 
					}					
				}
				if(vResponse.equals("NODATA")){
					mApplication.setCommunicationsBlocked(true);							
					mAlertBox.setTitle(R.string.installation_not_registered_title);
					mAlertBox.setMessage(R.string.installation_not_registered_msg);			
					return 0;
				}
				// Reaching the alternate stores it as nodeServerToUse, so launchConnectionProcess
				// picks it on the next start.
				if (mApplication.isUsingAlternate()) {
					int vAlternate = mApplication.getNodeServerInUse();
					try {
						ContentValues val = new ContentValues();
						val.put("nodeServerToUse", vAlternate);
						mApplication.getDb().update("General", val, null, null);				
					} catch (Exception exp) {
						exp.printStackTrace();						
					}					
				}
				break;
			default:
				vResponse = mApplication.getConnection().sendDataAndRcvResp("OPS1/", 2, 500);
				// No reply on LAN returns 25, which reconnects without the LAN step.
				if (vResponse == null) {
					return 25;
				}
			}		
			String[] vInfo = vResponse.split(",");

			// Needs a reply starting OPOK,OPS1 with at least 12 fields; only the OK_PARAM response
			// code is accepted.
			if ((vResponse.startsWith("OPOK,OPS1")) && (vInfo.length >= 12)) {
				try {
					switch (DirectMessage.getRespCode(vResponse)) {
					case OK_PARAM:
						mServerSyncID = Integer.parseInt(vInfo[2]);
						mIdA = Integer.parseInt(vInfo[7]);
						mIdB = Integer.parseInt(vInfo[8]);
						int rcvdNIDL = Integer.parseInt(vInfo[9]);
						int rcvdNIDM = Integer.parseInt(vInfo[10]);
						int rcvdNIDH = Integer.parseInt(vInfo[11]);
						// Three bytes with the low byte first in the reply: with fields 9, 10, 11
						// holding 1, 2, 3, mIdU is 3*65536 + 2*256 + 1 = 197121.
						mIdU = (rcvdNIDH << 16) + (rcvdNIDM << 8) + rcvdNIDL;
						mApplication.setCommunicationsBlocked(false);
						return 12;							

					default:
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						mApplication.setCommunicationsBlocked(true);
						return 0;
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "CheckSyncAsyncTask. " + e.getMessage());
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					mApplication.setCommunicationsBlocked(true);
					return 0;
				}
			} else {
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);		
				mApplication.setCommunicationsBlocked(true);
				return 0;
			}			
		}
		@Override
		protected void onProgressUpdate(String... values) {
			if (values != null && values.length > 0)
				dialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CheckSyncAsyncTask", e);
			}
			if (result != null)
			{
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * One list entry: display name, icon resource, and the module code that onListItemClick
	 * switches on and forwards as ModuleType.
	 */
	public class ItemHolder{
		private String itemName;
		private int code;
		private int itemIcon;           
		public String getItemName() {
			return itemName;
		}
		public void setItemName(String itemName) {
			this.itemName = itemName;
		}
		public int getItemIcon() {
			return itemIcon;
		}
		public void setItemIcon(int itemIcon) {
			this.itemIcon = itemIcon;
		}
		/**
		 * @return the code
		 */
		public int getItemCode() {
			return code;
		}
		/**
		 * @param itemCode the itemCode to set
		 */
		public void setItemCode(int itemCode) {
			this.code = itemCode;
		}

	}

	/**
	 * Fetches pending alerts with "GSA/" through NMSConnection, clears alertRaisedFlag and shows
	 * one alert per type/zone pair. Dialog ids go through publishProgress so showDialog runs on
	 * the main thread; other alerts go through showAlert. Every path returns 0, which
	 * onPostExecute does not post.
	 */
	private class GetRaisedAlertTask extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog dialog;

		public GetRaisedAlertTask () {
			dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);
		}

		protected void onPreExecute() {	
			dialog.setMessage(getString(R.string.connecting_nexho));			
			dialog.setCancelable(false);	
			dialog.setIndeterminate(true);
			dialog.show();		
			super.onPreExecute();			
		}

		@Override
		protected Integer doInBackground(String ... AlertInfo) {
			String sAlert = new NMSConnection(Prefs.getIdu(MainActivity.this)).sendtoNMSandRcvResp("GSA/", "");
			if (sAlert == null) {
				this.publishProgress(DIALOG_SVR_COMM_ERROR);
				return 0;
			} else {
				// The flag is cleared once any reply arrives, even one that then fails the format
				// check, so onResume skips the fetch until the flag is set again.
				clearNotification();
				if (checkAlertFormat(sAlert)) {
					List<Integer> vAlertTypes = parseAlertTypes(sAlert);
					List<Integer> vZoneIds = parseZoneIds(sAlert);				
					int vAmount = vAlertTypes.size();				
					String vZoneName;
					String vSensorName;
					// Types and zones must pair one to one; otherwise the server error dialog is
					// shown.
					if (vZoneIds == null || vAmount != vZoneIds.size()) {
						this.publishProgress(DIALOG_SVR_COMM_ERROR);
						return 0;
					}							
					for (int vIdx = 0; vIdx < vAmount; vIdx++) {
						int vAlertType = vAlertTypes.get(vIdx);
						int vZoneId = vZoneIds.get(vIdx);
						// 231 and 232 map to the connection dialogs, 225 to 227 to fixed wind and
						// sun texts; any other type names its sensor and zone and sets state 3 on
						// the matching SecurityModule rows.
						if (vAlertType == 231) {
							this.publishProgress(DIALOG_CONNECTION_RESTORED);
						} else if (vAlertType == 232) {
							this.publishProgress(DIALOG_CONNECTION_LOST);
						} else if (vAlertType == 225) {
							showAlert(R.string.sensor_wind, getString(R.string.gcmalert_viento));
						} else if (vAlertType == 226) {
							showAlert(R.string.sensor_sun, getString(R.string.gcmalert_sol));
						} else if (vAlertType == 227) {
							showAlert(R.string.sensor_sun, getString(R.string.gcmalert_no_sol));
						} else {			
							vZoneName = Zone.getZoneName(mApplication.getDb(), Zone.TYPE_ZONE, vZoneId);
							vSensorName = Sensor.getSensorTypeNoGenericsAsString(MainActivity.this, vAlertType);
							showAlert(R.string.recv_alert_title, String.format(getString(R.string.recv_alert_msg), vSensorName, vZoneName));
							// The where clause is built from the two parsed integers, so every row
							// matching both module type and zone gets state 3.
							String WHERE = "moduleType" + "=" + String.valueOf(vAlertType) +
									" AND " + "associatedZone" + "=" + String.valueOf(vZoneId);
							ContentValues val = new ContentValues();
							val.put("state", 3);									
							mApplication.getDb().update("SecurityModule", val, WHERE, null);
						}					
					}
				} else {
					return 0;
				}					
			}
			return 0;			
		}

		/**
		 * Fills mAlertBox and shows it in one step on the UI thread, so that each alert keeps its own
		 * title and message.
		 */
		private void showAlert(final int title, final String message) {
			runOnUiThread(new Runnable() {
				public void run() {
					mAlertBox.setTitle(title);
					mAlertBox.setMessage(message);
					if (!isFinishing())
						mAlertBox.show();
				}
			});
		}

		/**
		 * Resets alertRaisedFlag in the preferences with a synchronous commit.
		 */
		private void clearNotification(){
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);		
			SharedPreferences settings = Prefs.get(MainActivity.this);
			SharedPreferences.Editor editor;
			editor = settings.edit();
			editor.putBoolean("alertRaisedFlag", false);
			editor.commit();
		}

	    @Override		
	    protected void onProgressUpdate(Integer... progress) {
			if (progress != null && progress.length > 0) {
				try {
					showDialog(progress[0]);
				} catch (Exception e) {
					Log.e(LOG_TAG, "GetRaisedAlertTask", e);
				}
			}
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "GetRaisedAlertTask", e);
			}
			super.onPostExecute(result);
		}		
	}
}
