/*
 * Tests the start screen of one loaded exam file: the details it shows, the intents its buttons
 * start, the inputs it refuses and the delete menu. setUp() writes a file with two exams and two
 * sections, loads it as routing.vcx and builds StartVceActivity. take() presses a button and
 * returns the ShowQuestionsActivity intent it started for SHOWSCORE_REQUESTCODE, or null.
 * assertRefused() then checks the alert that appeared instead. Spinner choices and typed fields
 * persist within a test, so later takes in the same test reuse earlier selections.
 */
package com.selmevel.android.compmanplayer;

import static com.selmevel.android.vcelibrary.VceWriter.q0;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmevel.android.vcelibrary.LHistory;
import com.selmevel.android.vcelibrary.LSessions;
import com.selmevel.android.vcelibrary.VCache;
import com.selmevel.android.vcelibrary.Vce;
import com.selmevel.android.vcelibrary.VceWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartVceActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private StartVceActivity activity;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Five questions in all. A has three (sections 1, 2, 1) and B has two (section 2 and
		// section 0, which is no section). These counts drive the refusal limits below.
		byte[] file = new VceWriter(20).vcx(null, 0, 0, null)
				.header("NR-7", "Routing", 700, 90, "2.0")
				.description(VceWriter.span().text("About routing"))
				.section(1, "Basics").section(2, "Advanced")
				.exam("A", q0("A1?", 0, "x", "y").section(1), q0("A2?", 0, "x", "y").section(2),
						q0("A3?", 0, "x", "y").section(1))
				.exam("B", q0("B1?", 0, "x", "y").section(2), q0("B2?", 0, "x", "y").section(0))
				.toBytes();
		// The library holds the loaded file, so the activity needs no intent extras.
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx, "routing.vcx", file));
		activity = Robolectric.buildActivity(StartVceActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// Clears the executor override for later test classes.
		ShadowPausedAsyncTask.reset();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void type(int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** Taps row `row` of a spinner's dialog, then closes it. */
	private void choose(int spinner, int row) {
		// Clicking the spinner opens its choice dialog. Clicking a row view the adapter built
		// selects it, and dismiss() closes the dialog in case the click left it open.
		activity.findViewById(spinner).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = d.getListView();
		lv.getAdapter().getView(row, null, lv).performClick();
		d.dismiss();
	}

	/** Taps a button; returns the questions intent it started, or null. */
	private Intent take(int button) {
		// The reset makes assertRefused read only the alert this tap produced.
		ShadowAlertDialog.reset();
		activity.findViewById(button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started == null)
			return null;
		assertEquals(ShowQuestionsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(CompManActivity.SHOWSCORE_REQUESTCODE, started.requestCode);
		return started.intent;
	}

	private void assertRefused(int button, int message) {
		assertNull(take(button));
		assertEquals(ctx.getString(message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void showsTheExam() {
		assertEquals("NR-7", text(R.id.startvce_supertitle));
		assertEquals("Routing", text(R.id.startvce_title));
		assertEquals("2.0", text(R.id.startvcedetails_VceVersion));
		assertEquals("90 " + ctx.getString(R.string.startvceMinutes), text(R.id.startvcedetails_VceDuration));
		// A pass mark of 700 is shown as 70%.
		assertEquals("70%", text(R.id.startvcedetails_VceScore));
		assertEquals("routing.vcx", text(R.id.startvcedetails_VceFileName));
		assertEquals("About routing", text(R.id.startvce_description).trim());
	}

	@Test
	public void startsTheChosenQuestions() {
		Intent whole = take(R.id.startvce_takebtn2);
		// A whole run has examNr -1 for all exams, seed 0 while shuffle is off, and no section
		// filter.
		assertEquals(-1, whole.getIntExtra("examNr", 0));
		assertEquals(0, whole.getLongExtra("seed", 1));
		assertNull(whole.getIntArrayExtra("sectionNr"));

		choose(R.id.startvcedetails_examssp, 2); // "All exams", "A", "B"
		// Row 2 is B, whose index among the exams is 1.
		assertEquals(1, take(R.id.startvcedetails_examsbtn).getIntExtra("examNr", -1));

		choose(R.id.startvcedetails_sectionssp, 1); // no section, Basics, Advanced
		// Row 1 is Basics, section number 1.
		assertArrayEquals(new int[] { 1 }, take(R.id.startvcedetails_sectionsbtn).getIntArrayExtra("sectionNr"));

		type(R.id.startvcedetails_questionset, "2");
		// Exam B is still chosen from above; picking 2 questions at random gives a nonzero seed.
		Intent random = take(R.id.startvcedetails_questionsbtn);
		assertEquals(1, random.getIntExtra("examNr", -1));
		assertEquals(2, random.getIntExtra("nrOfQuestions", 0));
		assertNotEquals(0, random.getLongExtra("seed", 0));

		type(R.id.startvcedetails_questionrangestart, "2");
		type(R.id.startvcedetails_questionrangenr, "1");
		Intent range = take(R.id.startvcedetails_rangequestionsbtn);
		// rangeStart and rangeNumber are passed on exactly as typed.
		assertEquals(2, range.getIntExtra("rangeStart", 0));
		assertEquals(1, range.getIntExtra("rangeNumber", 0));

		// the shuffle setting orders any run at random
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("shuffle_questions", true).commit();
		assertNotEquals(0, take(R.id.startvce_takebtn2).getLongExtra("seed", 0));
	}

	@Test
	public void refusesWhatSelectsNothing() {
		// The sections spinner starts on "no section", so nothing is selected.
		assertRefused(R.id.startvcedetails_sectionsbtn, R.string.startvceNosectionselected);
		// Six is more than the five questions in all exams, which are still chosen in this test.
		type(R.id.startvcedetails_questionset, "6");
		assertRefused(R.id.startvcedetails_questionsbtn, R.string.startvce_toomanyquestions);
		// A range that starts at 6 begins past the fifth and last question.
		type(R.id.startvcedetails_questionrangestart, "6");
		type(R.id.startvcedetails_questionrangenr, "1");
		assertRefused(R.id.startvcedetails_rangequestionsbtn, R.string.startvceStartingQuestionsTooLarge);

		// questions answered wrong at least N times, and the reset of those counters
		Vce.STATIC_IN_MEMORY.exam(0).question(1).updateCounters(); // unanswered counts as wrong
		// A2 has been counted wrong once, so a threshold of 2 matches no question and a threshold
		// of 1 matches A2.
		type(R.id.startvcedetails_wrongquestionset, "2");
		assertRefused(R.id.startvcedetails_wrongquestionsbtn, R.string.startvce_nowrongquestions);
		type(R.id.startvcedetails_wrongquestionset, "1");
		assertEquals(1, take(R.id.startvcedetails_wrongquestionsbtn).getIntExtra("wrongCount", 0));
		// The reset asks for confirmation. After OK and the toast, the same threshold of 1 is
		// refused again.
		activity.findViewById(R.id.startvcedetails_resetwrongquestionsbtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ctx.getString(R.string.startvce_wrongquestionsreset), ShadowToast.getTextOfLatestToast());
		assertRefused(R.id.startvcedetails_wrongquestionsbtn, R.string.startvce_nowrongquestions);
	}

	@Test
	public void deleteRemovesTheExamWithItsHistoryAndStates() {
		// A history entry and a saved session for this file, so the test can check that delete
		// removes them as well.
		LHistory.add(ctx, "", "NR-7", "Routing", "routing.vcx", "01-01-2026", "10:00", "0:10:00", -1, 800, "Pass");
		LSessions.save(-1, -1, null, 60, 0, false, true, true, true, true, false, 0, 0, 0, 0, 0, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, LSessions.list().size());
		assertTrue(VCache.isCached("routing.vcx"));

		// Delete asks first and names the file in the message; OK clears the cache, history and
		// sessions, then finishes the screen.
		shadowOf(activity).clickMenuItem(R.id.startvcemenu_delete);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(sure).getMessage().toString().startsWith("routing.vcx will be deleted"));
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(VCache.isCached("routing.vcx"));
		assertNull(LHistory.get(ctx, 0));
		assertEquals(0, LSessions.list().size());
		assertEquals(ctx.getString(R.string.startvce_filedeleted), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
