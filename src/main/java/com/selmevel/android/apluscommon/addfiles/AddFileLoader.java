package com.selmevel.android.apluscommon.addfiles;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads the entries of one folder (AddFileUtils.getFileList) off the UI thread.
 */
final class AddFileLoader extends AsyncTaskLoader<List<AddFileItem>> {
	private final String mPath;

	protected AddFileLoader( final Context context, final String path ) {
		super( context );
		mPath = path;
	}

	@Override
	public List<AddFileItem> loadInBackground() {
		return AddFileUtils.getFileList( mPath );
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}
}
