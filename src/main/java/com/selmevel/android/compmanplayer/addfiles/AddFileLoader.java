package com.selmevel.android.compmanplayer.addfiles;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads the entries of one folder (AddFileUtils.getFileList) off the UI thread.
 */
final class AddFileLoader extends AsyncTaskLoader<List<AddFileItem>> {
	private final String mPath;
	private List<AddFileItem> mData;

	protected AddFileLoader( final Context context, final String path ) {
		super( context );
		mPath = path;
	}

	@Override
	public List<AddFileItem> loadInBackground() {
		return AddFileUtils.getFileList( mPath );
	}

	@Override
	public void deliverResult( final List<AddFileItem> data ) {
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
