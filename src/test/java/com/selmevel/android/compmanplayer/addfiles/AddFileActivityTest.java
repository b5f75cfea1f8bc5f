package com.selmevel.android.compmanplayer.addfiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selmevel.android.compmanplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AddFileActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File mExam, mSub;

	private static void write(File f, int... bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (int b : bytes) out.write(b);
		}
	}

	/** A folder with one exam, files that are no exams, a subfolder with an exam and a hidden one. */
	@Before
	public void folder() throws IOException {
		File root = tmp.getRoot();
		write(mExam = new File(root, "Exam.VCX"), 0xB9, 0x01, 2, 0, 0);
		write(new File(root, "other.vce"), 0x85, 0xA8, 2, 0, 0);
		write(new File(root, "fake.vcx"), 0x85, 0xA8, 2, 0, 0);
		write(new File(root, "new.vcx"), 0xB9, 0x01, 4, 1, 0); // too new
		mSub = tmp.newFolder("sub");
		write(new File(mSub, "inner.vcx"), 0xB9, 0x01, 2, 0, 0);
		tmp.newFolder(".hidden");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("AddFileActivity_LastDir", root.getAbsolutePath()).commit();
	}

	/** The picker's list once its loader has delivered (the loader reads on a worker thread). */
	private static ListView loadedList(FragmentActivity a) throws InterruptedException {
		ListView lv = ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.addfile_frame)).getListView();
		for (int i = 0; i < 500 && lv.getAdapter().getCount() <= 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return lv;
	}

	@Test
	public void filePickerListsTheFoldersExamsAndReturnsTheChosenOnesUri() throws Exception {
		AddFileActivity a = Robolectric.buildActivity(AddFileActivity.class).setup().get();
		ListView lv = loadedList(a);
		ListAdapter adapter = lv.getAdapter();
		assertEquals(3, adapter.getCount()); // "up" header, sub, Exam.VCX
		assertEquals(mSub, ((AddFileItem) adapter.getItem(1)).file);
		assertEquals(mExam, ((AddFileItem) adapter.getItem(2)).file);
		lv.performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(Uri.fromFile(mExam).toString(), shadowOf(a).getResultIntent().getStringExtra("file"));
	}

	@Test
	public void folderPickerReturnsTheChosenFolder() throws Exception {
		AddDirActivity a = Robolectric.buildActivity(AddDirActivity.class).setup().get();
		ListView lv = loadedList(a);
		assertEquals(2, lv.getAdapter().getCount()); // "up" header, sub
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.adddir_adapter_addbtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(mSub.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("dir"));
	}
}
