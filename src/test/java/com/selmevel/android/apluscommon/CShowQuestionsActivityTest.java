/*
 * Robolectric tests that drive ShowQuestionsActivity and ShowScoreActivity over exams that
 * VceWriter builds in memory. Before each test, an exam with nine question kinds is loaded. The
 * activity starts with intent extras, and the looper is run through idle() after each step.
 * Paging, answers, dialogs, recreation, drags, timers and span rendering are then checked. The
 * helpers move through view trees depth-first, matching fragments by their arguments or class and
 * widgets by their drawables or text. Tests also read and change the loaded model directly through
 * Vce.STATIC_IN_MEMORY.
 */
package com.selmevel.android.apluscommon;

import static com.selmevel.android.vcelibrary.VceWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selmevel.android.apluscommon.objects.ForwardViewPager;
import com.selmevel.android.apluscommon.questions.PointAndShootDialogFragment;
import com.selmevel.android.apluscommon.questions.SelectAndPlaceDialogFragment;
import com.selmevel.android.apluscommon.questions.ShowCaseStudyFragment;
import com.selmevel.android.apluscommon.questions.ShowExhibitsFragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmevel.android.apluscommon.objects.ForwardViewPager;
import com.selmevel.android.apluscommon.objects.VListView;
import com.selmevel.android.apluscommon.questions.ShowQuestionsFragment;
import com.selmevel.android.apluscommon.questions.VSpanned;
import com.selmevel.android.compmanplayer.ShowQuestionsActivity;
import com.selmevel.android.compmanplayer.ShowScoreActivity;
import com.selmevel.android.vcelibrary.VQuestion0;
import com.selmevel.android.vcelibrary.VQuestion4;
import com.selmevel.android.vcelibrary.VQuestion5;
import com.selmevel.android.vcelibrary.VQuestion7;
import com.selmevel.android.vcelibrary.Vce;
import com.selmevel.android.vcelibrary.VceWriter;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CShowQuestionsActivityTest {
	/**
	 * Application context used to load exams and look up strings.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void loadExam() {
		// Runs async tasks inline on the calling thread, so the exam load below is finished before
		// its result is checked; tearDown clears this again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// One exam with two sections and nine questions, q0 to q9 without q6, so pager positions 0
		// to 8 follow this order. Only q0 (Alpha) and q1 (Beta) belong to a section; the other
		// seven have none.
		byte[] file = new VceWriter(20).vcx(null, 0, 0, null).header("NR-7", "Shared", 500, 0, "1.0")
				.section(1, "Alpha").section(2, "Beta")
				.exam("A",
						q0("Text of q0", 0, "yes", "no").section(1).explanation("Why q0")
								.caseStudy("Study of q0", span().text("Case text")).exhibit("First", PNG).exhibit("Second", PNG),
						q1("Text of q1", new int[] { 0, 1 }, "a", "b", "c").section(2).exhibit("Third", PNG),
						q2("Text of q2", new int[][] { { 1, 0, 0, 0, 2, 2 }, { 2, 0, 2, 2, 4, 4 } }, new int[] { 0 }, false, PNG),
						q3("Text of q3", 0, 0, 2, 2, PNG),
						q4("Text of q4", new String[] { "root" }, new int[] { -1 }, new String[] { "leaf" }, new int[] { 0 }),
						q5("Text of q5", new String[] { "one", "two" }, new int[] { 1, 0 }),
						q7("Text of q7", new String[] { "link" }, new String[] { "x", "y" }, new int[][] { { 0, 1, 0 } }),
						q8("Text of q8", "blank"),
						q9("Text of q9", new int[][] { { 0, 0, 2, 2 } }, new boolean[] { true }, PNG))
				.toBytes();
		// The tests below read the loaded exam through Vce.STATIC_IN_MEMORY.
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx, "shared.vcx", file));
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	private static void idle() {
		// Runs every task already queued on the paused main looper; most UI steps show their
		// effects only after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The question screen as a caller starts it: one exam, options as extras. */
	private static ShowQuestionsActivity start(boolean allowBackwards) {
		return controller(allowBackwards).get();
	}

	private static ActivityController<ShowQuestionsActivity> controller(boolean allowBackwards) {
		// examNr 0 picks the only exam. The other two extras set the activity's backwards and
		// timer options.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowQuestionsActivity.class)
				.putExtra("examNr", 0).putExtra("options_allowbackwards", allowBackwards)
				.putExtra("options_showtimer", false);
		// setup() runs create, start and resume; the idle afterwards lets the first pages attach.
		ActivityController<ShowQuestionsActivity> c = Robolectric.buildActivity(ShowQuestionsActivity.class, i).setup();
		idle();
		return c;
	}

	private static ForwardViewPager pager(Activity a) {
		return (ForwardViewPager) a.findViewById(R.id.showquestions_pager);
	}

	/** All text shown by the page fragment of a pager position. */
	private static String pageText(ShowQuestionsActivity a, int position, boolean answer) {
		// Matches both position and showAnswer, because a question's answer view is a separate
		// fragment with the same position. Returns null when no such fragment has a view, and the
		// hide-answer check relies on that.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof ShowQuestionsFragment && f.getView() != null
					&& f.getArguments().getInt("position") == position
					&& f.getArguments().getBoolean("showAnswer") == answer) {
				StringBuilder sb = new StringBuilder();
				collect(f.getView(), sb);
				return sb.toString();
			}
		}
		return null;
	}

	private static void collect(View v, StringBuilder sb) {
		// Depth-first; each TextView's text is followed by '|', so asserts can match neighbouring
		// labels such as "2.|100%|1|Alpha|".
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** A finger dragged across the pager from fromX to toX (fractions of its width). */
	private static void swipe(View pager, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f, w = pager.getWidth();
		// One DOWN, ten MOVEs 10 ms apart, then UP at 110 ms. For fromX 0.9 and toX 0.1, step 5
		// lands at (0.9 - 0.8 * 5 / 10) * w = 0.5 w.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX * w, y, 0));
		for (int s = 1; s <= 10; s++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 10, MotionEvent.ACTION_MOVE,
					(fromX + (toX - fromX) * s / 10) * w, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX * w, y, 0));
		idle();
	}

	@Test
	public void everyQuestionTypeShowsItsTextFromTheSpan() {
		ShowQuestionsActivity a = start(true);
		String[] types = { "q0", "q1", "q2", "q3", "q4", "q5", "q7", "q8", "q9" };
		for (int p = 0; p < types.length; p++) {
			// Positions start at 0 and labels at 1, so position 6 holds q7 and shows "A, Q7".
			pager(a).setCurrentItem(p);
			idle();
			String text = pageText(a, p, false);
			assertTrue(types[p] + ": " + text, text.contains("Text of " + types[p]));
			assertTrue(text.contains("A, Q" + (p + 1)));
		}
	}

	@Test
	public void pagesForwardAndBackShowsAndHidesTheAnswerAndFinishesWithTheResult() {
		ShowQuestionsActivity a = start(true);
		assertEquals(0, pager(a).getCurrentItem());
		a.findViewById(R.id.showquestions_goto_next).performClick();
		a.findViewById(R.id.showquestions_goto_next).performClick();
		// Both clicks are queued before a single idle, and together they must move two pages.
		idle();
		assertEquals(2, pager(a).getCurrentItem());
		a.findViewById(R.id.showquestions_goto_prev).performClick();
		a.findViewById(R.id.showquestions_goto_prev).performClick();
		idle();
		assertEquals(0, pager(a).getCurrentItem());
		swipe(pager(a), 0.9f, 0.1f);
		assertEquals(1, pager(a).getCurrentItem());
		swipe(pager(a), 0.1f, 0.9f); // backwards is allowed here
		assertEquals(0, pager(a).getCurrentItem());

		// The answer of q0 shows its explanation; hiding it goes back to the same question
		shadowOf(a).clickMenuItem(R.id.menu_show_answer);
		idle();
		assertTrue(pageText(a, 0, true).contains("Why q0"));
		shadowOf(a).clickMenuItem(R.id.menu_hide_answer);
		idle();
		assertNull(pageText(a, 0, true));
		assertEquals(0, pager(a).getCurrentItem());

		((VQuestion0) Vce.STATIC_IN_MEMORY.exam(0).question(0)).choice(0).setUserChoice();
		shadowOf(a).clickMenuItem(R.id.menu_end_exam);
		// Confirms the end-of-exam dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(0, result.getIntExtra("examNr", -1));
		// No setlet was given, so -1 is expected; the default 0 makes this check fail if the extra
		// were missing.
		assertEquals(-1, result.getIntExtra("setletNr", 0));
		assertTrue(result.hasExtra("elapsedTime") && result.hasExtra("seed") && result.hasExtra("rangeNumber"));

		// The score screen shows the result: below the 50% pass score, one line per section
		ShowScoreActivity s = Robolectric.buildActivity(ShowScoreActivity.class,
				new Intent(ctx, ShowScoreActivity.class).putExtras(result)).setup().get();
		Vce vce = Vce.STATIC_IN_MEMORY;
		assertTrue(vce.getScorePermil() < 500);
		// The screen must show permil divided by ten with integer division: for example, 111
		// permil shows as "11%".
		assertEquals(vce.getScorePermil() / 10 + "%", ((TextView) s.findViewById(R.id.showscore_yourscore)).getText().toString());
		assertEquals("50%", ((TextView) s.findViewById(R.id.showscore_passscore)).getText().toString());
		assertEquals(ctx.getString(R.string.showscore_fail), ((TextView) s.findViewById(R.id.showscore_grade)).getText());
		StringBuilder sections = new StringBuilder();
		collect(s.findViewById(R.id.showscore_rl2), sections);
		// Seven questions have no section. Alpha holds only q0, which was answered right, and Beta
		// holds only q1, which was left unanswered.
		assertTrue(sections.toString(), sections.toString().contains("|7|No section|")
				&& sections.toString().contains("2.|100%|1|Alpha|") && sections.toString().contains("3.|0%|1|Beta|"));

		// A tap on the summary drawer's handle opens it, another closes it
		View drawer = s.findViewById(R.id.showscore_slidingDrawer), handle = s.findViewById(R.id.handle);
		// Centre of the handle in the drawer's own coordinates, kept to compare after closing.
		float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
		tap(drawer, x, y);
		assertEquals(R.drawable.slider_button_close, shadowOf(handle.getBackground()).getCreatedFromResId());
		// Once open, the handle sits at the drawer's top, so the second tap takes its y from the
		// handle height alone.
		assertEquals(0, handle.getTop());
		tap(drawer, handle.getLeft() + handle.getWidth() / 2f, handle.getHeight() / 2f);
		assertEquals(R.drawable.slider_button, shadowOf(handle.getBackground()).getCreatedFromResId());
		// Once closed, the handle's centre is back where it started, within half a pixel.
		assertEquals(y, handle.getTop() + handle.getHeight() / 2f, 0.5f);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// DOWN and UP 50 ms apart form a tap; the one-second idleFor then runs any delayed work it
		// posted.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void exhibitsPageBySwipe() {
		ShowQuestionsActivity a = start(true);
		// Opens the exhibits of q0, which has two, in the fragment tagged "dialog".
		shadowOf(a).clickMenuItem(R.id.menu_exhibit);
		idle();
		View v = a.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		TextView subtitle = (TextView) v.findViewById(R.id.alertdialog_subtitle);
		assertEquals("Exhibit 1 of 2", subtitle.getText().toString());
		// The test reaches the exhibits pager through the first child of the first child of the
		// body layout, so it depends on that nesting.
		View exhibitsPager = ((ViewGroup) ((ViewGroup) v.findViewById(R.id.showexhibitsf_bodylayout)).getChildAt(0)).getChildAt(0);
		swipe(exhibitsPager, 0.9f, 0.1f);
		assertEquals("Exhibit 2 of 2", subtitle.getText().toString());
	}

	@Test
	public void forwardOnlyRefusesABackwardSwipe() {
		ShowQuestionsActivity a = start(false);
		// Without allowBackwards the previous button is hidden, not just disabled.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.showquestions_goto_prev).getVisibility());
		swipe(pager(a), 0.9f, 0.1f);
		swipe(pager(a), 0.9f, 0.1f);
		// Two forward swipes reach position 2; the backward swipe after them must leave it there.
		assertEquals(2, pager(a).getCurrentItem());
		swipe(pager(a), 0.1f, 0.9f);
		assertEquals(2, pager(a).getCurrentItem());
		// Code still moves back: reviewing the marked questions starts again at the first page
		Vce.STATIC_IN_MEMORY.exam(0).question(0).mark(true);
		shadowOf(a).clickMenuItem(R.id.submenu_review_marked);
		idle();
		assertEquals(0, pager(a).getCurrentItem());
		assertEquals(0, ((android.widget.SeekBar) a.findViewById(R.id.showquestion_seek)).getMax());
	}

	/** The first view below root that p accepts, or null. */
	private static View find(View v, Predicate<View> p) {
		// Pre-order depth-first: v itself is tested before its children, and the first match wins.
		if (p.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null) return f;
			}
		return null;
	}

	private static View dialog(ShowQuestionsActivity a, Class<?> c) {
		// Returns the view of the first fragment of class c, which is null if that fragment has no
		// view.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) return f.getView();
		return null;
	}

	/** The visible button on the current pages that p accepts. */
	private static Button button(ShowQuestionsActivity a, Predicate<Button> p) {
		// isShown leaves out buttons that are attached to the pager but not on screen.
		return (Button) find(a.findViewById(R.id.showquestions_pager), v -> v.isShown() && v instanceof Button && p.test((Button) v));
	}

	/**
	 * Recreation removes the top dialog only. The one below it, opened by a double tap or under a
	 * zoom, shows the same question again.
	 */
	@Test
	public void aDialogBelowAnotherShowsTheSameAfterRecreation() {
		ActivityController<ShowQuestionsActivity> c = controller(true);
		ShowQuestionsActivity a = c.get();
		// The case-study button is the one whose left compound drawable comes from icon_casestudy.
		Button caseStudy = button(a, b -> b.getCompoundDrawables()[0] != null
				&& shadowOf(b.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.icon_casestudy);
		caseStudy.performClick();
		// The second click opens another case-study dialog over the first; after recreation the
		// lower one must still show q0's study.
		caseStudy.performClick();
		a = c.recreate().get();
		idle();
		View v = dialog(a, ShowCaseStudyFragment.class);
		assertEquals("Study of q0", ((TextView) v.findViewById(R.id.alertdialog_title)).getText().toString());
		v.findViewById(R.id.alertdialog_ok).performClick();

		// Position 1 is q1, whose only exhibit is "Third".
		pager(a).setCurrentItem(1);
		idle();
		shadowOf(a).clickMenuItem(R.id.menu_exhibit);
		shadowOf(a).clickMenuItem(R.id.menu_exhibit);
		a = c.recreate().get();
		idle();
		v = dialog(a, ShowExhibitsFragment.class);
		assertEquals("Third", ((TextView) v.findViewById(R.id.alertdialog_supertitle)).getText().toString());
		v.findViewById(R.id.alertdialog_ok).performClick();

		for (int p = 2; p <= 3; p++) {
			pager(a).setCurrentItem(p);
			idle();
			// The same string is expected both as the button's text and as the dialog's title.
			String label = ctx.getString(p == 2 ? R.string.q2_select_and_place : R.string.q3_point_and_shoot);
			button(a, b -> b.getText().toString().equals(label)).performClick();
			idle();
			Class<?> type = p == 2 ? SelectAndPlaceDialogFragment.class : PointAndShootDialogFragment.class;
			// Zoom opens a further dialog above the question dialog, so recreation should remove
			// only that one.
			dialog(a, type).findViewById(R.id.alertdialog_zoom).performClick();
			a = c.recreate().get();
			idle();
			v = dialog(a, type);
			assertEquals(label, ((TextView) v.findViewById(R.id.alertdialog_title)).getText().toString());
			v.findViewById(R.id.alertdialog_ok).performClick();
		}
	}

	/** Leaving the screen saves its state; coming back shows the case study page as before. */
	@Test
	public void caseStudyStaysShownAfterTheScreenStopsAndStartsAgain() {
		// Replaces the shared exam with a case-study exam: setlet "Company" with a story, one
		// question and a "Facts" tab.
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx, "study.vce", new VceWriter(20).caseStudy()
				.exam("Study", setlet("Company", span().text("Story"), q0("S0?", 0, "a", "b"))
						.tab("Facts", span().text("Fact text"))).toBytes()));
		Intent i = new Intent(ctx, ShowQuestionsActivity.class).putExtra("examNr", 0).putExtra("setletNr", 0)
				.putExtra("options_showtimer", false).putExtra("curPosition", 2);
		ActivityController<ShowQuestionsActivity> c = Robolectric.buildActivity(ShowQuestionsActivity.class, i).setup();
		idle();
		// After the case study is shown, the Facts text is expected in the page fragment at
		// position 1.
		shadowOf(c.get()).clickMenuItem(R.id.menu_show_casestudy);
		idle();
		assertTrue(pageText(c.get(), 1, false).contains("Fact text"));
		// Leaves and returns without destroying: the state is saved while stopped, then the same
		// instance restarts.
		c.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
		idle();
		assertTrue(pageText(c.get(), 1, false), pageText(c.get(), 1, false).contains("Fact text"));
	}

	@Test
	public void pauseWithoutALimitAndARotationAfterTheTimeRanOut() throws InterruptedException {
		// The timer is shown, but the exam has no time limit: Pause has no countdown to stop
		Intent i = new Intent(ctx, ShowQuestionsActivity.class).putExtra("examNr", 0).putExtra("options_showtimer", true);
		shadowOf(Robolectric.buildActivity(ShowQuestionsActivity.class, i).setup().get()).clickMenuItem(R.id.menu_pause);

		// One second left of 30 minutes runs out; after a rotation the time stays expired
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx, "timed.vce",
				new VceWriter(20).header("NR-8", "Timed", 500, 30, "1.0").exam("A", q0("Q?", 0, "x", "y")).toBytes()));
		ActivityController<ShowQuestionsActivity> c = Robolectric.buildActivity(ShowQuestionsActivity.class,
				i.putExtra("count", 1)).setup();
		// Any expiry dialog counts here, since none existed before.
		AlertDialog expired = expiry(null);
		Bundle state = new Bundle(); // a rotation: the state is saved before onStop (target SDK 22)
		// Saving before stop and then destroying mirrors a rotation on that target SDK; a new
		// controller then restores from the same Bundle.
		c.pause().saveInstanceState(state).stop().destroy();
		c = Robolectric.buildActivity(ShowQuestionsActivity.class, i).setup(state);
		// The restored activity must raise a fresh expiry dialog, not just leave the old one as
		// the latest.
		assertNotSame(expired, expiry(expired));
		c.pause().stop().destroy();
	}

	/** Waits up to 3 s for a time-expired dialog other than `before`. */
	private AlertDialog expiry(AlertDialog before) throws InterruptedException {
		// Each round sleeps 100 ms of real time and then runs the looper, for 30 rounds.
		for (int t = 0; t < 30; t++) {
			Thread.sleep(100);
			idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d != before && ctx.getString(R.string.exam_exit_time_expired)
					.equals(shadowOf(d).getMessage().toString())) return d;
		}
		// fail throws an AssertionError, so the return below is never reached.
		fail("no expiry dialog");
		return null;
	}
	/** The question page's view at a pager position, after moving there. */
	private static View page(ShowQuestionsActivity a, int position) {
		// Moving the pager first makes the fragment for that position exist and get a view.
		pager(a).setCurrentItem(position);
		idle();
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof ShowQuestionsFragment && f.getView() != null
					&& f.getArguments().getInt("position") == position && !f.getArguments().getBoolean("showAnswer"))
				return f.getView();
		return null;
	}

	private static void longClick(ListView l, int row) {
		// Calls the long-click listener directly with row as both position and id; getChildAt
		// counts laid-out children, so the row must be visible.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(row), row, row);
	}

	private static void drag(View v, int action, float x, float y) {
		// Robolectric's builder creates a DragEvent that is sent straight to v, with no real drag
		// session.
		v.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
	}

	/** A drag that the user releases outside every list: it starts and ends, with no drop. */
	private static void dragAway(View root) {
		// STARTED then ENDED with no DROP between them, as if released outside every list.
		drag(root, DragEvent.ACTION_DRAG_STARTED, 0, 0);
		drag(root, DragEvent.ACTION_DRAG_ENDED, 0, 0);
	}

	@Test
	public void aDragReleasedOutsideTheListsIsNotTakenForTheNextDrag() {
		ShowQuestionsActivity a = start(true);
		View root = a.getWindow().getDecorView();

		// q4: a choice dropped on the tree list below its only row joins no node
		View p4 = page(a, 4);
		ListView tree = (ListView) p4.findViewById(R.id.q4_tree_list);
		ListView choices4 = (ListView) p4.findViewById(R.id.q4_choices_list);
		((VListView) tree).setTotalHeightOfListView(); // as its first draw does
		idle();
		longClick(choices4, 0);
		drag(root, DragEvent.ACTION_DRAG_STARTED, 0, 0);
		// y = height - 2 falls below the tree's only row, so the drop hits no node and the tree
		// keeps just its root.
		drag(tree, DragEvent.ACTION_DROP, 5, tree.getHeight() - 2);
		drag(root, DragEvent.ACTION_DRAG_ENDED, 0, 0);
		assertEquals(1, ((VQuestion4) Vce.STATIC_IN_MEMORY.exam(0).question(4)).nodes().size());
		// The choice is placed in the tree, dragged away, and taken out again by the button
		p4.findViewById(R.id.q4_moveto_btn).performClick();
		idle();
		// Row 1 is the leaf just moved under the root; the drag away must leave nothing that a
		// later drop would take for this drag.
		longClick(tree, 1);
		dragAway(root);
		p4.findViewById(R.id.q4_movefrom_btn).performClick();
		idle();
		// The choice, dragged and dropped back on its own list, removes no node
		longClick(choices4, 0);
		drag(root, DragEvent.ACTION_DRAG_STARTED, 0, 0);
		drag(choices4, DragEvent.ACTION_DROP, 5, 5);
		drag(root, DragEvent.ACTION_DRAG_ENDED, 0, 0);
		assertEquals(1, ((VQuestion4) Vce.STATIC_IN_MEMORY.exam(0).question(4)).nodes().size());

		// q5: a choice dragged away, then both choices placed by the button; an answer dragged
		// onto the other one swaps them
		View p5 = page(a, 5);
		ListView choices5 = (ListView) p5.findViewById(R.id.q5_choices_list);
		ListView answers = (ListView) p5.findViewById(R.id.q5_answers_list);
		longClick(choices5, 0);
		dragAway(root);
		p5.findViewById(R.id.q5_moveto_btn).performClick();
		idle();
		// Selects the remaining choice so the button places it as well.
		choices5.performItemClick(choices5.getChildAt(0), 0, 0);
		p5.findViewById(R.id.q5_moveto_btn).performClick();
		idle();
		VQuestion5 q5 = (VQuestion5) Vce.STATIC_IN_MEMORY.exam(0).question(5);
		// Order of the two placed answers before the drag, to compare after the swap.
		int first = q5.userAnswer(0), second = q5.userAnswer(1);
		longClick(answers, 0);
		drag(root, DragEvent.ACTION_DRAG_STARTED, 0, 0);
		View row1 = answers.getChildAt(1);
		// Drops on the middle of row 1, 5 px in from its left edge, so the drop lands inside that
		// row.
		drag(answers, DragEvent.ACTION_DROP, row1.getLeft() + 5, (row1.getTop() + row1.getBottom()) / 2f);
		drag(root, DragEvent.ACTION_DRAG_ENDED, 0, 0);
		// The two answers must have traded places.
		assertEquals(java.util.Arrays.asList(second, first), q5.userAnswers());
	}

	@Test
	public void resetForgetsTheSelectedObjects() {
		ShowQuestionsActivity a = start(true);
		View p7 = page(a, 6);
		// The map is the image view that has a touch listener.
		View map = find(p7, v -> v instanceof ImageView && shadowOf(v).getOnTouchListener() != null);
		VQuestion7 q = (VQuestion7) Vce.STATIC_IN_MEMORY.exam(0).question(6);
		// scale is 768 over the screen width in pixels: for a width of 1080 it is about 0.711, so
		// userX 100 is tapped at 100 / 0.711 + 3 ≈ 143.6 px.
		float scale = 768f / a.getResources().getDisplayMetrics().widthPixels;
		for (VQuestion7.CObject o : q.objects())
			tap(map, o.userX() / scale + 3, o.userY() / scale + 3);
		// The reset button is the one whose left drawable comes from icon_revert.
		find(p7, v -> v instanceof android.widget.Button && ((TextView) v).getCompoundDrawables()[0] != null
				&& shadowOf(((TextView) v).getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.icon_revert)
				.performClick();
		// Confirms the reset.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The first connector, touched with no object selected since the reset, connects nothing
		tap(map, 3, 24 / scale + 3);
		// No connection may be recorded, since the reset also cleared the selection.
		assertEquals(0, q.userconnections().size());
	}

	@Test
	public void textAfterImagesKeepsItsOwnStyle() {
		// Two images come before the bold text, so the text does not start at offset 0 of the
		// span.
		byte[] file = new VceWriter(20).exam("A", q0("", 0, "yes", "no").description(
				span().image(PNG).image(PNG).text("Bold text", -1, BOLD, null))).toBytes();
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx, "spans.vce", file));
		Spanned text = VSpanned.span(Vce.STATIC_IN_MEMORY.exam(0).question(0).description(), new TextView(ctx));
		// The first StyleSpan must cover exactly "Bold text": the image placeholders before it
		// must not shift its start or end.
		StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		assertEquals("Bold text", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
	}

	/**
	 * The xxhdpi density and native graphics mode make the tree image render real pixels that the
	 * test can read back.
	 */
	@Test
	@Config(qualifiers = "xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theTreeAnswerImageHoldsItsLongNames() {
		byte[] file = new VceWriter(20).exam("A", q4("Tree", new String[] { "A rather long name of the tree root" },
				new int[] { -1 }, new String[] { "leaf" }, new int[] { 0 })).toBytes();
		assertEquals(Vce.VCE_OK, VceWriter.load(ctx, "tree.vce", file));
		ShowQuestionsActivity a = start(true);
		shadowOf(a).clickMenuItem(R.id.menu_show_answer);
		idle();
		// The answer view is the TextView whose Spanned text holds an ImageSpan, the rendered
		// tree.
		TextView tv = (TextView) find(pager(a), v -> v instanceof TextView && ((TextView) v).getText() instanceof Spanned
				&& ((Spanned) ((TextView) v).getText()).getSpans(0, ((TextView) v).length(), ImageSpan.class).length > 0);
		Spanned text = (Spanned) tv.getText();
		// Ten columns, from width-12 to width-3, must be white over every row except 2 px at the
		// top and bottom.
		Bitmap map = ((BitmapDrawable) text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable()).getBitmap();
		// The right margin, inside the border, is left blank: the name ends before it
		for (int x = map.getWidth() - 12; x < map.getWidth() - 2; x++)
			for (int y = 2; y < map.getHeight() - 2; y++)
				assertEquals(x + "," + y, Color.WHITE, map.getPixel(x, y));
	}
}
