/*
 * Browses one directory level at a time inside the host AddFileActivity, using the list of entries
 * that AddFileLoader returns for the path given in the fragment arguments. onActivityCreated adds
 * an "up" header row (except at "/"), attaches the adapter and starts the loader, and
 * onLoadFinished fills the list. Clicking the header asks the activity to go up. Clicking a
 * directory puts a new fragment for that directory in the same container, and clicking a file
 * hands its URI to the activity.
 */
package com.selmevel.android.apluscommon.addfiles;

import android.net.Uri;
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

import java.util.List;

/**
 * A list fragment showing the sub directories and vce-files of a directory.
 * Clicking a directory replaces this fragment with one for that directory,
 * clicking a file reports it to the {@link AddFileActivity}.
 */
public final class AddFileListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<List<AddFileItem>> {

    private static final int LOADER_ID = 0; // for the loader
    private String mPath; // Current dir
    /**
     * View id of the layout that holds this fragment; each child fragment gets it too, so
     * navigation keeps replacing the same container.
     */
    private int mContainer;
    private AddFileListAdapter mAdapter;
    private View mheaderView;


    protected static final String CONTAINER = "container";
    protected static final String PATH = "path";
    /**
     * Start directory used when newInstance gets a null path; computed once, when the class loads.
     */
    protected static final String EXTERNAL_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Path and container go into the arguments rather than fields, so they survive the fragment
     * manager re-creating the fragment through the empty constructor.
     */
    protected static AddFileListFragment newInstance(String path, int container){

        if(path == null){
            path = EXTERNAL_BASE_PATH;
        }

        AddFileListFragment myFragment = new AddFileListFragment();

        Bundle args = new Bundle();
        args.putString(PATH, path);
        args.putInt(CONTAINER, container);
        myFragment.setArguments(args);

        return myFragment;

    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (eg. upon screen orientation changes).
     */
    public AddFileListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mAdapter = new AddFileListAdapter(getActivity());

        if(getArguments() != null){

            mPath = getArguments().getString(PATH);
            mContainer= getArguments().getInt(CONTAINER);

        }

        ((AddFileActivity) getActivity()).onCreateAddFileListFragment(mPath);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflated here; it is attached in onActivityCreated, once the ListFragment has built
        // its ListView.
        mheaderView = inflater.inflate(R.layout.addfilelist_header, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The root gets no header because there is nothing above it. Adding the header before
        // setListAdapter makes the ListView wrap the adapter in a HeaderViewListAdapter, which
        // onListItemClick tests for.
        if(mheaderView != null && !mPath.equals("/")){
            getListView().addHeaderView(mheaderView);
        }

        setListAdapter(mAdapter);
        setListShown(false);
        getLoaderManager().initLoader(LOADER_ID, null, this);

        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        AddFileListAdapter adapter;
        // With a header, each list position is one above the adapter index. The first entry under
        // the header is position 1, which becomes index 0, and the header itself becomes -1.
        if (l.getAdapter() instanceof HeaderViewListAdapter){
            adapter = ((AddFileListAdapter)((HeaderViewListAdapter) l.getAdapter())
                    .getWrappedAdapter());

            position--;
        } else {
            adapter = (AddFileListAdapter)l.getAdapter();
        }

        if(adapter != null){
            if(position < 0){
                ((AddFileActivity) getActivity()).directoryGoUp();

            } else {

                AddFileItem fileItem = (AddFileItem)adapter.getItem(position);
                if(fileItem != null){
                    // mPath is set before the directory/file branch, so getPath afterwards reports
                    // the clicked entry, whether it is a directory or a file.
                    mPath = fileItem.file.getAbsolutePath();
                    if(fileItem.file.isDirectory()){

                        AddFileListFragment fragment = new AddFileListFragment();
                        Bundle args = new Bundle();

                        args.putString(PATH, mPath);
                        args.putInt(CONTAINER, mContainer);
                        fragment.setArguments(args);

                        // Replaces this fragment in the same container; no addToBackStack call is
                        // made here.
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(mContainer, fragment)
                                .setTransition(
                                        FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();


                    } else {

                        Uri uri = Uri.fromFile(fileItem.file);
                        ((AddFileActivity) getActivity()).onFileSelected(uri.toString());


                    }

                }

            }
        }
    }


    public String getPath(){
        return mPath;
    }

    @Override
    public Loader<List<AddFileItem>> onCreateLoader(int id, Bundle args) {
        return new AddFileLoader(getActivity(), mPath);
    }

    @Override
    public void onLoadFinished(Loader<List<AddFileItem>> loader,
                               List<AddFileItem> data) {
        mAdapter.setListItems(data);

        // Animates only when already resumed; the first display appears without animation.
        if (isResumed()) {
            setListShown(true); // show content
        } else {
            setListShownNoAnimation(true); // don't show any animation
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AddFileItem>> loader) {

        mAdapter.clear();

    }

}
