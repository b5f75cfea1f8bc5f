/*
 * Checks the history and saved states tabs of the main activity, with one loaded exam, H.vcx.
 * History entries are written with LHistory and states with LSessions before launch, so the tabs
 * list them when they are created. Row buttons, remote and confirm then retake, resume, delete or
 * clear them. A retake or resume must start ShowQuestionsActivity with the show-score request
 * code, and the extras of that intent show what was read back from the saved state.
 */
package com.selmevel.android.compmanplayer;

import static com.selmevel.android.compmanplayer.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.selmevel.android.vcelibrary.LHistory;
import com.selmevel.android.vcelibrary.LSessions;
import com.selmevel.android.vcelibrary.Vce;
import com.selmevel.android.vcelibrary.VceWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;


/** The history and saved states tabs. */
@RunWith(RobolectricTestRunner.class)
public class SavedTabsTest {
	/**
	 * Set by each test at launch; startedQuestions and assertRefused read started intents from it.
	 */
	private CompManActivity activity;

	@Before
	public void setUp() {
		device();
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx(), "file:///x/H.vcx", exam("H.vcx")));
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	/** The questions were started for the score, and with these extras. */
	private Bundle startedQuestions() {
		// Takes the next started-for-result intent off the queue, so each call checks a later
		// start.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ShowQuestionsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(CompManActivity.SHOWSCORE_REQUESTCODE, started.requestCode);
		return started.intent.getExtras();
	}

	private static int grade(ListView lv, int position) {
		// The grade is checked by its text colour, not by its text.
		return ((TextView) row(lv, position).findViewById(R.id.historyentry_grade)).getCurrentTextColor();
	}

	private ListView tab(Class<? extends Fragment> type) {
		return list(fragment(activity, type), R.id.aplusf_lv);
	}

	@Test
	public void historyEntriesAreRetakenDeletedAndCleared() {
		// Saves three entries with the same state values; only the first gets the fail grade text.
		for (int i = 0; i < 3; i++) {
			String state = LHistory.save(0, -1, null, 600, true, false, true, false, true, false, 77, 2, 0, 1, 2);
			LHistory.add(ctx(), state, "H-" + i, "Title", "file:///x/H.vcx", "01-02-2026", "10:00", "00:05:00", 0, 800,
					ctx().getString(i == 0 ? R.string.showscore_fail : R.string.showscore_pass));
		}
		activity = launch(null, false);
		HistoryFragment history = fragment(activity, HistoryFragment.class);
		ListView lv = tab(HistoryFragment.class);
		assertEquals("3 results", text(history, R.id.aplusf_subtitle));
		// the grades that the score screen writes are coloured
		assertEquals(Color.parseColor("#800000"), grade(lv, 0));
		assertEquals(Color.parseColor("#008000"), grade(lv, 1));

		row(lv, 1).findViewById(R.id.historyentry_retakeBtn).performClick();
		remote(0);
		Bundle extras = startedQuestions();
		assertTrue(extras.getBoolean("RetakeHistory"));
		assertEquals(0, extras.getInt("examNr", -1));
		assertFalse(extras.getBoolean("options_allowbackwards", true));
		assertFalse(extras.getBoolean("options_allowsolution", true));
		// The 77 and the counts of 2 saved in the state come back as the seed, the question count
		// and the range number. The options saved as false stay false.
		assertEquals(77, extras.getLong("seed"));
		assertEquals(2, extras.getInt("nrOfQuestions"));
		assertEquals(2, extras.getInt("rangeNumber"));

		row(lv, 1).findViewById(R.id.historyentry_retakeBtn).performClick();
		remote(2);
		confirm();
		assertEquals("2 results", text(history, R.id.aplusf_subtitle));
		// Deleting H-1 at row 1 moves H-2 up to row 1.
		assertEquals("H-2", rows(lv, R.id.historyentry_vceNr).get(1));

		history.getView().findViewById(R.id.aplusf_clear).performClick();
		confirm();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(ctx().getString(R.string.fhistory_noentries), text(history, R.id.aplusf_subtitle));
	}

	@Test
	public void anEntryWhoseExamWasReplacedIsRetakenWithoutItsState() {
		LHistory.add(ctx(), LHistory.save(0, -1, null, 600, true, false, true, false, true, false, 5, 1, 0, 0, 0),
				"H-0", "Title", "file:///x/H.vcx", "01-02-2026", "10:00", "00:05:00", 0, 800, "Pass");
		// reloading the file clears the exam's folder, with the entry's state file
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx(), "file:///x/H.vcx", exam("H.vcx")));
		activity = launch(null, false);

		row(tab(HistoryFragment.class), 0).findViewById(R.id.historyentry_retakeBtn).performClick();
		remote(0);
		Bundle extras = startedQuestions();
		// The state file is gone, yet the retake still opens exam 0 with seed 5.
		assertEquals(0, extras.getInt("examNr", -1));
		assertEquals(5, extras.getLong("seed"));
	}

	@Test
	public void anEntryWithoutSeedKeepsItsQuestionCountAndADamagedStateRestoresNothing() throws Exception {
		LHistory.add(ctx(), LHistory.save(0, -1, null, 600, true, false, true, false, true, false, 0, 2, 0, 0, 0),
				"H-0", "Title", "file:///x/H.vcx", "01-02-2026", "10:00", "00:05:00", 0, 800, "Pass");
		String cut = LHistory.save(0, -1, null, 600, true, false, true, false, true, false, 0, 0, 3, 0, 0);
		LHistory.add(ctx(), cut, "H-1", "Title", "file:///x/H.vcx", "01-02-2026", "10:00", "00:05:00", 0, 800, "Pass");
		// save returns a file name inside the exam's folder under the files directory. The last
		// four bytes of that file are cut off to damage it.
		File state = new File(ctx().getFilesDir(), "H.vcx/" + cut);
		Files.write(state.toPath(), Arrays.copyOf(Files.readAllBytes(state.toPath()), (int) state.length() - 4));
		activity = launch(null, false);
		ListView lv = tab(HistoryFragment.class);

		row(lv, 0).findViewById(R.id.historyentry_retakeBtn).performClick();
		remote(0);
		Bundle extras = startedQuestions();
		// A default of -1 makes this check prove that a seed of 0 was passed. The question count
		// of 2 is kept as well.
		assertEquals(0, extras.getLong("seed", -1));
		assertEquals(2, extras.getInt("nrOfQuestions"));

		// the state file lost its end: the retake starts without the saved options
		row(lv, 1).findViewById(R.id.historyentry_retakeBtn).performClick();
		remote(0);
		extras = startedQuestions();
		assertFalse(extras.containsKey("options_allowbackwards"));
		// wrongCount still arrives as 3, although the options read from the damaged file are
		// missing.
		assertEquals(3, extras.getInt("wrongCount"));
	}

	@Test
	public void savedStatesAreRestoredDeletedAndCleared() throws Exception {
		for (int i = 0; i < 4; i++) {
			// The counts 300 to 303 tell the four states apart.
			LSessions.save(0, -1, null, 300 + i, 1, false, true, false, true, false, true, 0, 2, 0, 0, 0, false);
			Thread.sleep(5); // states are named by the time they were saved
		}
		activity = launch(null, false);
		StatesFragment states = fragment(activity, StatesFragment.class);
		ListView lv = tab(StatesFragment.class);
		assertEquals("4 saved states", text(states, R.id.aplusf_subtitle));

		// Resume and keep the state, then resume and remove it.
		row(lv, 0).findViewById(R.id.savedstates_review).performClick();
		remote(1);
		Bundle extras = startedQuestions();
		// Row 0 is the first state saved: count 300, at position 1.
		assertEquals(300, extras.getInt("count"));
		assertEquals(1, extras.getInt("curPosition"));
		assertTrue(extras.getBoolean("options_allowbackwards"));
		assertTrue(extras.getBoolean("options_alwayswithsolution"));
		assertFalse(extras.getBoolean("options_allowcalculator", true));
		assertEquals(0, extras.getLong("seed", -1));
		assertEquals(2, extras.getInt("nrOfQuestions"));
		// Resuming while keeping the state leaves all four states.
		assertEquals(4, lv.getAdapter().getCount());
		row(lv, 0).findViewById(R.id.savedstates_review).performClick();
		remote(0);
		assertEquals(300, startedQuestions().getInt("count"));
		// Resuming with removal starts the same state again and leaves one state fewer.
		assertEquals("3 saved states", text(states, R.id.aplusf_subtitle));

		row(lv, 0).findViewById(R.id.savedstates_review).performClick();
		remote(2);
		confirm();
		// Deleting after confirmation leaves two states.
		assertEquals(2, lv.getAdapter().getCount());

		states.getView().findViewById(R.id.aplusf_clear).performClick();
		confirm();
		assertEquals(ctx().getString(R.string.states_noentries), text(states, R.id.aplusf_subtitle));
	}

	@Test
	public void anExamLicensedToAnotherDeviceIsNeitherRetakenNorRestored() {
		// Writes the exam as a vcx bound to another device id and loads it as H.vcx before the
		// entry and the state are saved.
		byte[] other = new VceWriter(20).vcx("another-device", 0, 0, null).header("H.vcx", "Title", 700, 90, "1.0")
				.exam("E", VceWriter.q0("Q1?", 0, "a", "b")).toBytes();
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx(), "file:///x/H.vcx", other));
		LHistory.add(ctx(), LHistory.save(0, -1, null, 600, true, false, true, false, true, false, 0, 0, 0, 0, 0),
				"H-0", "Title", "file:///x/H.vcx", "01-02-2026", "10:00", "00:05:00", 0, 800, "Pass");
		LSessions.save(0, -1, null, 300, 1, false, true, false, true, false, true, 0, 0, 0, 0, 0, false);
		activity = launch(null, false);

		row(tab(HistoryFragment.class), 0).findViewById(R.id.historyentry_retakeBtn).performClick();
		remote(0);
		assertRefused();
		row(tab(StatesFragment.class), 0).findViewById(R.id.savedstates_review).performClick();
		remote(1);
		assertRefused();
	}

	private void assertRefused() {
		assertEquals(ctx().getString(R.string.vcxinvalid_license),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Clearing the dialog record makes the second refusal show its own alert; otherwise the
		// first alert would still satisfy the check.
		ShadowAlertDialog.reset();
		// A refused licence starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
