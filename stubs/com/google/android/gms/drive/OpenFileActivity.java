/*
 * Stand-in for the file picker of Google Play services' Drive app: lists the files of the local
 * Drive folder (see Drive) and returns the chosen one as a DriveId. Every file is listed, as a
 * local file has no Drive mime type.
 */
package com.google.android.gms.drive;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OpenFileActivity extends ListActivity {

	private final ArrayList<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File folder = Drive.folder();
		File[] files = folder != null ? folder.listFiles() : null;
		if (files != null) {
			for (File f : files) {
				if (!f.isHidden()) {
					names.add(f.getName());
				}
			}
		}
		Collections.sort(names);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID,
				new DriveId(names.get(position))));
		finish();
	}
}
