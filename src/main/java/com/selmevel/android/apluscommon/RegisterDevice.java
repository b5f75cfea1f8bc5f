package com.selmevel.android.apluscommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.selmevel.android.common.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports install and signature state to the registration server and maps the reply to OK,
 * NO_NETWORK or SHOULD_EXIT.
 */
public class RegisterDevice extends AsyncTask<Void, Void, Byte> {
    private static final String UTF8 = "UTF-8";
	/**
	 * These are static, so each new instance overwrites the context and title for every task,
	 * including running ones.
	 */
	private static Context appContext;
	private static String dialogTitle;

	public final static byte OK = 0;
	public final static byte NO_NETWORK = 1;
	public final static byte SHOULD_EXIT = 2;

	public RegisterDevice(Context context, String title) {
		super();
		appContext = context;
		dialogTitle = title;
	}

	@Override
	protected Byte doInBackground(Void... params) {
		boolean isValid = Utils.IsAppSignatureValid(appContext);
		boolean isPlayStore = Utils.InstalledByPlayStore(appContext);
		boolean isDebuggable = Utils.IsDebuggable(appContext);
		JSONObject json;
		try {
			URL url = new URL("https://register.example/CompMan/cregister.php");
			
			// The version stays empty if the package is not found.
			String version = "";
			try
			{
			    PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			    version = pInfo.versionName;
			}
			catch (PackageManager.NameNotFoundException ignored) {}

			String deviceid = Utils.getDeviceId(appContext);
			List<Pair<String, String>> par = new ArrayList<Pair<String, String>>();
			par.add(new Pair<String, String>("p0", dialogTitle + ""));
			par.add(new Pair<String, String>("p1", isValid ? "1":"0"));
			par.add(new Pair<String, String>("p2", isPlayStore ? "1":"0"));
			par.add(new Pair<String, String>("p3", isDebuggable ? "1":"0"));
			// p4 is sent only for non-store installs, and only when the installer string is
			// non-empty.
			if (!isPlayStore) {
				String str = Utils.InstalledByPlayStoreString(appContext);				
				if (str != null && !str.isEmpty())
					par.add(new Pair<String, String>("p4", Utils.InstalledByPlayStoreString(appContext)));
			}
			par.add(new Pair<String, String>("appVersion", version));
			par.add(new Pair<String, String>("id", deviceid));
							

			// open a connection to the registration server
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			// Reads wait up to 10 s and connects up to 15 s. Exceeding either ends in NO_NETWORK
			// through the catch.
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true); conn.setDoOutput(true);
			OutputStream oStream = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oStream, UTF8));
            writer.write(Utils.getQuery(par));
            writer.flush(); writer.close(); oStream.close();
            conn.connect();

            InputStream iStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, UTF8));
            String data = null; String page = "";
            while (((data = reader.readLine()) != null))
            	page += data + "\n";
			conn.disconnect();
			// A reply that is not valid JSON also lands in the catch as NO_NETWORK.
			json = new JSONObject(page);
		}
		catch (Exception e) {e.printStackTrace(); return NO_NETWORK;}
		if (json != null)
			try {
				// A missing code or result field counts as NO_NETWORK. Any code other than 0, 8 or
				// 9 means exit.
				switch (json.getInt("code")) {
				case 0: break; // data send correctly
				case 8:
					// info message from the server
					Utils.SHOULD_SHOW_MESSAGE = true;
					Utils.SHOW_MESSAGE = json.getString("result");
					break;
				// Code 9 shows the message like code 8, but the app must then exit.
				case 9:
					Utils.SHOULD_SHOW_MESSAGE = true;
					Utils.SHOW_MESSAGE = json.getString("result");
					return SHOULD_EXIT;
				default:
					return SHOULD_EXIT;
				}
			} catch (JSONException e) {e.printStackTrace(); return NO_NETWORK;}
		return OK;
	}
	
	@Override
	protected void onPostExecute(Byte result) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		
		super.onPostExecute(result);
		// INVALID is cleared first, so only the outcomes below set it.
		Utils.INVALID = false;
		switch (result.byteValue()) {
		case SHOULD_EXIT:
			// The flag persists, so later runs without network still count as invalid.
			prefs.edit().putBoolean("ShoulExit", true).commit();	
			Utils.INVALID = true;
			break;
		case NO_NETWORK:
			if (prefs.getBoolean("ShoulExit", false)) Utils.INVALID = true;
			break;
		case OK:
		default:
			// A successful reply clears the stored exit flag.
			prefs.edit().putBoolean("ShoulExit", false).commit();
		}
	}
}
