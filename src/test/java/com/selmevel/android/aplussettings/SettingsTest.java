/*
 * Checks the settings screens under Robolectric. The first test starts at the main preferences,
 * whose options entry starts the mode screen. There the test mode presets rewrite the option keys
 * in default shared preferences, and at the end the question screen reads the zoom flag stored
 * earlier. The second test stores a password on one activity instance. It then checks that later
 * instances keep their preference screen disabled until the right password is typed, including
 * after recreation.
 */
package com.selmevel.android.aplussettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.selmevel.android.common.Utils;
import com.selmevel.android.compmanplayer.ShowQuestionsActivity;
import com.selmevel.android.vcelibrary.Vce;
import com.selmevel.android.vcelibrary.VceWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsOpenTheModeOptionsWhosePresetsSetTheOptions() {
		MainPrefsActivity main = Robolectric.buildActivity(MainPrefsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Both preference activities put their fragment in the content view, so it is found by
		// android.R.id.content.
		PreferenceFragment mainPrefs = (PreferenceFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(mainPrefs.findPreference("text_size") instanceof TextSizePreference);
		CheckBoxPreference zoom = (CheckBoxPreference) mainPrefs.findPreference(main.getString(R.string.key_zoomableimages));
		assertTrue(zoom.isChecked());
		// Unchecking persists the value, and the question screen at the end of this test must read
		// it back.
		zoom.setChecked(false);
		Preference options = mainPrefs.findPreference(main.getString(R.string.key_testmode_options));
		// The click is simulated by calling the listener directly. The intent it started is then
		// used to build ModePrefsActivity, so that screen opens as it would after a real click.
		options.getOnPreferenceClickListener().onPreferenceClick(options);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ModePrefsActivity.class.getName(), started.getComponent().getClassName());

		ModePrefsActivity mode = Robolectric.buildActivity(ModePrefsActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment modePrefs = (PreferenceFragment) mode.getFragmentManager().findFragmentById(android.R.id.content);
		// The change listener is also called directly below, so the assertions see only what the
		// listener itself writes. Each getBoolean default is the opposite of the expected value,
		// so a key left unwritten fails.
		ListPreference testMode = (ListPreference) modePrefs.findPreference("test_mode");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mode);

		// Exam simulation: no going back, review or solutions; calculator and timer.
		testMode.getOnPreferenceChangeListener().onPreferenceChange(testMode, "3");
		assertFalse(prefs.getBoolean("options_allowbackwards", true));
		assertFalse(prefs.getBoolean("options_allowreview", true));
		assertFalse(prefs.getBoolean("options_allowsolution", true));
		assertTrue(prefs.getBoolean("options_allowcalculator", false));
		assertTrue(prefs.getBoolean("options_showtimer", false));
		// Under this preset the timer option is forced on and its preference is disabled.
		assertFalse(modePrefs.findPreference("options_showtimer").isEnabled());

		// Training: always with the solution, no timer.
		testMode.getOnPreferenceChangeListener().onPreferenceChange(testMode, "2");
		assertTrue(prefs.getBoolean("options_alwayswithsolution", false));
		assertTrue(prefs.getBoolean("options_allowbackwards", false));
		assertFalse(prefs.getBoolean("options_showtimer", true));

		// Custom: the options can be changed again, except the solution after answering while
		// the solution is always shown.
		testMode.getOnPreferenceChangeListener().onPreferenceChange(testMode, "0");
		// Choosing custom enables the options that the previous presets disabled.
		assertTrue(modePrefs.findPreference("options_showtimer").isEnabled());
		CheckBoxPreference always = (CheckBoxPreference) modePrefs.findPreference("options_alwayswithsolution");
		always.getOnPreferenceChangeListener().onPreferenceChange(always, true);
		assertFalse(modePrefs.findPreference("options_withsolution").isEnabled());

		// The question screen reads the zoom setting with the others.
		byte[] exam = new VceWriter(20).exam("A", VceWriter.q0("Q?", 0, "x", "y")).toBytes();
		assertEquals(Vce.VCE_OK, VceWriter.load(main, "zoom.vce", exam));
		Robolectric.buildActivity(ShowQuestionsActivity.class, new Intent().putExtra("examNr", 0)).setup();
		// This is false only because zoom was unchecked above; the checkbox started out checked.
		assertFalse(Utils.zoomableImages);
	}

	@Test
	public void aSetPasswordIsAskedForAndOnlyTheRightOneOpensTheSettings() {
		MainPrefsActivity main = Robolectric.buildActivity(MainPrefsActivity.class).setup().get();
		PreferenceFragment mainPrefs = (PreferenceFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
		// With no password stored, the screen opens enabled.
		assertTrue(mainPrefs.getPreferenceScreen().isEnabled());
		((EditTextPreference) mainPrefs.findPreference(main.getString(R.string.key_settingspassword))).setText("s3cret");

		// A fresh instance reads the stored password when it is created, so its screen starts
		// disabled and a password dialog is already showing.
		main = Robolectric.buildActivity(MainPrefsActivity.class).setup().get();
		PreferenceScreen screen = ((PreferenceFragment) main.getFragmentManager().findFragmentById(android.R.id.content))
				.getPreferenceScreen();
		assertFalse(screen.isEnabled());
		enter("secret");
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		// A wrong password raises a new alert with the incorrect message and leaves the screen
		// disabled.
		assertEquals(main.getString(R.string.settings_password_incorrect), shadowOf(refused).getMessage().toString());
		assertFalse(screen.isEnabled());
		refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Retry
		shadowOf(Looper.getMainLooper()).idle();
		enter("s3cret");
		assertTrue(screen.isEnabled());

		// A rotation asks once more, in the settings the system restores
		ActivityController<MainPrefsActivity> c = Robolectric.buildActivity(MainPrefsActivity.class).setup();
		// setup has already raised this instance's password dialog, so the count is taken after
		// it, and recreation must add exactly one more dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	/** Types the password into the dialog asking for it and presses OK. */
	private static void enter(String password) {
		// The password dialog's custom view is the EditText itself, reached through the shadow.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
