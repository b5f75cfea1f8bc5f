/*
 * Stand-in for the Dropbox Chooser SDK's com.dropbox.chooser.android.DbxChooser: instead of the
 * Dropbox app it asks the system for a document with a GET_CONTENT intent, and the chosen
 * document's URI is the link of the result.
 */
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {

	/**
	 * Only FILE_CONTENT exists in this stub, while the Dropbox SDK also offers PREVIEW_LINK and
	 * DIRECT_LINK.
	 */
	public enum ResultType {
		FILE_CONTENT
	}

	/** No app key is needed to ask the system for a document. */
	public DbxChooser(String appKey) {
	}

	/** The chosen document is returned as a link to its contents, the one type used. */
	public DbxChooser forResultType(ResultType resultType) {
		return this;
	}

	public void launch(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, requestCode);
	}

	public static class Result {
		private final Uri link;

		public Result(Intent intent) {
			link = intent.getData();
		}

		public Uri getLink() {
			return link;
		}
	}
}
