/*
 * Lets the user browse folders and hand one chosen folder back to the caller as a RESULT_OK
 * result. It hosts one AddDirListFragment at a time in R.id.addfile_frame. Each fragment reports
 * its path through onCreateAddDirListFragment, which updates mPath, the remembered directory and
 * the ActionBar title. Menu items and directoryGoUp swap in fragments for other paths, and the
 * adapter's add button ends the activity through onDirSelected.
 */
package com.selmevel.android.compmanplayer.addfiles;

import android.app.ActionBar;
import android.app.Activity;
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

import com.selmevel.android.compmanplayer.R;

import java.io.File;

public final class AddDirActivity extends FragmentActivity {
    /**
     * Preference key for the last viewed directory. AddFileActivity uses the same key, so both
     * pickers reopen in whichever directory either one showed last.
     */
    private static final String LAST_DIR = "AddFileActivity_LastDir";
    /**
     * Path of the visible fragment. Only onCreateAddDirListFragment sets it, and it stays null
     * until the first fragment exists.
     */
    private String mPath;
    
    @Override
    public void onCreate( final Bundle savedInstanceState ) {
    	super.onCreate( savedInstanceState );
    	
    	setContentView( R.layout.addfile_activity );
    	
        /* Enable Up Button in the ActionBar */
        this.getActionBar().setDisplayHomeAsUpEnabled( true );
        
        final FrameLayout fl = (FrameLayout) findViewById( R.id.addfile_frame );
        if( fl != null ) {
        	// After recreation the fragment manager restores the existing fragment, so one is
        	// added only on a fresh start; adding again would stack a second list. A missing
        	// preference gives null, which newInstance maps to the external storage root.
        	if( savedInstanceState == null ) {
        		// Get last used directory from preferences
        		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        		final String path = prefs.getString( LAST_DIR, null );
        		
        		final AddDirListFragment f = AddDirListFragment.newInstance( path, R.id.addfile_frame );
        	
        		getSupportFragmentManager().beginTransaction()
        			.add( R.id.addfile_frame, f, path )
        			.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
        			.commit();
        	}
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
    	getMenuInflater().inflate( R.menu.addfile_menu, menu );
    	
    	final MenuItem sdcard = menu.findItem( R.id.addfilemenu_sdcard );
    	// The SD card item is disabled only when storage is both unmounted and removable;
    	// unmounted built-in storage leaves it enabled.
    	if( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) && Environment.isExternalStorageRemovable() ) {
    		sdcard.setEnabled( false );
    	}
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
		boolean retval = true;
	
		if( item.getItemId() == android.R.id.home ) {
			finish();
		}
		else if( item.getItemId() == R.id.addfilemenu_sdcard ) {
			// Get the absolute path
			final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The current fragment is replaced without a back stack entry, so Back leaves the
			// activity instead of returning to the previous folder.
			final AddDirListFragment f = AddDirListFragment.newInstance( path, R.id.addfile_frame );
        	
    		getSupportFragmentManager().beginTransaction()
    			.replace( R.id.addfile_frame, f )
    			.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
    			.commit();
		}
		else if( item.getItemId() == R.id.addfilemenu_root ) {
			final AddDirListFragment f = AddDirListFragment.newInstance( "/", R.id.addfile_frame );
        	
    		getSupportFragmentManager().beginTransaction()
    			.replace( R.id.addfile_frame, f )
    			.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
    			.commit();
		}
		else {
			retval = super.onOptionsItemSelected( item );
		}
		return retval;
    }
    
    protected void directoryGoUp() {
    	// Works from the path the shown fragment last reported, e.g. /storage/emulated/0/Music
    	// moves to /storage/emulated/0. At / there is no parent, so nothing happens.
    	if( mPath != null && !mPath.isEmpty() ) {
    		final File lastDirFile = new File( mPath );
    		final File parentDir = lastDirFile.getParentFile();
    		if( parentDir != null ) {
    			final String parentPath = parentDir.getAbsolutePath();
    			
    			final AddDirListFragment f = AddDirListFragment.newInstance( parentPath, R.id.addfile_frame );
            	
        		getSupportFragmentManager().beginTransaction()
        			.replace( R.id.addfile_frame, f )
        			.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
        			.commit();
    		}
    	}
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    protected void onDirSelected( final String dir ) {
        // The launching intent is reused as the result, with the chosen absolute path added under
        // "dir", and finishing delivers it to the caller.
        final Intent i = this.getIntent();
        final Bundle b = new Bundle();
        b.putString( "dir", dir );
        i.putExtras( b );
        
        this.setResult( Activity.RESULT_OK, i );
        this.finish();
    }
    
    /** Call-back from the directory list fragment when it's been created
	 * 
	 * @param directory: path string of the directory shown
	 */
	protected void onCreateAddDirListFragment( final String directory ) {
		// Runs from each fragment's onCreate, including fragments restored after rotation, so
		// mPath, the preference and the title follow the visible list. commit() writes the
		// preference synchronously.
		mPath = directory;
		
		// Remember last directory viewed in Preferences
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		prefs.edit().putString( LAST_DIR, directory ).commit();
		
		// Update the ActionBar's title
		final ActionBar bar = getActionBar();
		bar.setTitle( mPath );
    }
}
