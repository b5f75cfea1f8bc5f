/*
 * Shows the main preference screen from R.xml.main_prefs and, when a settings password is stored,
 * keeps the whole screen disabled until that password is typed correctly. onCreate reads the
 * password from the default SharedPreferences, then disables the screen and calls
 * showPasswordDialog. A correct entry re-enables the screen, while a wrong one opens an error
 * dialog whose retry button calls showPasswordDialog again. onCreate also wires the test-mode
 * options entry to start ModePrefsActivity.
 */
package com.selmevel.android.aplussettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;

public class MainPrefsFragment extends PreferenceFragment {
  private Context context;

  /* (non-Javadoc)
   * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Context context = getActivity();
    this.context = context;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    addPreferencesFromResource(R.xml.main_prefs);
    PreferenceScreen prefScreen = getPreferenceScreen();

    // Don't allow access to settings without the password
    final String settingsPassword =
        prefs.getString(context.getString(R.string.key_settingspassword), "");

    // Only if a password is set
    final boolean usePassword = settingsPassword.length() != 0 ? true : false;

    // An empty stored value, which is also the default when the key is absent, means no password,
    // so the screen stays enabled and no dialog appears.
    if (usePassword) {
      prefScreen.setEnabled(false);
      showPasswordDialog(context, settingsPassword);
    }

    /**
     * Mode Preferences
     */
    final Preference modeOptions =
        findPreference(context.getString(R.string.key_testmode_options));
    // Clicking the entry opens ModePrefsActivity, and returning true marks the click as handled.
    modeOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(context, ModePrefsActivity.class);
        startActivity(intent);
        return true;
      }
    });
  }

  /**
   * Shows the password dialog
   * 
   * @param context The context to show the dialog in
   * @param password The password that unlocks the settings
   */
  private void showPasswordDialog(final Context context, final String password) {

    // Both the password dialog's cancel button and the error dialog's cancel button use this
    // listener. It only closes the dialog it is attached to, so the preference screen stays
    // disabled.
    final DialogInterface.OnClickListener finish = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int id) {
        /* User clicked cancel, we cancel. */
        dialog.cancel();
      }
    };

    final EditText input = new EditText(context);
    input.setHint(R.string.settings_type_password_here);
    input.setTextColor(Color.WHITE);
    // The password input type masks the typed characters.
    input.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    // The dialog cannot be cancelled with back or an outside touch, so its two buttons are the
    // only ways out.
    new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.settings_enter_password)
        .setIcon(android.R.drawable.ic_lock_idle_lock)
        .setCancelable(false)
        .setView(input)
        .setNegativeButton(R.string.settings_cancel, finish)
        .setPositiveButton(R.string.settings_ok,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int id) {
                String inputpassword = input.getText().toString();

                // This is an exact, case-sensitive string match against the stored value.
                if (inputpassword.equals(password)) {
                  /* Password was ok, let's enable the settings again */
                  getPreferenceScreen().setEnabled(true);
                  dialog.cancel();
                } else {
                  // The password dialog closes after this button, so the error dialog is built on
                  // its context. It offers retry, which opens a new password dialog, or cancel,
                  // which leaves the screen disabled.
                  new AlertDialog.Builder(((Dialog) dialog).getContext())
                  .setTitle(R.string.settings_error)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setMessage(R.string.settings_password_incorrect)
                  .setPositiveButton(R.string.settings_cancel, finish)
                  .setNegativeButton(R.string.settings_retry,
                      new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    showPasswordDialog(context, password);
                    }
                  })
                  .create().show();
                }
              }
            }).show();
  }

}
