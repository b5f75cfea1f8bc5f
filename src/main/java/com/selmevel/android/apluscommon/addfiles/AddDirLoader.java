package com.selmevel.android.apluscommon.addfiles;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.List;

/**
 * Loads the subfolders of one folder (AddFileUtils.getDirList) off the UI thread.
 */
final class AddDirLoader extends AsyncTaskLoader<List<File>> {
	private final String mPath;

	protected AddDirLoader( final Context context, final String path ) {
		super( context );
		mPath = path;
	}

	@Override
	public List<File> loadInBackground() {
		return AddFileUtils.getDirList( mPath );
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}
}
