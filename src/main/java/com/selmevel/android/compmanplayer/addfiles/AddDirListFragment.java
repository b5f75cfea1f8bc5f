package com.selmevel.android.compmanplayer.addfiles;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.selmevel.android.compmanplayer.R;

import java.io.File;
import java.util.List;

/**
 * Lists the subdirectories of one path, loaded in the background. The header row steps up one
 * level.
 */
public final class AddDirListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<File>> {
	private static final int LOADER_ID = 1;
	
	protected static final String PATH = "path";
    protected static final String CONTAINER = "container";
	/**
	 * Read once, when the class loads.
	 */
	protected static final String EXTERNAL_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	private String mPath;
	private int mContainer;
	
	private View mheaderView;
	
	private AddDirListAdapter mAdapter;
    
    /**
     * A null path opens EXTERNAL_BASE_PATH. container is the view that is replaced when
     * entering a subfolder.
     */
    protected static AddDirListFragment newInstance( final String path, final int container ) {
    	final String s = path == null ? EXTERNAL_BASE_PATH : path;
    	final AddDirListFragment fragment = new AddDirListFragment();
        Bundle args = new Bundle();
        args.putString( PATH, s );
        args.putInt( CONTAINER, container );
        fragment.setArguments( args );
        return fragment;
    }

    /**
     * Runs again on recreation, so the activity's path, title and stored last directory are
     * refreshed each time. The host must be AddDirActivity.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        mAdapter = new AddDirListAdapter( getActivity() );
        
        // Initialize from arguments
        if( getArguments() != null ) {
        	mPath = getArguments().getString( PATH );
        	mContainer = getArguments().getInt( CONTAINER );
        }
        
        // Let the enclosing activity know we have been created
        ((AddDirActivity) getActivity()).onCreateAddDirListFragment( mPath );
	}
    
    /**
     * The header is inflated without a parent and held until onActivityCreated decides whether to
     * attach it.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    	// Inflate the header view
    	mheaderView = inflater.inflate( R.layout.addfilelist_header, null );
    	
    	// Make sure we call super.on... here, after inflating the mheaderView
    	return super.onCreateView( inflater, container, savedInstanceState );
    }
    
    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
    	if( mheaderView != null ) {
    		// "/" has no parent, so the up header is left out there.
    		if( !mPath.equals( "/" ) ) {
    			// Added before setListAdapter, which older platforms require for header views.
    			getListView().addHeaderView( mheaderView );
    		}
    	}
    	
		// Setup the adapter
    	setListAdapter( mAdapter );
    	
        // Start with an empty list
        setListShown( false );
    	
        // Prepare the loader.  Either re-connect with an existing one, or start a new one.
        getLoaderManager().initLoader( LOADER_ID, null, this );
        
        super.onActivityCreated( savedInstanceState );
    }
    
    @Override
    public void onListItemClick( ListView l, View v, int position, long id ) {
    	AddDirListAdapter adapter;
    	if( l.getAdapter() instanceof HeaderViewListAdapter ) {
    		adapter = (AddDirListAdapter) ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
    		// The header occupies row 0, so a header click maps to -1 and every item shifts down
    		// by one.
    		position--; // to get the correct position in our adapter!
    	}
    	else {
    		adapter = (AddDirListAdapter) l.getAdapter();
    	}
		
		// A negative position means the header ("go up") was clicked
    	if( adapter != null ) {
    		if( position < 0 ) {
    			((AddDirActivity) getActivity()).directoryGoUp();
    		}
    		else {
    			final File dir = (File) adapter.getItem( position );
    	    	if( dir != null ) {
    	    		// Open new fragment for selected sub-folder
    	    		mPath = dir.getAbsolutePath();
    	    		
    	    		// Built directly rather than through newInstance. The path here is never null,
    	    		// and the same container is kept.
    	    		final AddDirListFragment fragment = new AddDirListFragment();
    	            final Bundle args = new Bundle();
    	            args.putString( PATH, mPath );
    	            args.putInt( CONTAINER, mContainer );
    	            fragment.setArguments( args );
    	            
    	            getActivity().getSupportFragmentManager().beginTransaction()
    	    			.replace( mContainer, fragment )
    	    			.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
    	    			.commit();
    	    	}
    		}
    	}
    }
    
    public String getPath() {
    	return mPath;
    }



	/* LoaderCallbacks<List<File>> */
	
	@Override
	public Loader<List<File>> onCreateLoader( int id, Bundle args ) {
		// There is only one Loader, so the ID is not checked.
		return new AddDirLoader( getActivity(), mPath );
	}
	
	/**
	 * The reveal is animated only while resumed. A load that finishes earlier shows the list
	 * without animation.
	 */
	@Override
	public void onLoadFinished( Loader<List<File>> loader, List<File> data ) {
		// Set the new data in adapter
		mAdapter.setListItems( data );
		
		// The list should now be shown
		if( isResumed() ) {
			setListShown( true );
		}
		else {
			setListShownNoAnimation( true );
		}
	}
	
	@Override
	public void onLoaderReset( Loader<List<File>> loader ) {
		// The loader's data is no longer valid, so stop using it.
		mAdapter.clear();
	}
}
