package com.selmevel.android.compmanplayer.addfiles;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.List;

/**
 * Loads the subfolders of one folder (AddFileUtils.getDirList) off the UI thread.
 */
final class AddDirLoader extends AsyncTaskLoader<List<File>> {
	private final String mPath;
	private List<File> mData;

	protected AddDirLoader( final Context context, final String path ) {
		super( context );
		mPath = path;
	}

	@Override
	public List<File> loadInBackground() {
		return AddFileUtils.getDirList( mPath );
	}

	@Override
	public void deliverResult( final List<File> data ) {
		if( isReset() ) {
			return;
		}
		mData = data;
		if( isStarted() ) {
			super.deliverResult( data );
		}
	}

	@Override
	protected void onStartLoading() {
		if( mData != null ) {
			deliverResult( mData );
		}
		if( takeContentChanged() || mData == null ) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		mData = null;
	}
}
