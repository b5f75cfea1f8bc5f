/*
 * Main screen of the exam player. It shows three tab pages (exam files, history and states) in a
 * ViewPager that stays in step with the action bar tabs. It sends every way of adding an exam file
 * into a VcxDownloadAsync task: the launch intent, the local file and folder pickers, the remote
 * dialog, the Google Drive and Dropbox choosers, and the two bundled intro assets. Each task
 * reports back through onVceDownloadUpdate and onVceDownloadEnded, where the result picks an
 * alert, moves a folder batch or the intro chain forward, or opens StartVceActivity.
 * onActivityResult is the second hub: it takes picker results, chains case-study set lets into
 * score screens and refreshes the pages. Fields such as lastFileUri, loadDirFiles, loadingAssets
 * and the Drive client and stream carry state between these callbacks, and some of them survive
 * recreation through the saved instance state.
 */
package com.selmevel.android.compmanplayer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.chooser.android.DbxChooser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.selmevel.android.apluscommon.RegisterDevice;
import com.selmevel.android.aplussettings.MainPrefsActivity;
import com.selmevel.android.common.Utils;
import com.selmevel.android.compmanplayer.addfiles.AddDirActivity;
import com.selmevel.android.compmanplayer.addfiles.AddFileActivity;
import com.selmevel.android.compmanplayer.addfiles.AddFileUtils;
import com.selmevel.android.compmanplayer.countrypicker.CountryPicker;
import com.selmevel.android.compmanplayer.countrypicker.CountryPickerListener;
import com.selmevel.android.vcelibrary.LExams;
import com.selmevel.android.vcelibrary.VCache;
import com.selmevel.android.vcelibrary.Vce;
import com.selmevel.android.vcelibrary.VcxDownloadAsync;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class CompManActivity extends FragmentActivity implements
		ActionBar.TabListener, VcxDownloadAsync.Listener {

	/**
	 * Preference key for the versionCode of the last run; a missing value reads as 0, which
	 * onPostCreate treats as a first run.
	 */
	private static final String LAST_VERSION = "last.run.version";
	/**
	 * Key in the instance state bundle that keeps isFirstRun across recreation, so the
	 * registration form still follows the intro.
	 */
	private static final String IS_FIRST_RUN = "is_first_run";
	/**
	 * Key in the instance state bundle that keeps the intro chain step across recreation.
	 */
	private static final String LOADING_ASSETS = "loading_assets";
	/**
	 * Holds the same text as the literal key written on the first run in onPostCreate.
	 */
	protected static final String INSTALL_DATE = "first.run.date";
	protected static final String INTRO_SHOWN = "intro.shown";
	/**
	 * Keys in the instance state bundle, written in onSaveInstanceState and read in onCreate or
	 * onRestoreInstanceState.
	 */
	private static final String STATE_LASTFILEURI = "lastFileUri";
	private static final String STATE_STARTEDFROMOTHERAPP = "startedFromOtherApp";
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	/**
	 * Preference keys of the registration form. setRegistrationPrefs writes them, askRegistration
	 * reads them to prefill the form, and sendEmail reads them into the message.
	 */
	private static final String STUDENT_NAME = "student_name";
	private static final String STUDENT_COUNTRY_FLAG = "student_country_flag";
	private static final String STUDENT_COUNTRY = "student_country";
	private static final String STUDENT_COURSE1 = "student_course1";
	private static final String STUDENT_COURSE2 = "student_course2";
	private static final String STUDENT_COURSE3 = "student_course3";
	private static final String STUDENT_COURSE4 = "student_course4";
    /**
     * Request codes. Each distinct value selects one branch of the switch in onActivityResult, so
     * two of them must never share a value.
     */
    private static final int DOWNLOADVCE_REQUESTCODE = 1234;
    private static final int DOWNLOADDIR_REQUESTCODE = 1324;
	/**
	 * Results under this code refresh the pages, or end the activity when it was started by
	 * another app.
	 */
	protected static final int UPDATELAYOUT_REQUESTCODE = 2345;
	/**
	 * Results under this code come back from a question screen and lead to the score screen or to
	 * the next case-study set let.
	 */
	protected static final int SHOWSCORE_REQUESTCODE = 5678;
	private static final int DBX_CHOOSER_REQUESTCODE = 3456;
	/**
	 * Passed to DbxChooser when the Dropbox menu entry is picked.
	 */
	private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";

	/**
	 * URI of the file most recently given to a download task. existsFileAlert reuses it for the
	 * overwrite retry, and it is saved across recreation.
	 */
	private String lastFileUri;
	/**
	 * True when the activity was launched with a data URI. It makes an alert's OK button and any
	 * UPDATELAYOUT result finish the activity, so the user returns to the calling app.
	 */
	private boolean startedFromOtherApp;

	/**
	 * Paths still waiting in a folder batch. A non-null value marks a batch as running: the
	 * per-file alerts stay silent and onVceDownloadEnded moves on through loadDir.
	 */
	private Stack<String> loadDirFiles;
	/**
	 * Kept so that the previous progress toast can be cancelled before the next one is shown,
	 * instead of toasts queuing up.
	 */
	private Toast loadDirToast;
	/**
	 * Last path segment of the chosen folder, used as the group name for every file loaded in the
	 * batch.
	 */
	private String currentLoadDirDir;
	/**
	 * File name (last path segment) of the batch file now loading, passed to LExams.changeGroup
	 * when it loads.
	 */
	private String currentLoadDirFile;

	/**
	 * Step of the intro asset chain: 0 idle, 1 while asset 1 loads, 2 while asset 2 loads.
	 * loadIntro moves it forward and existsFileAlert's No button resets it.
	 */
	private int loadingAssets = 0;

	/**
	 * Set on the first launch so that the end of the intro chain opens the registration form once.
	 */
	private boolean isFirstRun = false;
    /**
     * Remote add dialog now open. While it is set and still added, download results go to its
     * alerts instead of the activity's.
     */
    private AddRemoteFragment addRemoteFragment = null;
    /**
     * Built on the first tap of the Drive menu entry and reused for later taps.
     */
    private GoogleApiClient mGoogleApiClient;
    private static final int DRIVE_OPENER_REQUESTCODE = 9876;
    private static final int DRIVE_RESOLUTION_REQUESTCODE = 6789;
    /**
     * The Drive contents, their stream and the Drive file stay open from the open step until
     * googleApiClientDisconnect releases them. This lets an overwrite retry reuse the stream.
     */
    private Contents mGoogleDriveContents;
    private InputStream mGoogleApiStream;
    private DriveFile mGoogleDriveFile;
    /**
     * Spinner shown while Drive contents open; the open callback dismisses it and sets it back to
     * null.
     */
    private ProgressDialog mGoogleDriveProgressDialog;
    /**
     * Used in the feedback email body and in the about dialog title.
     */
    private static final String ApplicationName = "CompMan Tester";

	/**
	 * Registered in onResume and unregistered in onPause. On a media mount or removal it
	 * reinitializes VCache and refreshes all pages.
	 */
	private BroadcastReceiver mStorageListener  = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
			// Uses the application context so the cache does not hold on to this activity.
			VCache.initialize(getApplicationContext());
            updateLayout();
        }
    };

 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.aplus_activity);

	// Restores fields only for keys that are present, so missing keys keep the field defaults. The
	// launch intent check below can still overwrite lastFileUri and startedFromOtherApp.
	if (savedInstanceState != null) {
        if (savedInstanceState.containsKey(STATE_LASTFILEURI)) {
			lastFileUri = savedInstanceState.getString(STATE_LASTFILEURI);
		}
        if (savedInstanceState.containsKey(STATE_STARTEDFROMOTHERAPP)) {
			startedFromOtherApp = savedInstanceState.getBoolean(STATE_STARTEDFROMOTHERAPP);
		}
        if (savedInstanceState.containsKey(LOADING_ASSETS)) {
			loadingAssets = savedInstanceState.getInt(LOADING_ASSETS);
		}
        if (savedInstanceState.containsKey(IS_FIRST_RUN)) {
			isFirstRun = savedInstanceState.getBoolean(IS_FIRST_RUN);
		}
	}

    // This is the page adapter
    FragmentPagerAdapter adapter = new CompManActivityAdapter(getSupportFragmentManager());

    // The view pager
    ViewPager pager = (ViewPager) findViewById(R.id.aplus_Pager);
    // Swiping the pager selects the matching action bar tab; onTabSelected does the reverse for
    // tab taps.
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            getActionBar().setSelectedNavigationItem(position);
        }
    });
	// A limit of 3 keeps all three pages created, so updateLayout can find and refresh every
	// fragment, not only the visible one.
	pager.setOffscreenPageLimit(3);
    pager.setCurrentItem(0);
	
    // Specify that tabs should be displayed in the action bar.
    final ActionBar actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    // onTabSelected uses tab positions 0, 1 and 2 as page indexes, so the tab order must match the
    // page order of the adapter.
    actionBar.addTab(
            actionBar.newTab()
                .setText(R.string.aplusactionbar_examfiles)
                .setTabListener(this));
    actionBar.addTab(
            actionBar.newTab()
                .setText(R.string.aplusactionbar_history)
                .setTabListener(this));
    actionBar.addTab(
            actionBar.newTab()
                .setText(R.string.aplusactionbar_states)
                .setTabListener(this));
    
    // get the intent that launched this activity if any
    if (getIntent().getData() != null) {
		// Clearing the data keeps later reads of this intent from starting the same download
		// again. The URI is still kept in lastFileUri for an overwrite retry.
		startedFromOtherApp = true;
		lastFileUri = getIntent().getData().toString();
    	getIntent().setData(null);
    	VcxDownloadAsync vda = new VcxDownloadAsync(this);
		vda.execute(new String[] {lastFileUri});
	}
    // Registers this activity for the progress callbacks that arrive in onVceDownloadUpdate.
    VcxDownloadAsync.registerUpdateListener(this);
 }

	@Override
	protected void onStart() {
		super.onStart();
		// Reattaches every still-running download task to this instance, so results of downloads
		// started before a recreation reach the live activity. onStop detaches them again.
		ArrayList<VcxDownloadAsync> instances = VcxDownloadAsync.instances();
		if (!instances.isEmpty()) {
			for (VcxDownloadAsync instance : instances) {
				if (instance.getStatus().equals(AsyncTask.Status.RUNNING)) {
					instance.attach(this);
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ArrayList<VcxDownloadAsync> instances = VcxDownloadAsync.instances();
		if (!instances.isEmpty()) {
			for (VcxDownloadAsync instance : instances) {
				if (instance.getStatus().equals(AsyncTask.Status.RUNNING)) {
					instance.detach();
				}
			}
		}
	}

	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the previously serialized current tab position.
		super.onRestoreInstanceState(savedInstanceState);
        // Selecting the saved tab also fires onTabSelected, which moves the pager to the same
        // page.
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            getActionBar().setSelectedNavigationItem(
                savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Serialize the current tab position.
        super.onSaveInstanceState(outState);
		outState.putString(STATE_LASTFILEURI, lastFileUri);
		outState.putBoolean(STATE_STARTEDFROMOTHERAPP, startedFromOtherApp);
		outState.putInt(LOADING_ASSETS, loadingAssets);
		outState.putBoolean(IS_FIRST_RUN, isFirstRun);
		// Saves the action bar's selected index, which onTabSelected keeps equal to the pager
		// page.
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Sets the shared Utils flag on each post-create, before the rest of the app reads it.
		Utils.FREE_VERSION = true;
		super.onPostCreate(savedInstanceState);
		
		// Read saved prefs
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(this);
		// A text size saved as a string is converted to an int value.
		final String TextSizeKey = getString(com.selmevel.android.compmanplayer.R.string.key_textsize);
		// Migrates a text size stored as a string index into a point size. getInt throws
		// ClassCastException only when the stored value is a string. For example "2" becomes
		// 2*4+10 = 18 and "0" becomes 10. An int that is already stored is left as it is.
		if (prefs.contains(TextSizeKey)) {
			try {
				prefs.getInt(TextSizeKey, 0);
			} catch (ClassCastException e) {
				int textsize = Integer.parseInt(prefs.getString(TextSizeKey, "2")) * 4 + 10;
				prefs.edit().remove(TextSizeKey).putInt(TextSizeKey, textsize).commit();
			}
		}

		// lastVersionCode is 0 when the app has never run. currentVersionCode stays 0 if the
		// package lookup fails.
		int lastVersionCode = prefs.getInt(LAST_VERSION, 0);
		int currentVersionCode = 0;
        try {
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
		// First run: creates the device id, stores the install time and version, registers the
		// device in the background and starts the intro chain. The return skips the news dialog.
		if (lastVersionCode == 0) {
            Utils.createDeviceId(this);
			Date currentDate = new Date(System.currentTimeMillis());
			prefs.edit()
			.putLong("first.run.date", currentDate.getTime())
			.putInt(LAST_VERSION, currentVersionCode)
			.commit();
			new RegisterDevice(getApplicationContext(), "").execute();
			isFirstRun = true;
			loadIntro();
			return;
		} else if (currentVersionCode > lastVersionCode) {
			prefs.edit().putInt(LAST_VERSION, currentVersionCode).commit();
			// Display news
			String newsMessage =
                getText(com.selmevel.android.compmanplayer.R.string.news_message).toString();
			// An empty news string skips the dialog completely.
			if (newsMessage.length() > 0) {
				String title = getString(com.selmevel.android.compmanplayer.R.string.news_title);
                try {
                    title += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // shouldn't happen
				}
                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Dialog_Alert)
                    .setIcon(R.drawable.ic_dialog_info)
                    .setTitle(title)
                    .setMessage(newsMessage)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();
                // The message view exists only after show(), so its size is set here. Any failure
                // just keeps the default size.
                try {
                    TextView alertMessage = (TextView)alertDialog.findViewById(android.R.id.message);
                    alertMessage.setTextSize(14);
                } catch (Exception e) {}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.selmevel.android.compmanplayer.R.menu.menu, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Builds a plain-text report of app version, OS release, device, heap limit, screen density,
	 * device id and the stored registration data. It hands the report to a mailto chooser. A
	 * feedback mail ends with a Comments header for the user to write under; a registration mail
	 * has no such header.
	 */
	private void sendEmail(boolean isFeedback) {
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(this);

		String release = "Android " + Build.VERSION.RELEASE;
		// maxMemory is the heap limit the runtime allows this app, not the memory in use.
		String heapSize = Utils.humanReadableByteCount(Runtime.getRuntime()
				.maxMemory(), true);
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;	        	

		String device = manufacturer + " " + model;

		String appVersionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

		StringBuilder message = new StringBuilder();
		message.append("App Version: ");
		message.append(appVersionName);
		message.append(" " + ApplicationName + "\n");
		message.append("OS Version: " + release + "\n");
		message.append("Device: " + device + "\n");
		message.append("Heap: " + heapSize + "\n");
		message.append("Density: " + getResources().getDisplayMetrics().density
				+ "\n");
		message.append("\nDevice Id: " + Utils.getDeviceId(this) + "\n");
		message.append("\nStudent Name: " + prefs.getString(STUDENT_NAME, "") + "\n");
		message.append("Student Country: " + prefs.getString(STUDENT_COUNTRY, "") + "\n");
		message.append("\nCourses selected:\n");
		// Only the courses the user ticked are listed, one tab-indented line each.
		if (prefs.getBoolean(STUDENT_COURSE1, false)) {
			message.append("\t- " + getString(R.string.registration_form_course1) + "\n");
		}
		if (prefs.getBoolean(STUDENT_COURSE2, false)) {
			message.append("\t- " + getString(R.string.registration_form_course2) + "\n");
		}
		if (prefs.getBoolean(STUDENT_COURSE3, false)) {
			message.append("\t- " + getString(R.string.registration_form_course3) + "\n");
		}
		if (prefs.getBoolean(STUDENT_COURSE4, false)) {
			message.append("\t- " + getString(R.string.registration_form_course4) + "\n");
		}
		String subject;
		if (isFeedback) {
			message.append("\nComments:");
			subject = "CompMan Tester Feedback";
		} else {
			subject = "CompMan Tester Registration";
		}
		message.append("\n");

        final String to = "tech.support@vendor.example";
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", to, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
		startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Dispatches on the menu item id. Any id not handled here goes to the superclass, and its
		// return value becomes the result.
		if (item.getItemId() == com.selmevel.android.compmanplayer.R.id.menu_registration) {
			askRegistration();

		} else if (item.getItemId() == com.selmevel.android.compmanplayer.R.id.menu_settings) {
			Intent intent = new Intent(this, MainPrefsActivity.class);
			startActivity(intent);

		} else if (item.getItemId() == com.selmevel.android.compmanplayer.R.id.submenu_addlocal) {
			Intent intent = new Intent(this, AddFileActivity.class);
			// The picker returns the path in the "file" extra, which the DOWNLOADVCE branch of
			// onActivityResult downloads.
			startActivityForResult(intent, DOWNLOADVCE_REQUESTCODE);

		} else if (item.getItemId() == com.selmevel.android.compmanplayer.R.id.submenu_addlocaldir) {
			Intent intent = new Intent(this, AddDirActivity.class);
			// The picker returns the folder in the "dir" extra, which starts a folder batch in
			// onActivityResult.
			startActivityForResult(intent, DOWNLOADDIR_REQUESTCODE);

        } else if (item.getItemId() == com.selmevel.android.compmanplayer.R.id.submenu_addRemote) {
            // Kept in the field so that onVceDownloadEnded routes the download's alerts to it.
            addRemoteFragment = new AddRemoteFragment();
            addRemoteFragment.show(getSupportFragmentManager(), "ADD_REMOTE");

        } else if (item.getItemId() == com.selmevel.android.compmanplayer.R.id.submenu_addDrive) {
            // Kept so the callbacks below can use the activity where "this" means the anonymous
            // class.
            final Activity activity = this;
            // The client is built once. Later taps only call connect again, and each successful
            // connect opens the file picker through onConnected.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                        @Override
                        public void onConnected(Bundle connectionHint) {
							// Opens the Drive file picker limited to files of type
							// application/octet-stream; the chosen file comes back under
							// DRIVE_OPENER_REQUESTCODE. If the picker cannot be launched, the
							// client is disconnected.
							IntentSender intentSender = Drive.DriveApi
								.newOpenFileActivityBuilder()
								.setMimeType(new String[] { "application/octet-stream" })
								.build(mGoogleApiClient);
                            try {
                                startIntentSenderForResult(
                                        intentSender, DRIVE_OPENER_REQUESTCODE, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                googleApiClientDisconnect();
                            }

                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            // With no resolution, Play Services shows its error dialog and the
                            // client is disconnected. Otherwise the resolution screen runs and
                            // reports under DRIVE_RESOLUTION_REQUESTCODE, which reconnects on
                            // success.
                            if (!result.hasResolution()) {
                                GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show();
                                googleApiClientDisconnect();
                            }
                            try {
                                result.startResolutionForResult(activity, DRIVE_RESOLUTION_REQUESTCODE);
                            } catch (IntentSender.SendIntentException e) {
                                googleApiClientDisconnect();
                            }
                        }
                    })
                    .build();
			}
			// Connecting starts the chain: onConnected, then the picker, then onActivityResult.
			mGoogleApiClient.connect();
			
        } else if (item.getItemId() == com.selmevel.android.compmanplayer.R.id.submenu_addDropbox) {
            // Asks Dropbox for the file content instead of a share link; the result link arrives
            // under DBX_CHOOSER_REQUESTCODE.
            DbxChooser chooser = new DbxChooser(DROPBOX_APP_KEY);
			chooser.forResultType(DbxChooser.ResultType.FILE_CONTENT).launch(this, DBX_CHOOSER_REQUESTCODE);

        } else if (item.getItemId() == R.id.menu_intro) {
			loadIntro();

        } else if (item.getItemId() == R.id.menu_feedback) {
			sendEmail(true);

        } else if (item.getItemId() == R.id.menu_about) {
			// Fills the about layout with the app version name (empty if the lookup fails), the
			// Android release and the device maker and model.
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.about,
					new LinearLayout(this), false);

			TextView version = (TextView) layout
			.findViewById(R.id.about_appversion);
			String appVersion = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {}
			version.setText(appVersion);

			TextView vcesupport = (TextView) layout
			.findViewById(R.id.about_vcesupport);
			vcesupport.setText("up to v4.0");

			TextView androidversion = (TextView) layout
			.findViewById(R.id.about_osversion);
			androidversion.setText("Android " + Build.VERSION.RELEASE);

			TextView manufacturer = (TextView) layout
			.findViewById(R.id.about_device);
			manufacturer.setText(Build.MANUFACTURER);

			TextView model = (TextView) layout
			.findViewById(R.id.about_model);
			model.setText(Build.MODEL);
			
			TextView privacy = (TextView) layout
					.findViewById(R.id.about_policy);
			privacy.setMovementMethod(LinkMovementMethod.getInstance());
			privacy.setText("");

			new AlertDialog.Builder(this, R.style.Dialog_Alert)
			.setView(layout)
			.setIcon(R.drawable.ic_dialog_info)
			.setTitle(getText(R.string.aplusmenu_about) + " " + ApplicationName)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();

        } else if (item.getItemId() == R.id.menu_exit) {
			// Asks for confirmation first; only Yes finishes the activity.
			new AlertDialog.Builder(this, R.style.Dialog_Alert)
			.setMessage(R.string.aplusmenu_exit_for_sure)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			}).show();

		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	switch (requestCode) {
        	// Local file picked: download the path from the "file" extra.
        	case DOWNLOADVCE_REQUESTCODE :
        		if (resultCode == Activity.RESULT_OK) {
            		Bundle bundle = intent.getExtras();
            		lastFileUri = bundle.getString("file");
            		VcxDownloadAsync vda = new VcxDownloadAsync(this);
            		vda.execute(new String[] {lastFileUri});
        		}
                break;
        	case DOWNLOADDIR_REQUESTCODE :
        		if (resultCode == Activity.RESULT_OK) {
            		Bundle bundle = intent.getExtras();
            		String dirName = bundle.getString("dir");

            		loadDirFiles = AddFileUtils.getDirFiles(dirName);
            		currentLoadDirDir = Uri.parse(dirName).getLastPathSegment();
            		loadDir();
        		}
                break;
			// Screens started under this code land here whatever their resultCode. A launch from
			// another app ends here, so the user returns to the caller.
			case UPDATELAYOUT_REQUESTCODE :
        		if (startedFromOtherApp) {
        			finish();
        		} else {
        			updateLayout();
        		}
        		break;
    		case SHOWSCORE_REQUESTCODE :
    			// Reads the results of a finished question screen. elapsedTime starts at 0 and
    			// adds the value from the extras.
    			int elapsedTime, examNr, setletNr, nrOfQuestions, wrongCount;
    			elapsedTime = 0;
    			int rangeStart, rangeNumber;
    			long seed;
    			int[] sectionNr;

    			// Without an OK result or an exam in memory there is nothing to score, so the
    			// pages are only refreshed.
    			if (resultCode == Activity.RESULT_OK && Vce.STATIC_IN_MEMORY != null) {
    				Bundle bundle = intent.getExtras();
    				elapsedTime += bundle.getInt("elapsedTime");
    				examNr = bundle.getInt("examNr");
    				setletNr = bundle.getInt("setletNr");
    				nrOfQuestions = bundle.getInt("nrOfQuestions");
    				wrongCount = bundle.getInt("wrongCount");
    				rangeStart = bundle.getInt("rangeStart");
    				rangeNumber = bundle.getInt("rangeNumber");
    				seed = bundle.getLong("seed");
    				sectionNr = bundle.getIntArray("sectionNr");
                    Vce vce = Vce.STATIC_IN_MEMORY;
                	Intent showScoreIntent = new Intent(this, ShowScoreActivity.class);
                	// For example, with nrOfSetLets = 3, set let 0 or 1 opens the question screen
                	// for set let 1 or 2, and only set let 2 reaches the score screen.
                	if (vce.isCaseStudyBased() && examNr > -1 && showScoreIntent != null) {
                		// For case-study exams, only the last set let gets the final score screen.
                		// Earlier set lets start the questions of the next set let number under
                		// SHOWSCORE_REQUESTCODE, so the result comes back to this case again.
                		// That branch does not pass elapsedTime.
                		if (setletNr == vce.exam(examNr).nrOfSetLets() - 1) { // Don't allow resume on caselet mode
                			showScoreIntent.putExtra("elapsedTime", elapsedTime);
                			showScoreIntent.putExtra("examNr", examNr);
                			showScoreIntent.putExtra("nrOfQuestions", nrOfQuestions);
                			showScoreIntent.putExtra("wrongCount", wrongCount);
                			showScoreIntent.putExtra("rangeStart", rangeStart);
                			showScoreIntent.putExtra("rangeNumber", rangeNumber);
                			showScoreIntent.putExtra("seed", seed);
                			showScoreIntent.putExtra("sectionNr", sectionNr);
                			startActivityForResult(showScoreIntent, UPDATELAYOUT_REQUESTCODE);
                		} else {
    	            		// We have just passed a case study set let.
    	            		showScoreIntent.setClass(this, ShowQuestionsActivity.class);
    	            		showScoreIntent.putExtra("examNr", examNr);
    	            		setletNr++;
    	            		showScoreIntent.putExtra("setletNr", setletNr);
    	            		showScoreIntent.putExtra("nrOfQuestions", nrOfQuestions);
    	            		showScoreIntent.putExtra("wrongCount", wrongCount);
    	            		showScoreIntent.putExtra("rangeStart", rangeStart);
    	            		showScoreIntent.putExtra("rangeNumber", rangeNumber);
    	            		showScoreIntent.putExtra("seed", seed);
    	            		showScoreIntent.putExtra("sectionNr", sectionNr);
    	            		startActivityForResult(showScoreIntent, SHOWSCORE_REQUESTCODE);
                		}
                	} else {
                		showScoreIntent.putExtra("elapsedTime", elapsedTime);
                		showScoreIntent.putExtra("examNr", examNr);
                		showScoreIntent.putExtra("nrOfQuestions", nrOfQuestions);
                		showScoreIntent.putExtra("wrongCount", wrongCount);
                		showScoreIntent.putExtra("rangeStart", rangeStart);
                		showScoreIntent.putExtra("rangeNumber", rangeNumber);
                		showScoreIntent.putExtra("seed", seed);
                		showScoreIntent.putExtra("sectionNr", sectionNr);
                		startActivityForResult(showScoreIntent, UPDATELAYOUT_REQUESTCODE);
                	}
                    
                } else {
                	updateLayout();
                }
                break;
            // Dropbox file chosen: only links ending in .vcx are downloaded.
            case DBX_CHOOSER_REQUESTCODE:
                if (resultCode == Activity.RESULT_OK) {
                    DbxChooser.Result result = new DbxChooser.Result(intent);
                    lastFileUri = result.getLink().toString();
                    // The extension is the text after the last dot, lowercased with Locale.US:
                    // ".../Exam1.VCX" gives "vcx". With no dot, lastIndexOf gives -1, so the whole
                    // link is compared and the check fails.
                    String ext = lastFileUri.substring(lastFileUri.lastIndexOf(".") + 1 , lastFileUri.length());
                    ext = ext.toLowerCase(Locale.US);
                    if (ext.equals("vcx")) {
                        VcxDownloadAsync vda = new VcxDownloadAsync(this);
                        vda.execute(new String[] {lastFileUri});
                    } else {
                        Toast.makeText(this, R.string.dropbox_not_vcx_file, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // A cancelled or failed Drive pick releases the client so it does not stay connected.
            case DRIVE_OPENER_REQUESTCODE :
                if (resultCode != RESULT_OK) {
                    googleApiClientDisconnect();
                    break;
                }
                // Drive flow: read the metadata, reject folders, show the spinner, open the
                // contents read-only, then give their stream to a download task. Each failure
                // shows a toast and releases the Drive resources.
                final DriveId driveId = intent
                    .getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
                final Activity activity = this;
                ResultCallback<DriveResource.MetadataResult> getMetadataResultCallback =
                    new ResultCallback<DriveResource.MetadataResult>() {
					@Override
					public void onResult(DriveResource.MetadataResult result) {
						if (!result.getStatus().isSuccess()) {
                            showMessage(R.string.googledrive_probmetadata);
                            googleApiClientDisconnect();
							return;
						}
						Metadata metadata = result.getMetadata();
						if (metadata.isFolder()) {
							showMessage(R.string.googledrive_isfolder);
                            googleApiClientDisconnect();
							return;
						}
                        final String fileName = metadata.getTitle();
                        ResultCallback<DriveApi.ContentsResult> openContentsResultCallback =
                            new ResultCallback<DriveApi.ContentsResult>() {

                            @Override
                            public void onResult(
                                    com.google.android.gms.drive.DriveApi.ContentsResult result) {
                                // Dismissed before the status check, so the spinner goes away on
                                // success and on failure alike.
                                if (mGoogleDriveProgressDialog != null) {
                                    mGoogleDriveProgressDialog.dismiss();
                                    mGoogleDriveProgressDialog = null;
                                }
                                if (!result.getStatus().isSuccess()) {
                                    showMessage(R.string.googledrive_probopen);
                                    googleApiClientDisconnect();
                                    return;
                                }
                                // The contents and stream are kept in fields instead of being
                                // closed here. googleApiClientDisconnect releases them later, and
                                // an overwrite retry can reuse the stream.
                                mGoogleDriveContents = result.getContents();
                                mGoogleApiStream = mGoogleDriveContents.getInputStream();
                                // A made-up URI that carries the Drive title as the file name; the
                                // bytes come from the stream passed to the task, not from this
                                // URI.
                                lastFileUri = "driveid://localhost/" + fileName;
                                VcxDownloadAsync vda = new VcxDownloadAsync(activity, mGoogleApiStream);
                                vda.execute(new String[] {lastFileUri});
                            }
                        };
                        mGoogleDriveProgressDialog = new ProgressDialog(activity, R.style.Dialog_Alert);
                        mGoogleDriveProgressDialog.setCancelable(false);
                        mGoogleDriveProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mGoogleDriveProgressDialog.setMessage(getText(R.string.googledrive_retrieving));
                        mGoogleDriveProgressDialog.show();
						mGoogleDriveFile = Drive.DriveApi.getFile(mGoogleApiClient, driveId);
						mGoogleDriveFile.openContents(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null)
								.setResultCallback(openContentsResultCallback);
					}
				};
				// The metadata request runs only while the client is connected; otherwise the pick
				// is dropped.
				if (mGoogleApiClient.isConnected()) {
					DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, driveId);
					file.getMetadata(mGoogleApiClient)
							.setResultCallback(getMetadataResultCallback);
				}
				break;
            // After a successful resolution, reconnecting leads to onConnected, which opens the
            // picker again.
            case DRIVE_RESOLUTION_REQUESTCODE :
                if (resultCode == RESULT_OK) {
                    mGoogleApiClient.connect();
                }
                break;
    	}
    }

    /**
     * Runs one step of a folder batch per call. onVceDownloadEnded calls it after every result
     * until the stack is empty. For example, with 3 paths the toasts read "3 more files", "2 more
     * files", "1 more file", and the fourth call ends the batch.
     */
    private void loadDir() {
    	// Ending a batch clears the update listeners and the batch fields. Setting loadDirFiles
    	// back to null turns the per-file alerts on again.
    	if (loadDirFiles == null || loadDirFiles.isEmpty()) {
    		VcxDownloadAsync.clearUpdateListeners();
    		loadDirFiles = null;
    		currentLoadDirDir = null;
    		currentLoadDirFile = null;
    		// The last file's group was set after the last refresh.
    		updateLayout();
    	} else {
      		// Cancels the previous toast so the counts do not pile up while files load quickly.
      		if (loadDirToast != null) {
        		loadDirToast.cancel();
      		}  		
    		// The count includes the file about to be popped.
    		String toast = "" + loadDirFiles.size();
    		if (loadDirFiles.size() > 1) {
    			toast += " more files to load...";
    		} else {
    			toast += " more file to load...";
    		}
    		loadDirToast = Toast.makeText(this, toast, Toast.LENGTH_SHORT);
    		loadDirToast.show();
    		currentLoadDirFile = loadDirFiles.pop();
    		lastFileUri = "file://" + currentLoadDirFile;
    		currentLoadDirFile = Uri.parse(currentLoadDirFile).getLastPathSegment();
    		VcxDownloadAsync vda = new VcxDownloadAsync(this);
    		vda.execute(new String[] {lastFileUri});
    	}
    }

	/**
	 * Stores all registration fields in one synchronous commit, so sendEmail can read them right
	 * away.
	 */
	private void setRegistrationPrefs(String name, String country,
			String countryFlag, boolean course1, boolean course2, boolean course3, boolean course4) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit()
				.putString(STUDENT_NAME, name)
				.putString(STUDENT_COUNTRY, country)
				.putString(STUDENT_COUNTRY_FLAG, countryFlag)
				.putBoolean(STUDENT_COURSE1, course1)
				.putBoolean(STUDENT_COURSE2, course2)
				.putBoolean(STUDENT_COURSE3, course3)
				.putBoolean(STUDENT_COURSE4, course4).commit();
	}

	/**
	 * Shows the registration form prefilled from the stored preferences, with the device id and a
	 * country picker. OK saves the values and starts the registration email.
	 */
	private void askRegistration() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(
				R.layout.registration_form, new LinearLayout(this), false);

		TextView deviceId = (TextView) layout
				.findViewById(R.id.registration_form_device_id);
		deviceId.setText(Utils.getDeviceId(this));
		
		// The country code from the picker is turned into a drawable name: "DE" gives "flag_de".
		// getIdentifier returns 0 when no such drawable exists, and 0 shows no flag. The name is
		// also kept in the hidden flag field so it is saved on OK.
		View.OnClickListener countryClick = new View.OnClickListener() {
                @SuppressLint("DefaultLocale")
				public void onClick(View v) {
                    final CountryPicker picker = CountryPicker.newInstance("Select Country");
                    picker.setListener(new CountryPickerListener() {
                        @Override
						public void onSelectCountry(String name, String code) {
                            TextView country = (TextView) layout.findViewById(R.id.registration_form_student_country);
                            country.setText(name);
                            TextView countryFlag = (TextView) layout.findViewById(R.id.registration_form_student_country_flag);
                            countryFlag.setText("flag_" + code.toLowerCase(Locale.US));
                            int flagId = getResources()
                                .getIdentifier(countryFlag.getText().toString(), "drawable", getPackageName());
                            country.setCompoundDrawablesWithIntrinsicBounds(0, 0, flagId, 0);
							picker.dismiss();
						}
                    });
                    picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                }
            };
		
		ImageView countryMore = (ImageView) layout
				.findViewById(R.id.registration_form_student_country_more);
		countryMore.setOnClickListener(countryClick);

		// Looks up the platform's holo dark checkbox drawable by name, so all four boxes share
		// that look.
		int checkButtonDrawable = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
		CheckBox course1 = (CheckBox) layout
				.findViewById(R.id.registration_form_course1);
		CheckBox course2 = (CheckBox) layout
				.findViewById(R.id.registration_form_course2);
		CheckBox course3 = (CheckBox) layout
				.findViewById(R.id.registration_form_course3);
		CheckBox course4 = (CheckBox) layout
				.findViewById(R.id.registration_form_course4);
		course1.setButtonDrawable(checkButtonDrawable);
		course2.setButtonDrawable(checkButtonDrawable);
		course3.setButtonDrawable(checkButtonDrawable);
		course4.setButtonDrawable(checkButtonDrawable);
		course1.setChecked(prefs.getBoolean(STUDENT_COURSE1, false));
		course2.setChecked(prefs.getBoolean(STUDENT_COURSE2, false));
		course3.setChecked(prefs.getBoolean(STUDENT_COURSE3, false));
		course4.setChecked(prefs.getBoolean(STUDENT_COURSE4, false));
        
		EditText name = (EditText) layout
				.findViewById(R.id.registration_form_student_name);
		name.setText(prefs.getString(STUDENT_NAME, ""));

		TextView country = (TextView) layout
				.findViewById(R.id.registration_form_student_country);
		// Falls back to the default country and flag resources when nothing has been stored.
		country.setText(prefs.getString(          
				STUDENT_COUNTRY, getString(R.string.def_country)));
		country.setOnClickListener(countryClick);

		TextView countryFlag = (TextView) layout
				.findViewById(R.id.registration_form_student_country_flag);
		countryFlag.setText(prefs.getString(
				STUDENT_COUNTRY_FLAG, getString(R.string.def_country_flag)));

		int flagId = getResources()
				.getIdentifier(countryFlag.getText().toString(), "drawable",	getPackageName());
		country.setCompoundDrawablesWithIntrinsicBounds(0, 0, flagId, 0);

        // Not cancelable, so only the buttons close the form. Cancel keeps the default dismiss
        // behavior.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Alert);
        builder
			.setCancelable(false)
			.setView(layout)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok, null);

		final AlertDialog registrationForm = builder.create();
		registrationForm.show();
		// The positive listener is replaced after show(), because getButton returns the button
		// only once the dialog is shown. This handler runs instead of the default one and
		// dismisses the dialog itself.
		registrationForm.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current form values from the layout when OK is pressed, not the values
				// it was prefilled with.
				EditText name = (EditText) layout
						.findViewById(R.id.registration_form_student_name);
				TextView country = (TextView) layout
						.findViewById(R.id.registration_form_student_country);
				TextView countryFlag = (TextView) layout
						.findViewById(R.id.registration_form_student_country_flag);
				
				CheckBox course1 = (CheckBox) layout.findViewById(R.id.registration_form_course1);
				CheckBox course2 = (CheckBox) layout.findViewById(R.id.registration_form_course2);
				CheckBox course3 = (CheckBox) layout.findViewById(R.id.registration_form_course3);
				CheckBox course4 = (CheckBox) layout.findViewById(R.id.registration_form_course4);
				setRegistrationPrefs(
						name.getText().toString(),
						country.getText().toString(),
						countryFlag.getText().toString(),
						course1.isChecked(),
						course2.isChecked(),
						course3.isChecked(),
						course4.isChecked());
				// Runs after setRegistrationPrefs because sendEmail reads the registration fields
				// back from preferences.
				sendEmail(false);
				registrationForm.dismiss();
			}
		});
	}

	/**
	 * Intro chain. On the first run, or from the menu with loadingAssets = 0, asset 1 starts and
	 * the step becomes 1. An OK download calls this again, so step 1 starts asset 2. The next OK
	 * resets the step to 0 and opens the registration form if this is the first run.
	 */
	private void loadIntro() {
		switch (loadingAssets) {
		case 0:
			loadingAssets = 1;
			loadAsset1();
			break;
		case 1:
			loadingAssets = 2;
			loadAsset2();
			break;
		default:
			loadingAssets = 0;
			if (isFirstRun) {
				isFirstRun = false;
				askRegistration();
			}
			break;
		}
	}

	/**
	 * The asset URI comes from a string resource. It is kept in lastFileUri so an overwrite can
	 * retry it, and the launch intent data is cleared.
	 */
	private void loadAsset1() {
		VcxDownloadAsync downloadAsync = new VcxDownloadAsync(this);
		lastFileUri = getString(R.string.load_asset1);
		getIntent().setData(null);
		downloadAsync.execute(new String[] {lastFileUri});
	}

	private void loadAsset2() {
		VcxDownloadAsync downloadAsync = new VcxDownloadAsync(this);
		lastFileUri = getString(R.string.load_asset2);
		getIntent().setData(null);
		downloadAsync.execute(new String[] {lastFileUri});
	}

	/**
	 * A titleid or msgid of 0 leaves out the title or message. OK finishes the activity when it
	 * was started from another app.
	 */
	private void showAlert(int titleid, int msgid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Alert);
        builder
            .setIcon(R.drawable.ic_dialog_alert)
            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
    				if (startedFromOtherApp) {
    					finish();
    				}
    				dialog.dismiss();
                }
        	});
        if (titleid != 0) {
        	builder.setTitle(titleid);
        }
        if (msgid != 0) {
        	builder.setMessage(msgid);
        }
        builder.show();
    }

	/**
	 * Like the invalid file and extension alerts, this stays silent while a folder batch is
	 * running.
	 */
	private void unsupportedVersionAlert()	{
        if (loadDirFiles == null) {
        	showAlert(R.string.aplus_unsupported, R.string.aplus_unsupportedmsg);
        }
	}

	private void invalidFileAlert() {
        if (loadDirFiles == null) {
        	showAlert(R.string.aplus_localinvalid, R.string.aplus_localinvalidmsg);
        }
	}

	private void invalidExtensionAlert() {
        if (loadDirFiles == null) {
        	showAlert(R.string.aplus_extensioninvalid, R.string.aplus_extensioninvalidmsg);
        }
	}
	
	/**
	 * Has no batch check, so an invalid URL alert shows even during a folder batch.
	 */
	private void invalidUrlAlert() {
        showAlert(R.string.aplus_urlinvalid, R.string.aplus_urlinvalidmsg);
	}

	/**
	 * No ends the intro chain, releases the Drive resources and closes the activity if another app
	 * started it. Yes downloads lastFileUri again with overwrite set.
	 */
	private void existsFileAlert() {
        if (loadDirFiles == null) {
            final Activity activity = this;
            new AlertDialog.Builder(this, R.style.Dialog_Alert)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.aplus_localexists)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	loadingAssets = 0;
                        googleApiClientDisconnect();
        				if (startedFromOtherApp) {
                    		finish();
                    	}
        				dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	VcxDownloadAsync vda;
                        // Overwriting a Drive file reuses the stream kept open after RESULT_EXISTS.
                        // Without it the retry would download from lastFileUri alone.
                        if (mGoogleApiStream != null) {
                            vda = new VcxDownloadAsync(activity, mGoogleApiStream);
                        } else {
                            vda = new VcxDownloadAsync(activity);
                        }
                    	vda.overwrite();
                		vda.execute(new String[] {lastFileUri});
                    }
                }).show();
        }
	}

    /**
     * This will close stream and disconnect GoogleApiClient
     */
    private void googleApiClientDisconnect() {
        // Every step checks for null, so this can be called when nothing is open or called twice.
        if (mGoogleApiStream != null) {
            try {
                mGoogleApiStream.close();
            } catch (IOException e) {}
            mGoogleApiStream = null;
        }
        if (mGoogleApiClient != null) {
            if (mGoogleDriveFile != null && mGoogleDriveContents != null) {
                // discardContents completes asynchronously; its callback clears the file and
                // contents fields once Drive answers.
                try {
                    mGoogleDriveFile.discardContents(mGoogleApiClient, mGoogleDriveContents)
                            .setResultCallback(new ResultCallback<Status>() {
								@Override
								public void onResult(Status result) {
                                    if (mGoogleDriveFile != null) {
                                        mGoogleDriveFile = null;
                                    }
                                    if (mGoogleDriveContents != null) {
                                        mGoogleDriveContents = null;
                                    }
								}
							});
                } catch (Exception e) {
                    if (mGoogleDriveContents != null) {
                        mGoogleDriveContents = null;
                    }
                    if (mGoogleDriveFile != null) {
                        mGoogleDriveFile = null;
                    }
                }
            } else {
                if (mGoogleDriveContents != null) {
                    mGoogleDriveContents = null;
                }
                if (mGoogleDriveFile != null) {
                    mGoogleDriveFile = null;
                }
            }
            mGoogleApiClient.disconnect();
        }
    }

    private void showMessage(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

	@Override
	protected void onPause() {
		super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        unregisterStorageListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
 		// Reinitializes the cache on every resume, so storage changes made while paused are picked
 		// up.
 		VCache.initialize(getApplicationContext());
        registerStorageListener();
	}

    private void registerStorageListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: data URI, and a filter without this scheme would not
        // match them.
        filter.addDataScheme("file");
        registerReceiver(mStorageListener, filter);
    }

    private void unregisterStorageListener() {
		unregisterReceiver(mStorageListener);
    }

	@Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Moves the pager to the tapped tab's position, the reverse of the pager's page listener.
        ViewPager pager = (ViewPager) findViewById(R.id.aplus_Pager);
        pager.setCurrentItem(tab.getPosition());
    }

	@Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	/**
	 * Refreshes each of the three pages that the fragment manager holds. getFragments can be null
	 * before any fragment is added, and the list can contain null entries, which fail every
	 * instanceof check. If a type appears more than once, the last one in the list is refreshed.
	 */
	protected void updateLayout() {
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		if (fragments != null) {
			ExamsFragment fexams = null;
			HistoryFragment fhistory = null;
			StatesFragment fstates = null;
			for (Fragment f : fragments) {
				if (f instanceof ExamsFragment) {
					fexams = (ExamsFragment) f;
				} else if (f instanceof HistoryFragment) {
					fhistory = (HistoryFragment) f;
				} else if (f instanceof StatesFragment) {
					fstates = (StatesFragment) f;
				}
			}
			if (fexams != null) {
				fexams.updateLayout();
			}
			if (fhistory != null) {
				fhistory.updateLayout();
			}
			if (fstates != null) {
				fstates.updateLayout();
			}
		}
	}

	@Override
	public void onVceDownloadUpdate() {
		// Called by download tasks while they work, so the pages show progress as it happens.
		updateLayout();
	}

	@Override
	public void onVceDownloadEnded(int result) {
		// A remote dialog the user closed no longer takes the alerts of later downloads.
		if (addRemoteFragment != null && !addRemoteFragment.isAdded()) {
			addRemoteFragment = null;
		}
		switch (result) {
		// RESULT_EXISTS does not disconnect Drive, so the open Drive stream is still there if the user
		// chooses to overwrite in existsFileAlert. All other results below release it.
		case VcxDownloadAsync.RESULT_EXISTS:
            // While the remote dialog is open, its alerts replace the activity's. An existing file
            // keeps the Drive stream open for the overwrite choice.
            if (addRemoteFragment != null) {
                addRemoteFragment.existsFileAlert();
            } else {
			    existsFileAlert();
            }
			break;
		case VcxDownloadAsync.RESULT_ERROR:
            if (addRemoteFragment != null) {
                addRemoteFragment.invalidFileAlert();
            } else {
			    invalidFileAlert();
            }
            googleApiClientDisconnect();
			break;
		// A successful remote download closes the remote dialog and drops the reference to it.
		case VcxDownloadAsync.RESULT_OK:
            if (addRemoteFragment != null) {
                addRemoteFragment.dismiss();
                addRemoteFragment = null;
            }
            googleApiClientDisconnect();
			break;
		case VcxDownloadAsync.UNSUPPORTED_ERROR:
            if (addRemoteFragment != null) {
                addRemoteFragment.unsupportedVersionAlert();
            } else {
			    unsupportedVersionAlert();
            }
            googleApiClientDisconnect();
			break;
		case VcxDownloadAsync.INVALID_EXTENSION:
            if (addRemoteFragment != null) {
                addRemoteFragment.invalidExtensionAlert();
            } else {
			    invalidExtensionAlert();
            }
            googleApiClientDisconnect();
			break;
		case VcxDownloadAsync.INVALID_URL:
            if (addRemoteFragment != null) {
                addRemoteFragment.invalidUrlAlert();
            } else {
			    invalidUrlAlert();
            }
            googleApiClientDisconnect();
			break;
		}
        // While a directory batch is active, every download result moves on to the next file,
        // whatever the result was. The per-file alerts stay silent because each one checks
        // loadDirFiles. After the last file the stack is empty but not null, so loadDir runs once
        // more to end the batch. Only a loaded file joins the folder's group.
        if (loadDirFiles != null) {
			// The group name comes from the folder, for example "exams" for every file of the
			// batch.
			if (result == VcxDownloadAsync.RESULT_OK) LExams.changeGroup(this, currentLoadDirFile, currentLoadDirDir);
        	loadDir();
        } else if (result == VcxDownloadAsync.RESULT_OK) {
			if (loadingAssets > 0) {
				loadIntro();
			} else {
				VcxDownloadAsync.clearUpdateListeners();
				lastFileUri = null;
                Intent intent = new Intent(this, StartVceActivity.class);
                if (intent != null && ValidateVcx.isValid(this, intent, UPDATELAYOUT_REQUESTCODE)) {
                	startActivityForResult(intent,	UPDATELAYOUT_REQUESTCODE);
                }
			}
		}
	}
}
