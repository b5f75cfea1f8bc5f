/*
 * Hosts a folder browser in the addfile_frame container and returns the chosen folder to its
 * caller. Each AddDirListFragment reports its folder through onCreateAddDirListFragment, which
 * keeps the folder in mPath, saves it in preferences and shows it as the title. directoryGoUp and
 * the options menu replace the listing from there. onDirSelected ends the activity with the path
 * in the "dir" extra.
 */
package com.selmevel.android.apluscommon.addfiles;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.selmevel.android.apluscommon.R;

import java.io.File;

public final class AddDirActivity extends FragmentActivity {

    /**
     * Same key string that AddFileActivity uses, so both browsers share and overwrite one
     * remembered folder.
     */
    private static final String LAST_DIR = "AddFileActivity_LastDir";

    // Variable to store the current directory/folder of FileDialog.
    private String mPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addfile_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        FrameLayout fl = (FrameLayout) findViewById(R.id.addfile_frame);
        if (fl != null) {

            if (savedInstanceState != null) {
                // After recreation the fragment manager restores the existing listing, and adding
                // another here would stack a duplicate.
                return;
            }

            // Get last explored folder path from shared preferences and use it.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // Null when nothing has been saved yet; newInstance then falls back to the external
            // storage directory, and the null also becomes the fragment tag.
            String path = settings.getString(LAST_DIR, null);

            // Create a new Fragment to be placed in the activity layout.
            AddDirListFragment f = AddDirListFragment.newInstance(path, R.id.addfile_frame);

            // Add the fragment to the activity.
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.addfile_frame, f, path)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.addfile_menu, menu);
        MenuItem sdcard = menu.findItem(R.id.addfilemenu_sdcard);
        // The storage item is disabled only when storage is both not mounted and removable.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
            sdcard.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the item as handled; only unrecognised items defer to the superclass result.
        boolean otherOptions = true;

        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // No result is set before finishing, so the caller receives RESULT_CANCELED.
            finish();
        } else
            if (item.getItemId() == R.id.addfilemenu_sdcard) {

                // Create and show SDcard directory listing.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // The replacement is not added to the back stack, so Back leaves the activity
                // instead of returning to the previous folder.
                AddDirListFragment f = AddDirListFragment.newInstance(path, R.id.addfile_frame);

                // Add the fragment to the activity.
                this.getSupportFragmentManager().beginTransaction().replace(R.id.addfile_frame, f)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            } else
                if (item.getItemId() == R.id.addfilemenu_root) {

                    // Create and show root directory/folder listing.
                    AddDirListFragment f = AddDirListFragment.newInstance("/", R.id.addfile_frame);

                    // Add the fragment to the activity.
                    this.getSupportFragmentManager().beginTransaction().replace(R.id.addfile_frame, f)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                }
                else {
                    otherOptions = super.onOptionsItemSelected(item);
                }

        return otherOptions;
    }

    protected void directoryGoUp() {
        // mPath stays null until a listing fragment has reported its folder.
        if (mPath != null && !mPath.isEmpty()) {
            File lastDirFile = new File(mPath);
            File parentDir = lastDirFile.getParentFile();
            // getParentFile is null at "/", so going up from the root does nothing; from
            // "/mnt/sdcard" it opens "/mnt".
            if (parentDir != null) {
                String parentPath = parentDir.getAbsolutePath();

                // Create and show the new directory/folder listing.
                AddDirListFragment f = AddDirListFragment.newInstance(parentPath,
                        R.id.addfile_frame);

                // Add the fragment to the activity.
                this.getSupportFragmentManager().beginTransaction().replace(R.id.addfile_frame, f)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onDirSelected(String dir) {
        // Returns the launching intent itself as the result data, with the chosen path added under
        // "dir".
        Intent i = getIntent();
        Bundle b = new Bundle();
        b.putString("dir", dir);
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Called from AddDirListFragment.onCreate for each listing created, so mPath, the saved folder
     * and the title follow the newest fragment.
     */
    protected void onCreateAddDirListFragment(String directory) {

        mPath = directory;

        // Store the current FileDialog path to shared preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so the folder is stored before the method returns.
        prefs.edit().putString(LAST_DIR, directory).commit();

        ActionBar bar = getActionBar();
        bar.setTitle(mPath);
    }
}
