/*
 * Hosts a file browser in the addfile_frame container and returns the chosen file's path to its
 * caller. Listing fragments report each folder they show through onCreateAddFileListFragment,
 * which keeps the folder in mPath, saves it in preferences and sets it as the title. The options
 * menu jumps to external storage or the root, directoryGoUp opens the parent of mPath, and
 * onFileSelected finishes with the path in the "file" extra.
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

public final class AddFileActivity extends FragmentActivity {

    /**
     * Same key string that AddDirActivity uses, so the last folder seen in either browser is where
     * the other one opens.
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
                // The fragment manager re-attaches the saved listing on recreation; adding a new
                // one here would duplicate it.
                return;
            }

            // Get last explored folder path from shared preferences and use it.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // Null on first use; it is passed to AddFileListFragment.newInstance as it is, and the
            // same value becomes the fragment tag.
            String path = settings.getString(LAST_DIR, null);

            // Create a new Fragment to be placed in the activity layout.
            AddFileListFragment f = AddFileListFragment.newInstance(path, R.id.addfile_frame);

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
        // The storage entry is disabled only if storage is not mounted and is also removable.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
            sdcard.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean otherOptions = true;

        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setting a result gives the caller RESULT_CANCELED.
            finish();
        } else
            if (item.getItemId() == R.id.addfilemenu_sdcard) {

                // Create and show SDcard directory listing.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Replacing without a back-stack entry means Back leaves the activity rather than
                // returning to the earlier listing.
                AddFileListFragment f = AddFileListFragment.newInstance(path, R.id.addfile_frame);

                // Add the fragment to the activity.
                this.getSupportFragmentManager().beginTransaction().replace(R.id.addfile_frame, f)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            } else
                if (item.getItemId() == R.id.addfilemenu_root) {

                    // Create and show root directory/folder listing.
                    AddFileListFragment f = AddFileListFragment.newInstance("/", R.id.addfile_frame);

                    // Add the fragment to the activity.
                    this.getSupportFragmentManager().beginTransaction().replace(R.id.addfile_frame, f)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                }
                else {
                    // Only items not handled here fall through to the superclass, whose result is
                    // returned.
                    otherOptions = super.onOptionsItemSelected(item);
                }

        return otherOptions;
    }

    protected void directoryGoUp() {
        // Does nothing while mPath is still null, before any listing has reported its folder.
        if (mPath != null && !mPath.isEmpty()) {
            File lastDirFile = new File(mPath);
            File parentDir = lastDirFile.getParentFile();
            // "/" has no parent, so going up from the root is ignored; from "/mnt/sdcard/docs" it
            // opens "/mnt/sdcard".
            if (parentDir != null) {
                String parentPath = parentDir.getAbsolutePath();

                // Create and show the new directory/folder listing.
                AddFileListFragment f = AddFileListFragment.newInstance(parentPath,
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

    protected void onFileSelected(String file) {
        // The launching intent is returned as the result, with the selected path under "file".
        Intent i = getIntent();
        Bundle b = new Bundle();
        b.putString("file", file);
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }

    protected void onCreateAddFileListFragment(String directory) {

        mPath = directory;

        // Store the current FileDialog path to shared preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit rather than apply, so the write completes before the method returns.
        prefs.edit().putString(LAST_DIR, directory).commit();

        ActionBar bar = getActionBar();
        bar.setTitle(mPath);
    }
}
