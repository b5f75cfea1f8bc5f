/*
 * Runs the score flow end to end. An exam written with VceWriter is loaded into
 * Vce.STATIC_IN_MEMORY. Each startActivityForResult the app records is followed by building that
 * activity from its intent, and its result is handed back with receiveResult. Answers are set
 * directly on the in-memory questions, which the activities read, so no taps on choices are
 * needed. The second test covers a case study, where each testlet opens its own questions screen
 * in turn, and a retake result handled by the main screen.
 */
package com.selmevel.android.compmanplayer;

import static com.selmevel.android.vcelibrary.VceWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmevel.android.vcelibrary.VQuestion0;
import com.selmevel.android.vcelibrary.Vce;
import com.selmevel.android.vcelibrary.VceWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ShowScoreActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Clears the executor override, so synchronous AsyncTasks do not leak into other test classes.
	 */
	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	private static ShadowActivity.IntentForResult next(Activity from, Class<?> expected) {
		// Pops the next start-for-result; if nothing was started, reading its intent throws
		// NullPointerException.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	@Test
	public void finishedQuestionsShowTheScoreAndItsReviewOpensTheIncorrectOnes() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Three questions, all in section 1 and all with choice 0 right. A pass mark of 500 means
		// 50%.
		byte[] file = new VceWriter(20).vcx(null, 0, 0, null).header("NR-3", "Score", 500, 30, "1.0")
				.section(1, "Only")
				.exam("A", q0("Q1?", 0, "x", "y").section(1), q0("Q2?", 0, "x", "y").section(1),
						q0("Q3?", 0, "x", "y").section(1))
				.toBytes();
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx, "score.vcx", file));
		StartVceActivity start = Robolectric.buildActivity(StartVceActivity.class).setup().get();
		// The take button starts the whole exam, without a section, range or shuffle.
		start.findViewById(R.id.startvce_takebtn2).performClick();
		ShadowActivity.IntentForResult questions = next(start, ShowQuestionsActivity.class);

		ShowQuestionsActivity q = Robolectric.buildActivity(ShowQuestionsActivity.class, questions.intent).setup().get();
		// The activities read this shared instance, so setting choices on it counts as answering
		// on screen.
		Vce vce = Vce.STATIC_IN_MEMORY;
		((VQuestion0) vce.exam(0).question(0)).choice(0).setUserChoice(); // right
		((VQuestion0) vce.exam(0).question(1)).choice(1).setUserChoice(); // wrong; Q3 stays unanswered
		// Ending the exam asks for confirmation. Idling runs what the OK press posted, up to
		// setting RESULT_OK.
		shadowOf(q).clickMenuItem(R.id.menu_end_exam);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());

		// Handing the result back makes the start screen open the score screen.
		shadowOf(start).receiveResult(questions.intent, Activity.RESULT_OK, shadowOf(q).getResultIntent());
		ShadowActivity.IntentForResult score = next(start, ShowScoreActivity.class);
		assertEquals(CompManActivity.UPDATELAYOUT_REQUESTCODE, score.requestCode);
		ShowScoreActivity s = Robolectric.buildActivity(ShowScoreActivity.class, score.intent).setup().get();
		// One right answer of three gives 33%, which is below the 50% pass mark, so the grade is a
		// fail.
		assertEquals("33%", ((TextView) s.findViewById(R.id.showscore_yourscore)).getText().toString());
		assertEquals(ctx.getString(R.string.showscore_fail),
				((TextView) s.findViewById(R.id.showscore_grade)).getText().toString());

		// Review of the incorrect ones takes the wrong Q2 and the unanswered Q3, but not Q1.
		shadowOf(s).clickMenuItem(R.id.submenu_review_incorrect);
		ShadowActivity.IntentForResult review = next(s, ShowQuestionsActivity.class);
		ShowQuestionsActivity r = Robolectric.buildActivity(ShowQuestionsActivity.class, review.intent).setup().get();
		// The seek bar's max is the count minus one, so 1 means two questions.
		assertEquals(1, ((SeekBar) r.findViewById(R.id.showquestion_seek)).getMax()); // Q2 and Q3

		// Both answered right in the review: the score, its one section line and the summary follow
		((VQuestion0) vce.exam(0).question(1)).choice(0).setUserChoice();
		((VQuestion0) vce.exam(0).question(2)).choice(0).setUserChoice();
		// The score screen recounts from the shared Vce when the review returns: three right out
		// of three gives 100%.
		shadowOf(s).receiveResult(review.intent, Activity.RESULT_OK, shadowOf(r).getResultIntent());
		assertEquals("100%", ((TextView) s.findViewById(R.id.showscore_yourscore)).getText().toString());
		assertEquals(2, ((ViewGroup) s.findViewById(R.id.showscore_rl2)).getChildCount()); // header and "Only"
		assertEquals(ctx.getString(R.string.showscore_questions),
				((TextView) s.findViewById(R.id.showscore_summary_title)).getText().toString());
		// One child in the summary after all the answers were right.
		assertEquals(1, ((ViewGroup) s.findViewById(R.id.showscore_summary)).getChildCount());
	}

	/** Ends the questions of test let `setletNr` that `started` opens; returns their result. */
	private static Intent endQuestions(ShadowActivity.IntentForResult started, int setletNr) {
		// Each testlet is started with SHOWSCORE_REQUESTCODE and its own setletNr.
		assertEquals(CompManActivity.SHOWSCORE_REQUESTCODE, started.requestCode);
		assertEquals(setletNr, started.intent.getIntExtra("setletNr", -1));
		ShowQuestionsActivity q = Robolectric.buildActivity(ShowQuestionsActivity.class, started.intent).setup().get();
		assertEquals(2, ((SeekBar) q.findViewById(R.id.showquestion_seek)).getMax()); // two header pages, one question
		shadowOf(q).clickMenuItem(R.id.menu_end_exam);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted end-of-exam work, so the result intent is set before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(q).getResultIntent();
	}

	@Test
	public void aCaseStudyShowsEachTestletThenTheScoreFromTheStartAndTheMainScreen() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Two testlets, each with a story and one question, inside a single case-study exam.
		byte[] file = new VceWriter(20).vcx(null, 0, 0, null).header("NR-4", "Study", 500, 30, "1.0").caseStudy()
				.exam("Case", setlet("One", span().text("Story 1"), q0("S1?", 0, "x", "y")),
						setlet("Two", span().text("Story 2"), q0("S2?", 0, "x", "y")))
				.toBytes();
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx, "study.vcx", file));
		StartVceActivity start = Robolectric.buildActivity(StartVceActivity.class).setup().get();
		// The exams button starts testlet 0. Each result that comes back starts the next testlet,
		// and after the last one the score opens.
		start.findViewById(R.id.startvcedetails_examsbtn).performClick();
		ShadowActivity.IntentForResult first = next(start, ShowQuestionsActivity.class);
		shadowOf(start).receiveResult(first.intent, Activity.RESULT_OK, endQuestions(first, 0));
		ShadowActivity.IntentForResult second = next(start, ShowQuestionsActivity.class);
		shadowOf(start).receiveResult(second.intent, Activity.RESULT_OK, endQuestions(second, 1));
		assertEquals(CompManActivity.UPDATELAYOUT_REQUESTCODE, next(start, ShowScoreActivity.class).requestCode);

		// The main screen takes the result of questions it started (a retake) the same way.
		CompManActivity main = Screens.launch(null, false);
		// Stands for the result of testlet 0, so the main screen goes on with testlet 1.
		Intent result = new Intent().putExtra("examNr", 0).putExtra("setletNr", 0);
		main.onActivityResult(CompManActivity.SHOWSCORE_REQUESTCODE, Activity.RESULT_OK, result);
		second = next(main, ShowQuestionsActivity.class);
		// After the last testlet the main screen, like the start screen, opens the score with
		// UPDATELAYOUT_REQUESTCODE.
		main.onActivityResult(CompManActivity.SHOWSCORE_REQUESTCODE, Activity.RESULT_OK, endQuestions(second, 1));
		assertEquals(CompManActivity.UPDATELAYOUT_REQUESTCODE, next(main, ShowScoreActivity.class).requestCode);
	}
}
