/*
 * Shared helpers for Robolectric tests of the main screen. device() prepares the sandbox, exam()
 * and file() write small two-question exam files, and launch() starts CompManActivity and lets its
 * main-thread work run. The other helpers find fragments, read list rows and texts, and press
 * buttons in the dialog on screen. launch(), remote() and confirm() all end with settle(), so a
 * caller always sees the screen after the work its action posted. device() belongs before
 * launch(), because it clears static download listeners and instances that would otherwise stay in
 * the JVM from an earlier test.
 */
package com.selmevel.android.compmanplayer;

import static com.selmevel.android.vcelibrary.VceWriter.q0;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmevel.android.vcelibrary.VcxDownloadAsync;
import com.selmevel.android.vcelibrary.VceWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** What the main screen's tests share: a device, exam files, the screen and its dialogs. */
final class Screens {
	/**
	 * Indexed by remote(slot): slot 0 is R.id.rlayer1_0 and slot 4 is R.id.rlayer1_4; any other
	 * slot throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] SLOTS = { R.id.rlayer1_0, R.id.rlayer1_1, R.id.rlayer1_2, R.id.rlayer1_3, R.id.rlayer1_4 };

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** Background work runs at once; the main thread's part runs in settle(). */
	static void device() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		VcxDownloadAsync.clearUpdateListeners();
		VcxDownloadAsync.instances().clear();
		// A fixed id, so anything the app derives from the device id is the same on every run.
		Settings.Secure.putString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c3b9d2f4e67");
	}

	/**
	 * Idles the main looper ten times, so work posted while earlier posted work runs also gets
	 * done before the test looks at the screen.
	 */
	static void settle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static byte[] exam(String number) {
		// vcx(null, 0, 0, null) leaves the file unrestricted. The header holds pass mark 700 and
		// 90 minutes, and the one exam "E" has two two-choice questions whose right answers are
		// choices 0 and 1.
		return new VceWriter(20).vcx(null, 0, 0, null).header(number, "Title " + number, 700, 90, "1.0")
				.exam("E", q0("Q1?", 0, "a", "b"), q0("Q2?", 1, "a", "b")).toBytes();
	}

	static File file(File dir, String name) throws Exception {
		// Creates the directory if needed. The file's name is also its exam number, and an
		// existing file is overwritten.
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(exam(name));
		}
		return f;
	}

	/** The main screen, after its first run unless firstRun; intent null is the launcher's. */
	static CompManActivity launch(Intent intent, boolean firstRun) {
		if (!firstRun) {
			// commit() writes synchronously, so the stored version is already in place when
			// onCreate runs during setup().
			PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putInt("last.run.version", 1).commit();
		}
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// setClass is set on a passed-in intent as well; the caller's intent is changed in place.
		intent.setClass(ctx(), CompManActivity.class);
		CompManActivity a = Robolectric.buildActivity(CompManActivity.class, intent).setup().get();
		settle();
		return a;
	}

	static <T extends Fragment> T fragment(CompManActivity a, Class<T> type) {
		// Returns the first match in the order the support fragment manager lists them, or null if
		// no fragment is of that type.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	static ListView list(Fragment f, int id) {
		return (ListView) f.getView().findViewById(id);
	}

	/** A fresh row view of the list, with the listeners its adapter gives it. */
	static View row(ListView lv, int position) {
		// A null convertView makes the adapter inflate a new row instead of reusing one.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** The texts of the given view id in every row. */
	static List<String> rows(ListView lv, int... ids) {
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = row(lv, i);
			for (int id : ids) {
				TextView tv = (TextView) row.findViewById(id);
				// Hidden fields are skipped, so rows can add different numbers of texts. With ids
				// (a, b) and b hidden in row 0, two rows give [a0, a1, b1].
				if (tv.getVisibility() == View.VISIBLE) {
					ret.add(tv.getText().toString());
				}
			}
		}
		return ret;
	}

	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** Presses a button of the RemoteMenu on screen. */
	static void remote(int slot) {
		// Relies on the RemoteMenu being the most recently shown dialog.
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(SLOTS[slot]).performClick();
		settle();
	}

	static void confirm() {
		// Presses OK on the newest alert dialog, then settles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}
}
