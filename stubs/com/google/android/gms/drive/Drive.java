/*
 * Stand-in for Google Play services' com.google.android.gms.drive.Drive. "Drive" is a local
 * folder named by the system property drive.folder: the picker lists its files, and a DriveId
 * names one of them.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Drive {

	/** The system property that names the local folder standing in for Drive. */
	public static final String FOLDER_PROPERTY = "drive.folder";

	public static final Api API = new Api();
	public static final Scope SCOPE_FILE = new Scope();

	public static final DriveApi DriveApi = new DriveApi() {
		public OpenFileActivityBuilder newOpenFileActivityBuilder() {
			return new OpenFileActivityBuilder();
		}

		public DriveFile getFile(GoogleApiClient client, DriveId id) {
			return new LocalFile(new File(folder(), id.getName()));
		}
	};

	/**
	 * @return the Drive folder, or null when the property is unset or names no folder
	 */
	public static File folder() {
		String path = System.getProperty(FOLDER_PROPERTY);
		if (path == null || !new File(path).isDirectory()) {
			return null;
		}
		return new File(path);
	}

	private static class LocalFile implements DriveFile {
		private final File file;

		LocalFile(File file) {
			this.file = file;
		}

		public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
			final Status status = new Status(file.exists() ? Status.SUCCESS : Status.INTERNAL_ERROR);
			// Only the title and the folder flag are filled in, while Play services metadata
			// carries more fields.
			final Metadata metadata = new Metadata(file.getName(), file.isDirectory());
			return new PendingResult<MetadataResult>(new MetadataResult() {
				public Status getStatus() {
					return status;
				}

				public Metadata getMetadata() {
					return metadata;
				}
			});
		}

		/**
		 * Ignores mode and listener, so the file opens at once with no progress calls, unlike a
		 * Play services download.
		 */
		public PendingResult<DriveApi.ContentsResult> openContents(GoogleApiClient client, int mode,
				DownloadProgressListener listener) {
			InputStream stream = null;
			try {
				stream = new FileInputStream(file);
			} catch (IOException e) {
			}
			final Status status = new Status(stream != null ? Status.SUCCESS : Status.INTERNAL_ERROR);
			final Contents contents = stream != null ? new Contents(stream) : null;
			return new PendingResult<DriveApi.ContentsResult>(new DriveApi.ContentsResult() {
				public Status getStatus() {
					return status;
				}

				public Contents getContents() {
					return contents;
				}
			});
		}

		public PendingResult<Status> discardContents(GoogleApiClient client, Contents contents) {
			try {
				contents.getInputStream().close();
			} catch (IOException e) {
			}
			return new PendingResult<Status>(new Status(Status.SUCCESS));
		}
	}
}
