/*
 * Hosts ModePrefsFragment for the test-mode options, with the title from
 * R.string.title_testmode_options and an action bar up arrow that closes the activity and returns
 * to the main settings.
 */
package com.selmevel.android.aplussettings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class ModePrefsActivity extends Activity {

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionbar = getActionBar();
    actionbar.setDisplayHomeAsUpEnabled(true);
    actionbar.setTitle(R.string.title_testmode_options);
    // This runs on every onCreate, recreation included, so the content area always gets a new
    // ModePrefsFragment.
    getFragmentManager().beginTransaction()
        .replace(android.R.id.content, new ModePrefsFragment()).commit();
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final boolean ret;

    if (item.getItemId() == android.R.id.home) {
      finish();
      ret = true;
    } else {
      ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }
}
