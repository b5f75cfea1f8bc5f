/*
 * Opens the main settings screen: onCreate puts a MainPrefsFragment into the activity's content
 * area and turns on the action bar's up arrow, and onOptionsItemSelected closes the activity when
 * that arrow is pressed.
 */
package com.selmevel.android.aplussettings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class MainPrefsActivity extends Activity {

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionbar = getActionBar();
    actionbar.setDisplayHomeAsUpEnabled(true);
    actionbar.setTitle(R.string.settings);
    // A recreated activity keeps the fragment the system restores.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
          .replace(android.R.id.content, new MainPrefsFragment()).commit();
    }
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final boolean ret;

    // The up arrow reports android.R.id.home, and finishing returns to whatever started this
    // activity; other items go to the default handling.
    if (item.getItemId() == android.R.id.home) {
      finish();
      ret = true;
    } else {
      ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }
}
