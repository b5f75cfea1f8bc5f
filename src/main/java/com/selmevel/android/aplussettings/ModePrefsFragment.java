/*
 * Shows the test-mode options from R.xml.mode_prefs and keeps eight option checkboxes consistent
 * with the chosen test mode. When the mode preference changes, its listener parses the new value
 * as an int and calls setOptions to check or uncheck the eight boxes with that mode's preset. It
 * then calls setEnabled to unlock the boxes for mode 0 or lock them for modes 1 to 3. A second
 * listener disables the with-solution box whenever always-with-solution is checked. onCreate
 * applies setEnabled once for the stored mode so the lock state is right on first display.
 */
package com.selmevel.android.aplussettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class ModePrefsFragment extends PreferenceFragment {
  /**
   * Set in onCreate; both helper methods use it to turn key resource ids into key strings, so they
   * must not run before onCreate.
   */
  private Context context;

  /**
   * Looks up the eight option checkboxes by key on each call; every key must name a
   * CheckBoxPreference in mode_prefs or the cast fails.
   */
  private void setEnabled(int mode) {
    CheckBoxPreference options_allowbackwards =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_allowbackwards));
    CheckBoxPreference options_allowreview =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_allowreview));
    CheckBoxPreference options_allowsolution =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_allowsolution));
    CheckBoxPreference options_withsolution =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_withsolution));
    CheckBoxPreference options_alwayswithsolution =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_alwayswithsolution));
    CheckBoxPreference options_allowcalculator =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_allowcalculator));
    CheckBoxPreference options_allowreviewoncompletion =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_allowreviewoncompletion));
    CheckBoxPreference options_showtimer =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_showtimer));

    switch (mode) {
    case 0:
      options_allowbackwards.setEnabled(true);
      options_allowreview.setEnabled(true);
      options_allowsolution.setEnabled(true);
      // In mode 0 the with-solution box stays locked while always-with-solution is checked,
      // matching the change listener set in onCreate.
      options_withsolution.setEnabled(
          options_alwayswithsolution.isChecked() ? false : true);
      options_alwayswithsolution.setEnabled(true);
      options_allowcalculator.setEnabled(true);
      options_allowreviewoncompletion.setEnabled(true);
      options_showtimer.setEnabled(true);
      break;
    // Modes 1, 2 and 3 lock every option so the preset from setOptions cannot be edited; any other
    // value leaves the enabled states as they were.
    case 1:
    case 2:
    case 3:
      options_allowbackwards.setEnabled(false);
      options_allowreview.setEnabled(false);
      options_allowsolution.setEnabled(false);
      options_withsolution.setEnabled(false);
      options_alwayswithsolution.setEnabled(false);
      options_allowcalculator.setEnabled(false);
      options_allowreviewoncompletion.setEnabled(false);
      options_showtimer.setEnabled(false);
      break;
    default:
      break;
    }
  }

  /**
   * Applies a fixed checked or unchecked preset for the mode, and setChecked stores each new value
   * in the preferences. Modes 0 and 1 share one preset, and values outside 0 to 3 change nothing.
   */
  private void setOptions(int mode) {
    CheckBoxPreference options_allowbackwards =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_allowbackwards));
    CheckBoxPreference options_allowreview =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_allowreview));
    CheckBoxPreference options_allowsolution =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_allowsolution));
    CheckBoxPreference options_withsolution =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_withsolution));
    CheckBoxPreference options_alwayswithsolution =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_alwayswithsolution));
    CheckBoxPreference options_allowcalculator =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_allowcalculator));
    CheckBoxPreference options_allowreviewoncompletion =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_allowreviewoncompletion));
    CheckBoxPreference options_showtimer =
        (CheckBoxPreference) findPreference(
            context.getString(R.string.key_options_showtimer));


    switch (mode) {
    case 0:
    case 1:
      options_allowbackwards.setChecked(true);
      options_allowreview.setChecked(true);
      options_allowsolution.setChecked(true);
      options_withsolution.setChecked(false);
      options_alwayswithsolution.setChecked(false);
      options_allowcalculator.setChecked(true);
      options_allowreviewoncompletion.setChecked(true);
      options_showtimer.setChecked(true);
      break;
    // Mode 2 differs from the mode 0 and 1 preset only by checking always-with-solution and
    // unchecking the timer.
    case 2:
      options_allowbackwards.setChecked(true);
      options_allowreview.setChecked(true);
      options_allowsolution.setChecked(true);
      options_withsolution.setChecked(false);
      options_alwayswithsolution.setChecked(true);
      options_allowcalculator.setChecked(true);
      options_allowreviewoncompletion.setChecked(true);
      options_showtimer.setChecked(false);
      break;
    default:
      break;
    // Mode 3 unchecks everything except the calculator and the timer.
    case 3:
      options_allowbackwards.setChecked(false);
      options_allowreview.setChecked(false);
      options_allowsolution.setChecked(false);
      options_withsolution.setChecked(false);
      options_alwayswithsolution.setChecked(false);
      options_allowcalculator.setChecked(true);
      options_allowreviewoncompletion.setChecked(false);
      options_showtimer.setChecked(true);
      break;
    }
  }

  /* (non-Javadoc)
   * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Context context = getActivity();
    this.context = context;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    addPreferencesFromResource(R.xml.mode_prefs);

    // Checkbox change values arrive as Boolean, and returning true lets the new value be saved.
    final Preference.OnPreferenceChangeListener onAlwaysshowsolution_prefChangeListener =
        new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        final boolean alwayswithsolution = (Boolean) newValue;

        Preference options_withsolution =
            findPreference(context.getString(R.string.key_options_withsolution));
        options_withsolution.setEnabled(!alwayswithsolution);

        return true;
      }
    };

    Preference options_alwayswithsolution =
        findPreference(
            context.getString(R.string.key_options_alwayswithsolution));
    options_alwayswithsolution.setOnPreferenceChangeListener(
        onAlwaysshowsolution_prefChangeListener);

    final Preference.OnPreferenceChangeListener onTestmode_prefChangeListener =
        new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // List preference values arrive as strings, so the mode is parsed here; a non-numeric
        // value would throw NumberFormatException.
        final int testMode = Integer.parseInt((String) newValue);

        // The order matters: setOptions runs first so that setEnabled(0) reads the new
        // always-with-solution state. For example, switching from mode 2 to mode 0 unchecks
        // always-with-solution, so with-solution becomes enabled instead of staying locked.
        setOptions(testMode);
        setEnabled(testMode);

        return true;
      }
    };

    Preference testmode_pref =
        findPreference(
            context.getString(R.string.key_test_mode));
    testmode_pref.setOnPreferenceChangeListener(onTestmode_prefChangeListener);

    // Uses "0" when no mode is stored, so a fresh install starts with every option editable,
    // except with-solution when always-with-solution is checked.
    setEnabled(Integer.parseInt(
        prefs.getString(
            context.getString(R.string.key_test_mode), "0")));
  }
}
