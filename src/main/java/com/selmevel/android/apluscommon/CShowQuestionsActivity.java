/*
 * Runs an exam or review session over questions held in the in-memory Vce. It shows them in a
 * pager whose adapter is swapped among a question list, a one-page answer view and a one-page
 * case-study view. onCreate takes preferences, lets intent extras override them, then applies
 * saved state, builds qReferences through getQReferences, and wires the buttons, seek bar and
 * pager so each page change goes through checkAnswer and refreshes the title, menu and buttons. A
 * one-second countdown on a single-thread executor drives the subtitle and ends in finishExam,
 * which updates counters, records history and returns the settings as the result. mCurrentPosition
 * and mMaxPosition are shared by the adapters, menu and buttons, and a single testlet puts two
 * header pages before its questions.
 */
package com.selmevel.android.apluscommon;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selmevel.android.apluscommon.objects.ForwardFragmentStatePagerAdapter;
import com.selmevel.android.apluscommon.objects.ForwardViewPager;
import com.selmevel.android.apluscommon.questions.QReference;
import com.selmevel.android.apluscommon.questions.ShowExhibitsFragment;
import com.selmevel.android.apluscommon.questions.ShowQuestionsFragment;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.common.Utils;
import com.selmevel.android.vcelibrary.LHistory;
import com.selmevel.android.vcelibrary.LSessions;
import com.selmevel.android.vcelibrary.VExam;
import com.selmevel.android.vcelibrary.VQuestion;
import com.selmevel.android.vcelibrary.VSetLet;
import com.selmevel.android.vcelibrary.Vce;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses extend this activity through the three protected hooks, and can also call finishExam
 * and read the exam, setlet, question and position fields.
 */
public class CShowQuestionsActivity extends FragmentActivity {

	/**
	 * The dialog is kept so that onPause can dismiss it and drop the reference.
	 */
	private Dialog mTextSizeDialog;
	/**
	 * A value of -1 means nothing was chosen, because it is the default read when the intent lacks
	 * the extra. getQReferences and the testlet checks branch on these values being negative.
	 */
	protected int mExamNr;
	protected int mSetletNr;
	/**
	 * When this is zero or more, that one question is shown alone on a single page, and exitExam
	 * finishes without asking.
	 */
	protected int mQuestionNr;
	private int mWrongCount;
	private int mRangeStart;
	private int mRangeNr;
	private boolean mRetakingHistory;
	private boolean mShowMarked;
	private boolean mShowIncomplete;
	private int mNrOfQuestions;
	/**
	 * Remaining seconds. The countdown thread writes it, while the UI thread reads it when saving,
	 * so it is volatile. The existing note in onCreate explains how a negative value is handled.
	 */
	private volatile int mCountSeconds;
	/**
	 * Stored in saved state, so that onCreate can call pauseExam again after recreation.
	 */
	private boolean mPaused;
	private int mTextSize;
	private boolean mDisplayTimer;
	/**
	 * The limit is in minutes. finishExam computes the elapsed time as mTimeLimit*60 minus
	 * mCountSeconds.
	 */
	private int mTimeLimit;
	private CountDownTask mTask;
	/**
	 * This is the pager page index, from 0 to mMaxPosition. In a single testlet, pages 0 and 1 are
	 * headers, so the question index is mCurrentPosition-2 and is negative on those two pages.
	 */
	protected int mCurrentPosition;
	private boolean mShowIncorrect;
	/**
	 * Holds the questions in page order. It is restored from saved state so that a filtered order
	 * survives recreation.
	 */
	private ArrayList<QReference> qReferences;
	/**
	 * These two flags record which adapter the pager holds. The menu, the back handling and
	 * exitExam all test them.
	 */
	private boolean mShowingAnswer;
	private boolean mShowingCaseStudy;
	private ShowAnswerAdapter mAnswerAdapter;
	private ShowQuestionAdapter mAdapter;
	private boolean mMoveForwardOnly;
	private boolean mAllowShowAnswers;
	private boolean mAllowCalculator;
	private boolean mAllowReview;
	private boolean mAlwaysShowSolution;
	/**
	 * Passed to QReference.filteredRefs. It is also carried in saved state, in session and history
	 * saves, and in the result bundle.
	 */
	private long mSeed;

	/**
	 * A null value means no section filter. setActivityTitle and isShowingTestletExam both test
	 * for it.
	 */
	private int[] mSectionNrs;

	/**
	 * The last pager index. It is the size of qReferences minus 1, plus 2 for testlet header
	 * pages. For example, a testlet of 10 questions gives 11, so ShowQuestionAdapter reports 12
	 * pages.
	 */
	private int mMaxPosition;

	/**
	 * When this is set, checkAnswer switches to the answer view as the user leaves a question that
	 * was answered incorrectly.
	 */
	private boolean mAutoShowSolution;

	private static final String SHOWINGANSWER = "showingAnswer";
	private static final String SHOWINGCASESTUDY = "showingCaseStudy";
	private static final String KEEPAWAKE = "options_keepawake";
	private static final String QREFERENCES = "qreferences";
	private static final String MAXPOSITION = "maxPosition";
	private static final String PAUSED = "paused";
	/**
	 * Runs mTask once a second. It is null while stopped, which is how onRestart knows to build a
	 * new executor.
	 */
	private ScheduledThreadPoolExecutor mExecutor;
	private static final String SHUFFLECHOICES = "shuffle_choices";

	// Hooks for subclasses
	protected boolean onLocalOptionsItemSelectedInFreeVersion() { return false; }
	
	/**
	 * Called after extras and saved state are read but before getQReferences, so a subclass can
	 * adjust the fields that the question list is built from.
	 */
	protected void onLocalCreate(Bundle savedInstanceState) { }
	
	/**
	 * Called last in onPageSelected, after the title, menu, seek bar and buttons have been updated
	 * for the new page.
	 */
	protected void onLocalPageSelected() { }

	/**
	 * Builds qReferences and mMaxPosition from the current filters. It returns false, and finishes
	 * the activity, when no exam is in memory. It also returns false when a rebuild finds nothing
	 * while a list already exists; the old list and mMaxPosition are then kept, so the review menu
	 * can roll back its flag.
	 */
	private boolean getQReferences() {
		Vce mVce = Vce.STATIC_IN_MEMORY;
		if (mVce == null) {
			finish();
			return (false);
		}
		boolean mStudy = mVce.isCaseStudyBased();
		// A single question gives a one-element list and one page.
		if (mQuestionNr >= 0) {
			qReferences = new ArrayList<QReference>();
			qReferences.add(new QReference(mExamNr, mSetletNr, mQuestionNr));
			mMaxPosition = 0 ;
			return (true);
		}
		else {
			// populate qReferences
			ArrayList<QReference> qReferencesFiltered = QReference.filteredRefs(mStudy ,
					mSeed, mExamNr, mSetletNr, mShowMarked, mShowIncomplete, 
					mShowIncorrect, mSectionNrs, mNrOfQuestions, mWrongCount, 
					mRangeNr, mRangeStart);
			// On the first build, an empty result is accepted. Only a rebuild keeps the previous
			// list.
			if ((qReferencesFiltered.size() == 0) && (qReferences != null)) return(false);
			qReferences = qReferencesFiltered;
			
			// The exam object is marked for each question in the selection. This walks every
			// reference, so it grows with the list size.
			for (QReference q : qReferences) q.question(mVce).setBeingProcessedFlag(true);

			mMaxPosition = qReferences.size()-1;
			// Adds the two testlet header pages. For example, 5 questions give positions 0 to 6.
			if (isShowingTestletExam()) mMaxPosition += 2;
			return (true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an exam in memory there is nothing to show, so the activity finishes before any
		// view is set up.
		final Vce mVce = Vce.STATIC_IN_MEMORY;
		if (mVce == null) {
			finish();
			return;
		}
		boolean mStudy = mVce.isCaseStudyBased();

		setContentView(R.layout.showquestions);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Get user preferences
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences supply the defaults, and each intent extra below can override one of them.
		mMoveForwardOnly = !mPrefs.getBoolean("options_allowbackwards", true);
		mAllowShowAnswers = mPrefs.getBoolean("options_allowsolution", true);
		mAllowCalculator = mPrefs.getBoolean("options_allowcalculator", true);
		mAllowReview = mPrefs.getBoolean("options_allowreview", true);
		mDisplayTimer = mPrefs.getBoolean("options_showtimer", true);
		mAutoShowSolution = mPrefs.getBoolean("options_withsolution", false);
		mAlwaysShowSolution = mPrefs.getBoolean("options_alwayswithsolution", false);
		mTextSize = mPrefs.getInt("text_size", VDisplay.DEFAULT_TEXT_SIZE);
		boolean keepAwake = mPrefs.getBoolean(KEEPAWAKE, false);
		// Keeps the screen on for the whole activity when the preference is set.
		if (keepAwake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		Utils.zoomableImages = mPrefs.getBoolean(getString(R.string.key_zoomableimages), true);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mExamNr = extras.getInt("examNr", -1);
			mSetletNr = extras.getInt("setletNr", -1);
			mQuestionNr = extras.getInt("questionNr", -1);
			mSectionNrs = extras.getIntArray("sectionNr");
			mShowMarked = extras.getBoolean("showMarked", false);
			mShowIncomplete = extras.getBoolean("showIncomplete", false);
			mShowIncorrect = extras.getBoolean("showIncorrect", false);
			// The count and position extras default to 0 when absent. A nonzero count starts the
			// timer at that value instead of at the full limit.
			mCountSeconds = extras.getInt("count");
			mCurrentPosition = extras.getInt("curPosition");			
			// The extra holds "allow backwards", the opposite of mMoveForwardOnly. So the default
			// goes in inverted and the result comes out inverted, and a missing extra leaves the
			// preference value as it was.
			mMoveForwardOnly = !extras.getBoolean("options_allowbackwards", !mMoveForwardOnly);
			mAllowShowAnswers = extras.getBoolean("options_allowsolution", mAllowShowAnswers);
			mAllowCalculator = extras.getBoolean("options_allowcalculator", mAllowCalculator);
			mAllowReview = extras.getBoolean("options_allowreview", mAllowReview);
			mDisplayTimer = extras.getBoolean("options_showtimer", mDisplayTimer);
			mAlwaysShowSolution = extras.getBoolean("options_alwayswithsolution", mAlwaysShowSolution);
			mSeed = extras.getLong("seed", 0);
			mNrOfQuestions = extras.getInt("nrOfQuestions", 0);
			mWrongCount = extras.getInt("wrongCount", 0);
			mRangeStart = extras.getInt("rangeStart", 0);
			mRangeNr = extras.getInt("rangeNumber", 0);		
			mRetakingHistory = extras.getBoolean("RetakeHistory", false);
		}

		// Choices are shuffled only on a fresh start. A recreation keeps the order already in
		// memory.
		if (savedInstanceState == null) {
			if (mPrefs.getBoolean(SHUFFLECHOICES, false)) Vce.shuffleChoices();
		}
		else {
			// Saved state overrides the intent for every field it carries, including the review
			// flags and the seed.
			mShowingAnswer = savedInstanceState.getBoolean(SHOWINGANSWER);
			mShowingCaseStudy = savedInstanceState.getBoolean(SHOWINGCASESTUDY);
			mCountSeconds = savedInstanceState.getInt("count"); 
			mCurrentPosition = savedInstanceState.getInt("curPosition");
			mMaxPosition = savedInstanceState.getInt(MAXPOSITION);
			qReferences = savedInstanceState.getParcelableArrayList(QREFERENCES);
			mPaused = savedInstanceState.getBoolean(PAUSED);
			mShowMarked = savedInstanceState.getBoolean("showMarked");
			mShowIncomplete = savedInstanceState.getBoolean("showIncomplete");
			mShowIncorrect = savedInstanceState.getBoolean("showIncorrect");
			mTextSize = savedInstanceState.getInt("text_size");
			mSeed = savedInstanceState.getLong("seed"); 
		}

		// Hook for subclasses
		onLocalCreate(savedInstanceState);

		// A list restored from saved state is not rebuilt, so the positions stay valid.
		if (qReferences == null) getQReferences();

		setActivityTitle();

		// Used by arrows functions
		final Button btnFrst = (Button) findViewById(R.id.showquestions_goto_first);
		final Button btnPrev = (Button) findViewById(R.id.showquestions_goto_prev);
		final Button btnNext = (Button) findViewById(R.id.showquestions_goto_next);
		final Button btnLast = (Button) findViewById(R.id.showquestions_goto_last);

		// Prev/First buttons
		if (mMoveForwardOnly) {
			btnPrev.setVisibility(View.INVISIBLE);
			btnFrst.setVisibility(View.INVISIBLE);
		}
		// In forward-only mode, Previous and First are hidden, but they are still enabled here by
		// position. onPageSelected later disables them.
		btnPrev.setEnabled(mCurrentPosition > 0);
		btnPrev.setTag(Boolean.valueOf(btnPrev.isEnabled()));
		btnFrst.setEnabled(mCurrentPosition > 0);
		btnFrst.setTag(Boolean.valueOf(btnFrst.isEnabled()));
		// Next/Last buttons
		btnNext.setEnabled(mCurrentPosition < mMaxPosition);
		btnNext.setTag(Boolean.valueOf(btnNext.isEnabled()));
		btnLast.setEnabled(true);
		btnLast.setTag(Boolean.valueOf(btnLast.isEnabled()));
		// On the last page, the Last button shows the exit icon, and its click handler calls
		// exitExam instead of moving.
		if (mCurrentPosition == mMaxPosition) {
			btnLast.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.mqexit), null, null, null);
		} else {
			btnLast.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.mqlast), null, null, null);
		}
		// Set onClickListeners
		btnFrst.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every navigation runs checkAnswer first. That can switch to the answer view for
				// a wrong answer, or leave the answer view.
				checkAnswer();
				ForwardViewPager pager = (ForwardViewPager) findViewById(R.id.showquestions_pager);
				pager.setCurrentItem(0);
			}
		});
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkAnswer();
				ForwardViewPager pager = (ForwardViewPager) findViewById(R.id.showquestions_pager);
				pager.setCurrentItem(mCurrentPosition - 1);
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkAnswer();
				ForwardViewPager pager = (ForwardViewPager) findViewById(R.id.showquestions_pager);
				pager.setCurrentItem(mCurrentPosition + 1);
			}
		});
		btnLast.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkAnswer();
				ForwardViewPager pager = (ForwardViewPager) findViewById(R.id.showquestions_pager);

				if (mCurrentPosition == mMaxPosition) {
					exitExam();
				} else {
					pager.setCurrentItem(mMaxPosition);
				}
			}
		});

		// Seekbar to move to any question 
		setSeekBar();
		SeekBar progress = (SeekBar) findViewById(R.id.showquestion_seek);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) { }
			public void onStartTrackingTouch(SeekBar seekBar) { }
			// This also fires when onPageSelected calls setProgress, in which case it sets the
			// same position again.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mCurrentPosition = progress;
				ForwardViewPager pager = (ForwardViewPager) findViewById(R.id.showquestions_pager);
				pager.setCurrentItem(progress);
			}
		});

		// Text size
		VDisplay.setTextSize(mTextSize);

		// Pager to display question(s)
		final ForwardViewPager sqPager = (ForwardViewPager) findViewById(R.id.showquestions_pager);
		// The pager itself enforces forward-only movement for swipes, matching the hidden backward
		// buttons.
		sqPager.setMoveForwardOnly(mMoveForwardOnly);
		sqPager.setOnPageChangeListener(new ForwardViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			public void onPageScrollStateChanged(int state) {
				// Starting a swipe is treated like pressing a button, so the answer check runs
				// before the page changes.
				if (state==ForwardViewPager.SCROLL_STATE_DRAGGING) checkAnswer();
			}
			@SuppressWarnings("deprecation")
			public void onPageSelected(int currPosition) {
				mCurrentPosition = currPosition;
				setActivityTitle();
				// Menu visibility depends on the page, for exhibits, show answer and case study,
				// so the menu is rebuilt on each change.
				invalidateOptionsMenu();
				SeekBar progress = (SeekBar) findViewById(R.id.showquestion_seek);
				progress.setProgress(currPosition);
				if (mMoveForwardOnly) btnFrst.setVisibility(View.INVISIBLE);
				if (mMoveForwardOnly) btnPrev.setVisibility(View.INVISIBLE);
				// Hidden and disabled together in forward-only mode, so these buttons cannot act
				// even if shown.
				btnFrst.setEnabled(!mMoveForwardOnly && (currPosition > 0));
				btnPrev.setEnabled(!mMoveForwardOnly && (currPosition > 0));
				// Next/Last buttons
				btnNext.setEnabled(currPosition < mMaxPosition);
				if (currPosition==mMaxPosition) {
					btnLast.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.mqexit), null, null, null);
				} else {
					btnLast.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.mqlast), null, null, null);
				}
				// Hook for subclasses
				onLocalPageSelected();
			}
		});
		// Set adapter
		mAnswerAdapter = new ShowAnswerAdapter(getSupportFragmentManager());
		mAdapter = new ShowQuestionAdapter(getSupportFragmentManager());
		// In always-solution mode the question adapter is used even if the saved state said the
		// answer was showing. A restored case-study flag is cleared by hideAnswer.
		if (mAlwaysShowSolution || !mShowingAnswer) {
			hideAnswer();
		}
		else {
			showAnswer();
		}

		// Start / restore timer
		if (mDisplayTimer) {
			// Case-study exams sum setlet limits over the chosen scope: all exams, one exam's
			// setlets, or one setlet. Other files use one overall limit.
			if (mStudy) {
				if (mExamNr < 0) {
					// Full exam
					mTimeLimit = 0;
					for (VExam e : mVce.exams()) {
						for (VSetLet s : e.setlets()) {
							mTimeLimit += s.timeLimit();
						}
					}
				}
				else if (mSetletNr < 0) {
					// Full testlet
					mTimeLimit = 0;
					for (VSetLet s : mVce.exam(mExamNr).setlets()) {
						mTimeLimit += s.timeLimit();
					}
				}
				else {
					// Single setlet
					mTimeLimit = mVce.exam(mExamNr).setlet(mSetletNr).timeLimit();
				}
			}
			else {
				mTimeLimit = mVce.timeLimit();
			}
			if ((mTimeLimit > 0) || (mCountSeconds > 0)) {
				// After recreation mTask is null, so a new task and executor are made. The count
				// restored from state carries over.
				if ((mTask == null) || (mExecutor == null)) {
					// A remaining count from the intent or the saved state takes priority over a
					// fresh limit. Limits are in minutes: setlets of 30 and 45 minutes give 75,
					// which starts at 4500 seconds. A negative count is time that already ran out:
					// the countdown starts at 0 and shows the expiry dialog again.
					if (mCountSeconds != 0) {
						mTask = new CountDownTask(this, Math.max(mCountSeconds, 0));
					}
					else {
						mTask = new CountDownTask(this, mTimeLimit*60);
					}
					mExecutor = new ScheduledThreadPoolExecutor(1);
					mExecutor.scheduleAtFixedRate(mTask, 0, 1, TimeUnit.SECONDS);
				}
			}
			// A pause that was restored from state shows the pause dialog again and halts the
			// countdown.
			if (mPaused) pauseExam();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Make sure the dialog is dismissed before saving state
		DialogFragment d = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (d != null) { 
			d.getDialog().dismiss();
			ft.remove(d);
		}
		ft.commitAllowingStateLoss();

		super.onSaveInstanceState(outState);

		outState.putBoolean(SHOWINGANSWER, mShowingAnswer);
		outState.putBoolean(SHOWINGCASESTUDY, mShowingCaseStudy);
		outState.putInt("count", mCountSeconds);
		outState.putInt("curPosition", mCurrentPosition);
		outState.putInt(MAXPOSITION, mMaxPosition);
		outState.putParcelableArrayList(QREFERENCES, qReferences);
		outState.putBoolean(PAUSED, mPaused);
		outState.putBoolean("showMarked", mShowMarked);
		outState.putBoolean("showIncomplete", mShowIncomplete);
		outState.putBoolean("showIncorrect", mShowIncorrect);
		outState.putInt("text_size", mTextSize);
		outState.putLong("seed", mSeed);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the answer or case-study view first, and only exits when neither is showing.
		// Always-solution mode exits directly.
		if (mAlwaysShowSolution) exitExam();
		else if (mShowingCaseStudy || mShowingAnswer) hideAnswer();
		else exitExam();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.showquestions, menu);
		// While the answer or case-study view is showing, only view-related items remain.
		menu.findItem(R.id.menu_calculator).setVisible(!mShowingCaseStudy && !mShowingAnswer && mAllowCalculator);
		menu.findItem(R.id.menu_pause).setVisible(!mShowingCaseStudy && !mShowingAnswer && mDisplayTimer);
		menu.findItem(R.id.menu_save_state).setVisible(!mShowingCaseStudy && !mShowingAnswer);
		menu.findItem(R.id.menu_end_exam).setVisible(!mShowingCaseStudy && !mShowingAnswer);
		// Fullscreen
		View buttonsSep = findViewById(R.id.showquestions_buttonssep);
		// The check mark mirrors the separator's visibility, which the fullscreen item toggles
		// together with the button bar.
		menu.findItem(R.id.menu_fullscreen).setChecked(buttonsSep.getVisibility()==View.GONE);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		Vce mVce = Vce.STATIC_IN_MEMORY;
		if (mVce == null) {
			finish();
			return(true);
		}
		
		int pos = mCurrentPosition;
		// Subtracting 2 turns a testlet page into a question index. Position 0 gives -2 and
		// position 1 gives -1.
		boolean isTestlet = isShowingTestletExam();
		if (isTestlet) pos -= 2;

		MenuItem mexhibits = menu.findItem(R.id.menu_exhibit);
		// On a question page, exhibits are offered if that question has any. Position -1, the
		// second header page, or the case-study view uses the setlet's exhibits, while -2 hides
		// the item.
		if (pos >= 0) mexhibits.setVisible(
				!mShowingAnswer && qReferences.get(pos).question(mVce).exhibits().size() > 0);
		else if (!mShowingCaseStudy && pos!=-1) mexhibits.setVisible(false);
		else {
			VSetLet s = mVce.exam(mExamNr).setlet(mSetletNr);
			mexhibits.setVisible(!mShowingAnswer && s.exhibits().size() > 0);
		}

		MenuItem mshowanswer = menu.findItem(R.id.menu_show_answer);
		// The answer can only be shown on a question page, and only if it is allowed and not
		// already always shown.
		mshowanswer.setVisible(pos >= 0 && !mShowingCaseStudy && 
				!mShowingAnswer && mAllowShowAnswers && !mAlwaysShowSolution);

		MenuItem mhideanswer = menu.findItem(R.id.menu_hide_answer);
		mhideanswer.setVisible(mShowingAnswer && !mAlwaysShowSolution);

		boolean isCaseStudyQuestion = isCaseStudyQuestion();

		MenuItem mshowcasestudy = menu.findItem(R.id.menu_show_casestudy);
		mshowcasestudy.setVisible(isCaseStudyQuestion && 
				!mShowingCaseStudy && !mShowingAnswer);

		MenuItem mhidecasestudy = menu.findItem(R.id.menu_hide_casestudy);
		mhidecasestudy.setVisible(isCaseStudyQuestion && mShowingCaseStudy);

		MenuItem mreview = menu.findItem(R.id.menu_review);
		mreview.setVisible(!mShowingCaseStudy && 
				!mShowingAnswer && mAllowReview);

		// Show as actions on wider screens
		if (!VDisplay.isWidthLessThan640dp(this)) {
			mexhibits.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			mshowanswer.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			mhideanswer.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			mshowcasestudy.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			mhidecasestudy.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			mreview.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return (super.onPrepareOptionsMenu(menu));
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Vce mVce = Vce.STATIC_IN_MEMORY;
		if (mVce == null) {
			finish();
			return(true);
		}		
		int pos = mCurrentPosition;
		if (isShowingTestletExam()) pos -= 2;		
		QReference qRef = null;
		// qRef stays null on testlet header pages, so actions tied to a question check it before
		// use.
		if (pos >= 0) qRef = qReferences.get(pos);

		if (item.getItemId() == R.id.menu_textsize) {
			AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.Dialog_Menu);
			View v = getLayoutInflater().inflate(R.layout.textsize, null);
			b.setView(v);
			mTextSizeDialog = b.create();
			
			// Place dialog window
			Context c = mTextSizeDialog.getContext();
			View pager = findViewById(R.id.showquestions_pager);
			int[] pagerLocation = new int[2];
			pager.getLocationOnScreen(pagerLocation);
			Window textSizeDialogWindow = mTextSizeDialog.getWindow();
			WindowManager.LayoutParams wmlp = textSizeDialogWindow.getAttributes();
			// The dialog is anchored at the top right, level with the pager's top edge, so the
			// text stays visible while resizing.
			wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
			wmlp.x = 0;
			wmlp.y = pagerLocation[1];
			mTextSizeDialog.show();
			// Set dialog width
			textSizeDialogWindow.setLayout(VDisplay.getPixels(c, 300), WindowManager.LayoutParams.WRAP_CONTENT);
			
			final SeekBar textSizeBar = (SeekBar) v.findViewById(R.id.textsize_seekBar);
			// The seek bar starts at 0 for size 10. For example, size 16 sets progress 6, and
			// progress 6 maps back to 16. The size is applied only when the drag ends.
			textSizeBar.setProgress(mTextSize-10);
			textSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
					mTextSize = textSizeBar.getProgress()+10;
					refreshPager();
				}
				public void onStartTrackingTouch(SeekBar seekBar) { }
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
			});
			return(true);
		}
		else if (item.getItemId() == R.id.menu_fullscreen) {
			View buttonsSep = findViewById(R.id.showquestions_buttonssep);
			RelativeLayout buttonsLayout = (RelativeLayout) findViewById(R.id.showquestions_buttons);
			if (buttonsSep.getVisibility() == View.VISIBLE) {
				item.setChecked(true);
				buttonsSep.setVisibility(View.GONE);
				buttonsLayout.setVisibility(View.GONE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else {
				item.setChecked(false);
				buttonsSep.setVisibility(View.VISIBLE);
				buttonsLayout.setVisibility(View.VISIBLE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			return(true);
		}
		else if (item.getItemId() == R.id.menu_usernotes) {
			if (qRef != null) {
				final VQuestion q = qRef.question(mVce);
				String notes = q.userNotes();
				View layout = getLayoutInflater().inflate(R.layout.showquestions_notes, null);
				final EditText notesText = (EditText) layout.findViewById(R.id.showquestions_usernote);
				notesText.setText(notes);
				new AlertDialog.Builder(this, R.style.Dialog_Alert)
				.setTitle(R.string.menu_notes)
				.setIcon(R.drawable.ic_dialog_info)
				.setView(layout)
				.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						q.setUserNotes("");						
						refreshPager();
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						q.setUserNotes(notesText.getText().toString());						
						refreshPager();
					}
				})
				.show();		
			}
			return(true);
		}
		else if (item.getItemId() == R.id.menu_calculator) { 
			// Find a calculator package
			Intent i = new Intent();
			i.setClassName("com.android.calculator2","com.android.calculator2.Calculator");
			try { startActivity(i); }
			catch (Exception e) {
				i.setClassName("com.sec.android.app.popupcalculator",
				"com.sec.android.app.popupcalculator.Calculator");
				try { startActivity(i); }
				catch (Exception e1) {	
					final ArrayList<HashMap<String ,Object>> items = 
							new ArrayList<HashMap<String,Object>>();
					PackageManager pm = getPackageManager();
					List<PackageInfo> packages = pm.getInstalledPackages(0);
					for (PackageInfo pi : packages) {
						if (pi.packageName.toString().toLowerCase(Locale.US).contains("calcul")) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("appName", pi.applicationInfo.loadLabel(pm));
							map.put("packageName", pi.packageName);
							items.add(map);
						}
					}	
					if (items.size() > 0) {
						String packageName = (String) items.get(0).get("packageName");
						i = pm.getLaunchIntentForPackage(packageName);
						if (i != null) startActivity(i);
					}
					else {
						new AlertDialog.Builder(this, R.style.Dialog_Alert).setMessage(
								R.string.exam_calculator_notfound).setNeutralButton(
										R.string.ok, null).show();
					}
				}
			}
			return(true);
		}		
		else if (item.getItemId() == R.id.menu_pause) {
			pauseExam();
			return(true);
		}
		else if (item.getItemId() == R.id.menu_save_state) {
			// Subclasses may handle this item themselves
			if (!onLocalOptionsItemSelectedInFreeVersion()) {
				new AlertDialog.Builder(this, R.style.Dialog_Alert)
				.setIcon(R.drawable.ic_dialog_alert)
				.setCancelable(true)
				.setMessage(R.string.exam_save_state)
				.setNeutralButton(R.string.continu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LSessions.save(mExamNr, mSetletNr, mSectionNrs, mCountSeconds, mCurrentPosition,
								mMoveForwardOnly, mAllowShowAnswers, mAllowCalculator, 
								mAllowReview, mDisplayTimer, mAlwaysShowSolution, mSeed, mNrOfQuestions, 
								mWrongCount, mRangeStart, mRangeNr, false);
						  Toast.makeText(CShowQuestionsActivity.this,
								getText(R.string.exam_state_saved), Toast.LENGTH_SHORT).show();
					}
				})
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LSessions.save(mExamNr, mSetletNr, mSectionNrs, mCountSeconds, mCurrentPosition,
								mMoveForwardOnly, mAllowShowAnswers, mAllowCalculator, 
								mAllowReview, mDisplayTimer, mAlwaysShowSolution, mSeed, mNrOfQuestions, 
								mWrongCount, mRangeStart, mRangeNr, false);
						  Toast.makeText(CShowQuestionsActivity.this,
								getText(R.string.exam_state_saved), Toast.LENGTH_SHORT).show();
						  finish();
					}
				})
				.show();
			}
			return(true);
		}
		if (item.getItemId() == android.R.id.home) {
			// Up works like Back, except that always-solution mode still leaves a case-study view
			// before exiting.
			if (mAlwaysShowSolution && !mShowingCaseStudy) {
				exitExam();
			}
			else if (mShowingCaseStudy || mShowingAnswer) {
				hideAnswer();
			}
			else 
				exitExam();

			return(true);
		}
		else if (item.getItemId() == R.id.menu_end_exam) {
			exitExam();				
			return(true);
		}
		else if (item.getItemId() == R.id.menu_show_answer) {
			showAnswer();
			return(true);
		}
		else if (item.getItemId() == R.id.menu_hide_answer) {
			hideAnswer();
			return(true);
		}
		else if (item.getItemId() == R.id.menu_show_casestudy) {
			showCaseStudy();
			return(true);
		}
		else if (item.getItemId() == R.id.menu_hide_casestudy) {
			hideAnswer();
			return(true);
		}

		else if (item.getItemId() == R.id.menu_review) {
			// Submenu indexes 0 to 3 follow the order of the modes tested here: marked,
			// incomplete, incorrect, all.
			SubMenu sub = item.getSubMenu();
			if (mShowMarked) sub.getItem(0).setChecked(true);
			else if (mShowIncomplete) sub.getItem(1).setChecked(true);
			else if (mShowIncorrect) sub.getItem(2).setChecked(true);
			else sub.getItem(3).setChecked(true);
			return(super.onOptionsItemSelected(item));
		}		
		else if (item.getItemId() == R.id.submenu_review_marked) {
			// Picking the active mode does nothing. getQReferences reads these flags, so they are
			// set first. If nothing matches, the new flag is cleared again and a toast explains
			// why.
			if (mShowMarked) return(true);
			mShowMarked = true;
			mShowIncomplete = false;
			mShowIncorrect = false;			
			if (!getQReferences()) {
				Toast.makeText(this, this.getText(R.string.showquestions_markedtoast), Toast.LENGTH_SHORT).show();
				mShowMarked = false;
				return(true);
			}
		}		
		else if (item.getItemId() == R.id.submenu_review_incomplete) {
			if (mShowIncomplete) return(true);
			mShowMarked = false;
			mShowIncomplete = true;
			mShowIncorrect = false;			
			if (!getQReferences()) {
				Toast.makeText(this, this.getText(R.string.showquestions_incompletetoast), Toast.LENGTH_SHORT).show();
				mShowIncomplete = false;
				return(true);
			}
		}		
		else if (item.getItemId() == R.id.submenu_review_incorrect) {
			if (mShowIncorrect) return(true);
			mShowMarked = false;
			mShowIncomplete = false;
			mShowIncorrect = true;			
			if (!getQReferences()) {
				Toast.makeText(this, this.getText(R.string.showquestions_incorrecttoast), Toast.LENGTH_SHORT).show();
				mShowIncorrect = false;
				return(true);
			}
		}		
		else if (item.getItemId() == R.id.submenu_review_all) {
			// All is a no-op when no review filter is active. Otherwise the list is rebuilt
			// without filters.
			if (!(mShowMarked || mShowIncomplete || mShowIncorrect)) return(true);
			mShowMarked = false;
			mShowIncomplete = false;
			mShowIncorrect = false;			
			getQReferences();
		}		
		else if (item.getItemId() == R.id.menu_exhibit) {
			ShowExhibitsFragment d = new ShowExhibitsFragment();
			// A header page has no question, so the setlet is passed with question -1. The tag
			// "dialog" is what onSaveInstanceState looks up.
			if (qRef != null) d.setArguments(qRef.e, qRef.s, qRef.q);
			else d.setArguments(mExamNr, mSetletNr, -1);

			d.show(getSupportFragmentManager().beginTransaction(), "dialog");
			return(true);
		}		

		// Review changes fall through to here after the list is rebuilt. They restart at the first
		// page and resize the seek bar.
		if ((item.getItemId()==R.id.submenu_review_marked) ||
				(item.getItemId()==R.id.submenu_review_incomplete) ||
				(item.getItemId()==R.id.submenu_review_incorrect) ||
				(item.getItemId()==R.id.submenu_review_all)) {

			setActivityTitle();

			mCurrentPosition = 0;
			ForwardViewPager pager = (ForwardViewPager) findViewById(R.id.showquestions_pager);
			// The page count has changed: the pager must hear of it before it moves
			pager.getAdapter().notifyDataSetChanged();
			pager.setCurrentItem(0);

			setSeekBar();

			return(true);
		}
		return (super.onOptionsItemSelected(item));
	}

	/**
	 * A one-page adapter showing the case study of the current question's setlet. It needs a
	 * question page, because it indexes qReferences with the offset position. isCaseStudyQuestion
	 * only offers it when that position is zero or more.
	 */
	private class ShowCaseStudyAdapter extends ForwardFragmentStatePagerAdapter {

		public ShowCaseStudyAdapter(FragmentManager fm) { super(fm); }

		public int getCount() {
			return 1;
		}

		public Fragment getItem(int position) {
			ShowQuestionsFragment fragment = new ShowQuestionsFragment();
			int pos = mCurrentPosition;
			if (isShowingTestletExam()) pos-=2;
			Bundle b = new Bundle();
			b.putBoolean("isTestlet", true);
			QReference currQRef = qReferences.get(pos);
			b.putInt("examNr", currQRef.e);
			b.putInt("setletNr", currQRef.s);
			b.putInt("position", 1);
			b.putInt("size", 0);

			fragment.setArguments(b);
			return fragment;
		}
	}

	/**
	 * Runs before leaving a page. With auto-solution on and always-solution off, an incorrect
	 * answer on a question page switches to the answer view and returns. Otherwise any open answer
	 * view is closed.
	 */
	private void checkAnswer() {
		Vce mVce = Vce.STATIC_IN_MEMORY;
		if (mVce == null) {
			finish();
			return;
		}		

		int currentPos = mCurrentPosition;
		if (isShowingTestletExam()) currentPos -= 2;

		if (!mAlwaysShowSolution && !mShowingAnswer && mAutoShowSolution && currentPos >= 0) {
			if (!qReferences.get(currentPos).question(mVce).isAnswerCorrect()) { 
				showAnswer();
				return;
			}
		}
		if (mShowingAnswer) hideAnswer();
	}

	private void pauseExam() {
		// Paused ticks keep running but only blink the subtitle. The dialog cannot be cancelled,
		// so OK is the only way to resume.
		if (mDisplayTimer && (mTask != null)) {
			mTask.pause(true);
			mPaused = true;
			new AlertDialog.Builder(this, R.style.Dialog_Alert)
			.setIcon(R.drawable.ic_dialog_info)
			.setCancelable(false)
			.setMessage(R.string.exam_exit_paused)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mTask.pause(false);
					mPaused = false;
				}
			})
			.show();
		}
	}

	// Sets title depending on the review mode, mSectionNrs and the current question
	private void setActivityTitle() {
		// Review modes take priority. Otherwise the section or exam name comes from the question
		// at the current position.
		if (mShowMarked) setTitle(R.string.showscore_menu_retake_marked);
		else if (mShowIncomplete) setTitle(R.string.showscore_menu_retake_incomplete);
		else if (mShowIncorrect) setTitle(R.string.showscore_menu_retake_incorrect);
		else if (mSectionNrs != null) setTitle(sectionName());
		else setTitle(examName());		
	}

	// Sets and displays progress seekbar
	private void setSeekBar() {
		SeekBar progress = (SeekBar) findViewById(R.id.showquestion_seek);
		// The range 0 to mMaxPosition matches the pager pages. Seeking is off in forward-only mode
		// and in the answer view.
		progress.setMax(mMaxPosition);
		progress.setProgress(mCurrentPosition);
		progress.setEnabled(!mMoveForwardOnly && !mShowingAnswer);

		// Narrow screens drop the progress text, and screens under 400dp also hide the two end
		// labels.
		if (VDisplay.isWidthLessThan640dp(this)) {
			// Remove progress text on narrow screens
			((TextView) findViewById(R.id.showquestions_progresstext)).setText("");
			if (VDisplay.isWidthLessThan400dp(this)) { // Also hide the end labels on very small screens
				findViewById(R.id.showquestions_progresstext0).setVisibility(View.INVISIBLE);
				findViewById(R.id.showquestions_progresstext100).setVisibility(View.INVISIBLE);
			}
		}
	}

	private void refreshPager() {
		// The text size is applied before redrawing. Both list adapters return POSITION_NONE, so
		// notifyDataSetChanged rebuilds every page.
		VDisplay.setTextSize(mTextSize);

		ForwardViewPager pager = (ForwardViewPager) findViewById(R.id.showquestions_pager);
		pager.getAdapter().notifyDataSetChanged();
	}

	private void hideAnswer() {
		final ForwardViewPager pager = (ForwardViewPager) findViewById(R.id.showquestions_pager);
		// The adapter and page are only reset when they differ, so a call while already on the
		// questions keeps the current page.
		if (pager.getAdapter() != mAdapter) pager.setAdapter(mAdapter);
		if (pager.getCurrentItem() != mCurrentPosition)
			pager.setCurrentItem(mCurrentPosition);
		mShowingAnswer = false;
		mShowingCaseStudy = false;
		invalidateOptionsMenu(); // triggers onPrepareOptionsMenu
		View buttons = findViewById(R.id.showquestions_buttons);
		buttons.setVisibility(View.VISIBLE);
	}

	private void showAnswer() {
		final ForwardViewPager pager = (ForwardViewPager) findViewById(R.id.showquestions_pager);
		if (pager.getAdapter() != mAnswerAdapter) pager.setAdapter(mAnswerAdapter);
		// Called even when the adapter is already set, so the single page is rebuilt for the
		// current position.
		mAnswerAdapter.notifyDataSetChanged();
		mShowingAnswer = true;
		invalidateOptionsMenu();
		View buttons = findViewById(R.id.showquestions_buttons);
		buttons.setVisibility(View.VISIBLE);
	}

	private void showCaseStudy() {
		ForwardViewPager pager = (ForwardViewPager) findViewById(R.id.showquestions_pager);
		// A new adapter is made each time. The navigation buttons are hidden because the view has
		// only one page.
		ShowCaseStudyAdapter adapter = new ShowCaseStudyAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		mShowingCaseStudy = true;
		invalidateOptionsMenu();
		View buttons = findViewById(R.id.showquestions_buttons);
		buttons.setVisibility(View.GONE);
	}

	private String examName() {
		Vce mVce = Vce.STATIC_IN_MEMORY; 
		if (mVce == null) {
			finish();
			return("");
		}		

		int pos = mCurrentPosition;
		// On a header page the chosen exam is used. On a question page it is the exam of that
		// question, which may differ when all exams are mixed.
		if (isShowingTestletExam()) {
			// Setlet header pages come before the questions
			pos -= 2;
			if (pos < 0) return(mVce.exam(mExamNr).name());
		}
		int examnr = qReferences.get(pos).e;
		return(mVce.exam(examnr).name());		
	}

	private String sectionName() {
		Vce mVce = Vce.STATIC_IN_MEMORY; 
		if (mVce == null) {
			finish();
			return("");
		}		

		int pos = mCurrentPosition;
		if (isShowingTestletExam()) {
			// Setlet header pages come before the questions
			pos -= 2;
			if (pos < 0) return(mVce.exam(mExamNr).name());
		}
		return(qReferences.get(pos).sectionName(mVce, this));		
	}

	private boolean isCaseStudyQuestion() {
		boolean result = false;
		final Vce mVce = Vce.STATIC_IN_MEMORY;

		// True only for case-study files, on a question page whose setlet is a testlet.
		if (mVce.isCaseStudyBased()) {
			int pos = mCurrentPosition;
			if (isShowingTestletExam()) pos-=2; // offset setlet header pages
			if (pos >= 0) {
				QReference currQRef = qReferences.get(pos);
				result = mVce.exam(currQRef.e).setlet(currQRef.s).isTestlet();
			}
		}
		return(result);
	}

	// True when a single testlet is shown, whose questions are preceded by two setlet header pages
	private boolean isShowingTestletExam() {
		boolean result = false;
		Vce mVce = Vce.STATIC_IN_MEMORY;
		if (mVce == null) finish();
		else {
			boolean mStudy = mVce.isCaseStudyBased();
			// Applies only when one specific setlet of a case-study file is chosen, with no
			// sections, range, review filter or single question. The setlet's testlet flag then
			// decides.
			if ((mExamNr >= 0) && (mSetletNr >= 0) && 
					(mSectionNrs == null) && (mRangeStart <= 0) && (mRangeNr <= 0) && mStudy &&
					!mShowMarked && !mShowIncomplete && !mShowIncorrect && (mQuestionNr < 0)) {
				result = mVce.exam(mExamNr).setlet(mSetletNr).isTestlet();
			}
		}
		return(result);
	}

	private boolean isAllQuestionsAnswered() {
		boolean result = false;
		Vce mVce = Vce.STATIC_IN_MEMORY;
		if (mVce != null) {
			// Returns false at the first unanswered question. An empty list counts as all
			// answered.
			for (QReference r : qReferences) {
				if (r.question(mVce).isAnswered() == false) return(result);
			}
			return(true);
		}
		else {
			finish();
			return(result);
		}
	}

	private void exitExam() {
		final Vce mVce = Vce.STATIC_IN_MEMORY;
		if (mVce == null) {
			finish();
			return;
		}		

		// While the answer or case-study view is showing, exit is ignored, so the user has to go
		// back first.
		if (mShowingCaseStudy || mShowingAnswer) {
			return; // Back first
		}

		if (mQuestionNr >= 0) { // Single question: don't ask confirmation
			finishExam();
		}		
		else {
			// Used below
			String nl = "\n"; 
			try {
				nl = System.getProperty("line.separator");
			} catch (Exception e) { }			
			
			String msg; 				
			// A testlet that is not the exam's last setlet gets its own message. For example, with
			// 3 setlets, setlet 1 qualifies but setlet 2 does not.
			if (isShowingTestletExam() && (mSetletNr < mVce.exam(mExamNr).nrOfSetLets()-1)) 
				msg = getString(R.string.testlet_exit_confirm);
			else 
				msg = getString(R.string.exam_exit_confirm);
			// The incomplete warning is put first, separated from the confirmation by a blank
			// line.
			if (!isAllQuestionsAnswered()) 
				msg = getString(R.string.exam_exit_incomplete)+nl+nl+msg;
			new AlertDialog.Builder(this, R.style.Dialog_Alert)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.exam_exit)
			.setMessage(msg)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}						
			})
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finishExam();
				}						
			})
			.show();
		}
	}

	/**
	 * Ends the session. It updates each question's counters, records history unless a history
	 * entry is being retaken, and returns the settings and elapsed time to the caller.
	 */
	protected void finishExam() {
		Vce mVce = Vce.STATIC_IN_MEMORY; 
		if (mVce == null) {
			finish();
			return;
		}		
		boolean mStudy = mVce.isCaseStudyBased();

		for (QReference r : qReferences) {
			VQuestion question;
			// Case-study files keep questions inside setlets, while other files keep them directly
			// under the exam.
			if (mStudy)
				question = mVce.exam(r.e).setlet(r.s).question(r.q);
			else 
				question = mVce.exam(r.e).question(r.q);
			question.updateCounters();
		}			
		int elapsedTime = 0;
		if (mDisplayTimer) {
			// For example, a 75-minute limit with 300 seconds left gives 4500-300 = 4200 seconds.
			// Without a timer it stays 0.
			elapsedTime = mTimeLimit*60-mCountSeconds;	
		}
		if (!mRetakingHistory) {
			int passScore = mVce.passScore();
			int score = mVce.getScorePermil();
			// Save history
			String hGrade;
			if (score >= passScore) hGrade = (String) getText(R.string.showscore_pass);
			else hGrade = (String) getText(R.string.showscore_fail);
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy",Locale.US);
			String hDate = df.format(c.getTime());
			SimpleDateFormat df1 = new SimpleDateFormat("HH:mm",Locale.US);
			String hTime = df1.format(c.getTime());
			SimpleDateFormat df2 = new SimpleDateFormat("H:mm:ss",Locale.US);
			// The seconds are formatted as a date after the epoch in GMT, so no zone offset is
			// added. 4200 seconds gives "1:10:00".
			df2.setTimeZone(TimeZone.getTimeZone("GMT"));
			String hElapsed = df2.format(new Date(elapsedTime*1000));
			String stateName = LHistory.save(mExamNr, mSetletNr, 
					mSectionNrs, mCountSeconds, mMoveForwardOnly, mAllowShowAnswers, mAllowCalculator, 
					mAllowReview, mDisplayTimer, mAlwaysShowSolution, mSeed, mNrOfQuestions, 
					mWrongCount, mRangeStart, mRangeNr);
			LHistory.add(this, stateName, mVce.number(), mVce.title(), mVce.fileName(), hDate, 
					hTime, hElapsed, mExamNr, mVce.getScorePermil(), 
					hGrade);
		}
		// The launching intent is reused as the result, with the session settings and elapsed time
		// added.
		Intent i = getIntent();
		Bundle b = new Bundle();
		b.putInt("elapsedTime", elapsedTime);
		b.putInt("examNr", mExamNr);
		b.putInt("setletNr", mSetletNr);
		b.putInt("nrOfQuestions", mNrOfQuestions);
		b.putInt("wrongCount", mWrongCount);
		b.putInt("rangeStart", mRangeStart);
		b.putInt("rangeNumber", mRangeNr);
		b.putLong("seed", mSeed);
		b.putIntArray("sectionNr", mSectionNrs);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();		
	}	

	/**
	 * Each tick runs on the executor thread. The count lives in the activity's mCountSeconds, so
	 * saving and finishExam see the same value.
	 */
	private class CountDownTask implements Runnable {

		private Context mContext;
		private volatile boolean mPaused;
		/**
		 * While paused, this flips on every tick to make the time blink once a second. When not
		 * paused it is always true.
		 */
		private boolean mShowTimer;

		private CountDownTask(Context context, int seconds) {
			mContext = context;
			mCountSeconds = seconds;
		}

		public void pause(boolean paused) {
			mPaused = paused;
		}

		private void setSubtitle() {
			// The action bar has to be changed on the UI thread, so the update is posted there.
			// Screens under 400dp omit the label text.
			CShowQuestionsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					ActionBar actionBar = getActionBar();
					CharSequence remaining = "";
					if (!VDisplay.isWidthLessThan400dp(mContext)) {
						remaining = getText(R.string.exam_exit_time_remaining);
					}
					// Blink the time while paused
					mShowTimer = (!mPaused || !mShowTimer);
					if (!mShowTimer) {
						actionBar.setSubtitle(remaining);
					}
					else {
						// For example, 4500 seconds is shown as 01:15:00.
						actionBar.setSubtitle(remaining +
							String.format("%02d:%02d:%02d",
									mCountSeconds/3600, (mCountSeconds%3600)/60, (mCountSeconds%60)));
					}
				}
			});
		}

		public void run() {
			// A paused tick only refreshes the subtitle and does not count down.
			if (mPaused) {
				setSubtitle();
				return;
			}
			else {
				setSubtitle();

				// At zero, the executor is shut down so no more ticks follow, and a dialog that
				// cannot be cancelled ends the exam on OK.
				if (mCountSeconds <= 0) {
					mExecutor.shutdownNow();
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(mContext, R.style.Dialog_Alert)
							.setIcon(R.drawable.ic_dialog_info)
							.setCancelable(false)
							.setMessage(R.string.exam_exit_time_expired)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finishExam();
								}
							})
							.show();
						}
					});
				}
				// The decrement comes after the display, so the first tick shows the full starting
				// value.
				mCountSeconds--;
			}			
		}
	}

	/**
	 * A one-page adapter that shows the answer for the current position. On a header page it
	 * passes no question numbers.
	 */
	private class ShowAnswerAdapter extends ForwardFragmentStatePagerAdapter {

		public ShowAnswerAdapter(FragmentManager fm) {
			super(fm);
		}

		// Forces fragments to be recreated on notifyDataSetChanged
		public int getItemPosition(Object object){
			return PagerAdapter.POSITION_NONE;
		}

		public int getCount() {
			return 1;
		}

		// Returns ShowQuestionsFragment for the current question with its answer
		public Fragment getItem(int position) {			
			ShowQuestionsFragment fragment = new ShowQuestionsFragment();
			Bundle b = new Bundle();
			int pos = mCurrentPosition;

			if (isShowingTestletExam())	pos -= 2; // offset initial setlet pages

			b.putBoolean("isTestlet", isShowingTestletExam());
			if (pos >= 0) {
				QReference currQRef = qReferences.get(pos);
				b.putInt("examNr", currQRef.e);
				b.putInt("setletNr", currQRef.s);
				b.putInt("questionNr", currQRef.q);
			}
			// The pager position, not the question index, is passed, together with the total page
			// count.
			b.putInt("position", mCurrentPosition);
			b.putBoolean("options_alwayswithsolution", mAlwaysShowSolution);
			b.putBoolean("showAnswer", true);
			b.putInt("size", mMaxPosition+1);

			fragment.setArguments(b);
			return fragment;
		}
	}

	/**
	 * One page per position from 0 to mMaxPosition. Header pages get only the exam and setlet,
	 * while question pages get the question's own numbers.
	 */
	private class ShowQuestionAdapter extends ForwardFragmentStatePagerAdapter {

		public ShowQuestionAdapter(FragmentManager fm) {
			super(fm);
		}

		// Forces fragments to be recreated on notifyDataSetChanged
		public int getItemPosition(Object object){
			return PagerAdapter.POSITION_NONE;
		}

		public int getCount() {
			return mMaxPosition+1;
		}

		// Returns ShowQuestionsFragment for each question to be viewed
		public Fragment getItem(int position) {			
			ShowQuestionsFragment fragment = new ShowQuestionsFragment();
			Bundle b = new Bundle();
			int pos = position;

			if (isShowingTestletExam()) pos-=2; // offset initial setlet pages

			b.putBoolean("isTestlet", isShowingTestletExam());
			if (pos >= 0) {
				QReference currQRef = qReferences.get(pos);
				b.putInt("examNr", currQRef.e);
				b.putInt("setletNr", currQRef.s);
				b.putInt("questionNr", currQRef.q);
			}
			else {
				b.putInt("examNr", mExamNr);
				b.putInt("setletNr", mSetletNr);
			}
			// As in the answer adapter, the fragment receives the page index, not the question
			// index.
			b.putInt("position", position);
			b.putBoolean("options_alwayswithsolution", mAlwaysShowSolution);
			b.putInt("size", mMaxPosition+1);

			fragment.setArguments(b);
			return fragment;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The executor is stopped while the activity is not visible, so no time passes. onRestart
		// resumes the same task from the remaining count.
		if (mExecutor != null) { mExecutor.shutdownNow(); mExecutor.purge(); mExecutor = null; }
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A new executor is only made when a countdown exists, and it resumes from the count
		// already reached.
		if ((mTask != null) && (mExecutor == null)) {
			mExecutor = new ScheduledThreadPoolExecutor(1);
			mExecutor.scheduleAtFixedRate(mTask, 0, 1, TimeUnit.SECONDS);
		}
		// Redraws the pages on return, so changes made while stopped are shown.
		refreshPager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Auto-saved session states are cleared while the activity runs. onPause saves one again
		// with the last flag true.
		if (Vce.STATIC_IN_MEMORY == null) finish();
		else LSessions.clearAutoStates();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only when finishing, so a recreation keeps the state that onPause saved.
		if (isFinishing() && (Vce.STATIC_IN_MEMORY != null)) {
			LSessions.clearAutoStates();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The text size dialog is dismissed here so it does not outlive the paused window.
		if (mTextSizeDialog != null) {
			mTextSizeDialog.dismiss();
			mTextSizeDialog = null;
		}
		
		// Saves the session on every pause with the last flag true, so it can be resumed from the
		// saved count and position.
		LSessions.save(mExamNr, mSetletNr, mSectionNrs, mCountSeconds, mCurrentPosition,
				mMoveForwardOnly, mAllowShowAnswers, mAllowCalculator, 
				mAllowReview, mDisplayTimer, mAlwaysShowSolution, mSeed, mNrOfQuestions, 
				mWrongCount, mRangeStart, mRangeNr, true);
	}
}
