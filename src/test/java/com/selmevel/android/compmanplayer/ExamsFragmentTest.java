/*
 * Checks the exam list of ExamsFragment on a launched activity that already holds three loaded
 * exams: A.vcx, B.vcx and C.vcx. A row is clicked, and remote, confirm and settle from Screens
 * carry the chosen action through. The list is then read back with listed, which collects both
 * file names and folder names in row order.
 */
package com.selmevel.android.compmanplayer;

import static com.selmevel.android.compmanplayer.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.selmevel.android.vcelibrary.VCache;
import com.selmevel.android.vcelibrary.Vce;
import com.selmevel.android.vcelibrary.VceWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExamsFragmentTest {
	/**
	 * Looked up once in setUp and reused by every step, since the fragment keeps the same list
	 * view while its contents change.
	 */
	private ExamsFragment exams;
	private ListView lv;

	@Before
	public void setUp() {
		device();
		for (String name : new String[] { "A.vcx", "B.vcx", "C.vcx" }) {
			assertEquals(Vce.VCE_OK, VceWriter.load(ctx(), "file:///x/" + name, exam(name)));
		}
		exams = fragment(launch(null, false), ExamsFragment.class);
		lv = list(exams, R.id.examsf_lv);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	private List<String> listed() {
		return rows(lv, R.id.examfile_filename, R.id.exam_folder);
	}

	@Test
	public void anEntryIsGroupedIntoAFolderAndTakenOutAgain() {
		List<String> all = listed();
		String first = all.get(0);
		row(lv, 0).performClick();
		remote(1);
		EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.exams_new_folder);
		name.setText("Week 1");
		confirm();
		// The list moves into the new folder.
		assertEquals(Arrays.asList("..", first), listed());
		assertEquals("Week 1: 1 exam file", text(exams, R.id.examsf_subtitle));
		// Row 0 is now the ".." entry, and clicking it leads back to the top level.
		row(lv, 0).performClick();
		settle();
		// At the top level the new folder is listed first, before the two remaining files.
		assertEquals(Arrays.asList("Week 1", all.get(1), all.get(2)), listed());
		assertEquals("2 exam files, 1 group", text(exams, R.id.examsf_subtitle));

		row(lv, 0).performClick();
		settle();
		row(lv, 1).performClick();
		remote(1);
		// Taking the entry out of the folder brings back all three names and clears its group. The
		// names are compared as sets because their order may change.
		assertEquals(new HashSet<String>(all), new HashSet<String>(listed()));
		assertEquals("", VCache.getVceDetails(first).vceGroup);
	}

	@Test
	public void entriesMoveAndAreDeletedOneOrAll() {
		List<String> all = listed();
		row(lv, 0).performClick();
		remote(4);
		// Moving row 0 down swaps the first two entries; moving the new row 1 back up restores the
		// original order.
		assertEquals(Arrays.asList(all.get(1), all.get(0), all.get(2)), listed());
		assertEquals(ctx().getString(R.string.exams_moved_down), ShadowToast.getTextOfLatestToast());
		row(lv, 1).performClick();
		remote(3);
		assertEquals(all, listed());

		row(lv, 1).performClick();
		remote(2);
		confirm();
		assertEquals(Arrays.asList(all.get(0), all.get(2)), listed());
		// Deleting an entry also removes it from the cache.
		assertFalse(VCache.isCached(all.get(1)));

		exams.getView().findViewById(R.id.examsf_clear).performClick();
		confirm();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(ctx().getString(R.string.exams_noentries), text(exams, R.id.examsf_subtitle));
	}

	@Test
	public void theStartButtonLoadsTheCachedExamAndOpensItsStartScreen() {
		// Cleared first, so the check below proves that the start button loaded the exam.
		Vce.STATIC_IN_MEMORY = null;
		String first = listed().get(0);
		row(lv, 0).findViewById(R.id.examfile_startbtn).performClick();
		settle();
		assertEquals(first, Vce.STATIC_IN_MEMORY.number());
		Intent started = shadowOf(exams.getActivity()).getNextStartedActivity();
		assertEquals(StartVceActivity.class.getName(), started.getComponent().getClassName());
	}
}
