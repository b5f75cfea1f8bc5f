/*
 * Lists the subfolders of one path, which an AddDirLoader loads in the background, and navigates
 * by replacing itself in its container with a new fragment for the chosen folder. The path and
 * container id arrive in the arguments. onCreate reports the path to the host AddDirActivity,
 * onActivityCreated adds an up header unless the path is the root, and the loader callbacks fill
 * the adapter and reveal the list.
 */
package com.selmevel.android.apluscommon.addfiles;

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

import com.selmevel.android.apluscommon.R;

import java.io.File;
import java.util.List;

public final class AddDirListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<List<File>> {

    protected static final String PATH = "path";

    protected static final String CONTAINER = "container";

    private static final int LOADER_ID = 1;

    protected static final String EXTERNAL_BASE_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath();

    private AddDirListAdapter mAdapter;

    private String mPath;

    private int mContainer;

    private View mheaderView;

    protected static AddDirListFragment newInstance(String path, int container) {

        // A null path, such as when no folder has been saved yet, falls back to the external
        // storage directory.
        String s = path == null ? EXTERNAL_BASE_PATH : path;

        AddDirListFragment fragment = new AddDirListFragment();
        Bundle args = new Bundle();
        args.putString(PATH, s);
        args.putInt(CONTAINER, container);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new AddDirListAdapter(getActivity());

    	if (getArguments() != null) {
            mPath = getArguments().getString(PATH);
            mContainer = getArguments().getInt(CONTAINER);
        }

        ((AddDirActivity) getActivity()).onCreateAddDirListFragment(mPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated here and attached in onActivityCreated, once the list view exists.
        mheaderView = inflater.inflate(R.layout.addfilelist_header, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Relies on mPath having come from the arguments; the root listing gets no up header
        // because it has no parent.
        if (mheaderView != null && !mPath.equals("/")) {
            // The header is added before setListAdapter, as older list views require.
            getListView().addHeaderView(mheaderView);
        }
        setListAdapter(mAdapter);
        // Shows the progress indicator until onLoadFinished reveals the list.
        setListShown(false);
        getLoaderManager().initLoader(LOADER_ID, null, this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        AddDirListAdapter adapter;

        if (l.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (AddDirListAdapter) ((HeaderViewListAdapter) l.getAdapter())
                    .getWrappedAdapter();
            // The header sits at list position 0, so the first folder at position 1 maps to
            // adapter position 0 and the header itself maps to -1.
            position--; // Decrement for header view.
        } else {
            adapter = (AddDirListAdapter) l.getAdapter();
        }

        if (adapter != null) {
            // A negative position means the up header was tapped.
            if (position < 0) {
                ((AddDirActivity) getActivity()).directoryGoUp();
            } else {

                File dir = (File) adapter.getItem(position);

                if (dir != null) {
                    mPath = dir.getAbsolutePath();
    
                    // Create and show new directory listing.
                    AddDirListFragment fragment = new AddDirListFragment();
                    // Builds the same arguments newInstance would, reusing this fragment's
                    // container.
                    Bundle args = new Bundle();
                    args.putString(PATH, mPath);
                    args.putInt(CONTAINER, mContainer);
                    fragment.setArguments(args);
    
                    // The new fragment's onCreate records the folder in the activity and updates
                    // the title.
                    this.getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(mContainer, fragment)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
                }
            }
        }
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        return new AddDirLoader(getActivity(), mPath);
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
        mAdapter.setListItems(data);
        // Animates the reveal only when the fragment is already resumed; during startup the list
        // appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {
        // Drops the rows once the loader's data is no longer available.
        mAdapter.clear();
    }
}
