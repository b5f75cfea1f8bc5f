/*
 * Shows the outcome of the test run held in Vce.STATIC_IN_MEMORY: pass or fail against the pass
 * score, a percentage line per section, and a grid of numbered question cells marked incomplete,
 * right or wrong. onCreate reads the run's selection (exam, question count, wrong count, range,
 * seed, sections) from the launching intent, then calls checkCounts, showScore and showSummary in
 * that order. The same three calls run again when a review screen returns RESULT_OK. The counts
 * from checkCounts set the options menu titles, and every review path forwards the selection
 * extras on the intent from ShowQuestionsActivityIntent. Leaving goes through a dialog that can
 * save question counters and then finishes with RESULT_OK.
 */
package com.selmevel.android.apluscommon;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmevel.android.apluscommon.objects.VSlidingDrawer;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VCache;
import com.selmevel.android.vcelibrary.VExam;
import com.selmevel.android.vcelibrary.VQuestion;
import com.selmevel.android.vcelibrary.VSetLet;
import com.selmevel.android.vcelibrary.Vce;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CShowScoreActivity extends FragmentActivity {
	
	/**
	 * Keys read from the default shared preferences to show the student's name and flag on the
	 * score header.
	 */
	private static final String STUDENT_NAME = "student_name";
	private static final String STUDENT_COUNTRY_FLAG = "student_country_flag";
	
	/**
	 * Elapsed time in seconds, as passed in the launching intent; showScore multiplies it by 1000
	 * to get milliseconds.
	 */
	private int mElapsedTime;
	
	/**
	 * A negative value (the default is -1) means the whole test rather than one exam.
	 */
	private int mExamNr;
	/**
	 * Zero means every question was requested; only then can showScore build the per-section
	 * lines.
	 */
	private int mNrOfQuestions;
	private int mWrongCount;
	private int mRangeStart;
	private int mRangeNr;
	/**
	 * Sections the run was limited to; null means no section filter, which is why containsSection
	 * is only called after a null check.
	 */
	private int mSectionNrs[];
	
	/**
	 * The seed is not used here; it is passed on to the question view so the same question
	 * selection can be rebuilt.
	 */
	private long mSeed;
	/**
	 * Score in permil (tenths of a percent), as returned by Vce.getScorePermil; it is divided by
	 * 10 for display.
	 */
	private int mScore;

	/**
	 * Bundle keys for the values kept across recreation in onSaveInstanceState.
	 */
	private static final String SAVED_INCOMPLETE = "mIncompleteNr";
	private static final String SAVED_INCORRECT = "mIncorrectNr";
	private static final String SAVED_MARKED = "mMarkedNr";
	private static final String SAVED_SCORE = "mScore";
	private static final String SAVE_HISTORY = "mSaveHistory";
	private boolean mSaveHistory = true;
	
	/**
	 * Counts of processed questions from checkCounts, used by onPrepareOptionsMenu to retitle and
	 * enable the review items.
	 */
	private int mIncompleteNr;
	private int mIncorrectNr;
	private int mMarkedNr;
	
	// Intent request codes
	static final int INCOMPLETE_REQUEST = 1;  
	static final int INCORRECT_REQUEST = 2;
	static final int MARKED_REQUEST = 3;
	static final int ALL_REQUEST = 4;
	/**
	 * SECTION_REQUEST comes from tapping a section line and QUESTION_REQUEST from tapping a
	 * numbered cell in the summary grid.
	 */
	static final int SECTION_REQUEST = 5;
	static final int QUESTION_REQUEST = 6;

	/**
	 * Extra names; they are not read or written anywhere in this class.
	 */
	static final String INCOMPQUEST = "incompleteQuest";
	static final String MARKEDQUEST = "markedQuest";

    /**
     * Supplies the intent that opens the question view. Every caller adds extras to the result and
     * starts it for a result, so a non-null intent is needed for the summary cells, section lines
     * and review menu items to work.
     */
    protected Intent ShowQuestionsActivityIntent () {
    	return null;
    }
	
	@Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        
        // Without a loaded test there is nothing to score, so the activity finishes without
        // building its views.
        if (Vce.STATIC_IN_MEMORY == null)
        	finish ();
		else {
	        // Screens at least 600 dp wide get the wide layout; narrower screens get the portrait
	        // one.
	        Point dpSize = VDisplay.getDpSize(this);
	        if(dpSize.x >= 600)
	        	setContentView (R.layout.showscore);
	        else
	        	setContentView (R.layout.showscore_portrait);
	
	        // These values are restored here, but checkCounts and showScore below compute the
	        // counts and score again from the loaded test.
	        if (savedInstanceState != null) {
	        	mSaveHistory = savedInstanceState.getBoolean(SAVE_HISTORY, true);
                mScore = savedInstanceState.getInt(SAVED_SCORE);
	            mMarkedNr = savedInstanceState.getInt(SAVED_MARKED);
	            mIncorrectNr = savedInstanceState.getInt(SAVED_INCORRECT);
	            mIncompleteNr = savedInstanceState.getInt(SAVED_INCOMPLETE);
	        }
	        
			ActionBar actionBar = this.getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setSubtitle(this.getText(R.string.showscore_header));
			
	        // extras is dereferenced straight away, so the launching intent must carry extras. At
	        // least elapsedTime is expected; the other keys have defaults.
	        Bundle extras = getIntent().getExtras();
	        mElapsedTime = extras.getInt("elapsedTime");
	        mExamNr = extras.getInt("examNr", -1);
	        mNrOfQuestions = extras.getInt("nrOfQuestions", 0);
	        mWrongCount = extras.getInt("wrongCount", 0); 
	        mRangeStart = extras.getInt("rangeStart", 0);
	        mRangeNr = extras.getInt("rangeNumber", 0);
	        mSeed = extras.getLong("seed", 0);
	        mSectionNrs = extras.getIntArray("sectionNr");
	
	        VSlidingDrawer slide = (VSlidingDrawer) findViewById(R.id.showscore_slidingDrawer);

	        // While the drawer is open, the scroll view underneath swallows every touch, and the
	        // handle shows its close image. Closing the drawer removes the listener and restores
	        // the handle image.
	        slide.setOnDrawerOpenListener(new VSlidingDrawer.OnDrawerOpenListener() {
	        	
	        	@Override
	        	public void onDrawerOpened() {
	        		ScrollView sv = (ScrollView) findViewById(R.id.showscore_scroll);
	        		
	        		// Disable the touch events on the ScrollView when the
	        		// slider is opened
	        		sv.setOnTouchListener(new OnTouchListener() {
	                    @Override
	            		public boolean onTouch(View v, MotionEvent event) {
	            	    	// Returning true consumes the event, so the scroll view neither
	            	    	// scrolls nor passes the touch on.
	            	    	return true;
	            		}
	        		});
	        		
	    			Button handle = (Button) findViewById(R.id.handle);
	    			handle.setBackgroundResource(R.drawable.slider_button_close);
	        	}
	        });
	
	        slide.setOnDrawerCloseListener(new VSlidingDrawer.OnDrawerCloseListener() {
	        	
	        	@Override
	        	public void onDrawerClosed() {
	        		ScrollView sv = (ScrollView) findViewById(R.id.showscore_scroll);
	        		
	        		// Enable the touch events on the ScrollView when the
	        		// slider is closed
	        		sv.setOnTouchListener(null);
	
	    			Button handle = (Button) findViewById(R.id.handle);
	    			handle.setBackgroundResource(R.drawable.slider_button);
	        	}
	        });
	
			View separatorView = findViewById(R.id.showscore_spacer);
	
			// The spacer under the section block is exactly as tall as the exit icon, with a 14 dp
			// top margin converted to pixels for this screen.
			Drawable exitIcon = getResources().getDrawable(R.drawable.mqexit);
	        android.widget.RelativeLayout.LayoutParams spcparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, exitIcon.getIntrinsicHeight());
	        spcparams.addRule(RelativeLayout.BELOW, R.id.showscore_rl2);
	        spcparams.setMargins(0,VDisplay.getPixels(this, 14) , 0, 0);
			separatorView.setLayoutParams (spcparams);
	
			// checkCounts must run first so that the menu counts match the answers shown by
			// showScore and showSummary.
			checkCounts();
	
			showScore ();
			showSummary ();
		}
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_HISTORY, mSaveHistory);
        outState.putInt(SAVED_SCORE, mScore);
        outState.putInt(SAVED_MARKED, mMarkedNr);
        outState.putInt(SAVED_INCORRECT, mIncorrectNr);
        outState.putInt(SAVED_INCOMPLETE, mIncompleteNr);
    }
    
    /**
     * Shared by every summary cell. The exam, setlet and question numbers come from the view tags
     * set in showSummaryItem, so a tap opens that single question with QUESTION_REQUEST. For tests
     * not based on case studies the setlet tag is -1.
     */
    private OnClickListener showSummaryListener  = new OnClickListener() {
        public void onClick(View v){
            Intent istart = CShowScoreActivity.this.ShowQuestionsActivityIntent();
            istart.putExtra("examNr", (Integer)v.getTag(R.id.TAG_EXAMNR));
            istart.putExtra("setletNr", (Integer)v.getTag(R.id.TAG_SETLETNR));
            istart.putExtra("questionNr", (Integer)v.getTag(R.id.TAG_QUESTIONNR));
            CShowScoreActivity.this.startActivityForResult(istart, QUESTION_REQUEST);
        }
    };
    
    /**
     * Inflates one row of the section table. It shows the line number, the section name, the
     * question count and the score. If the section has questions, tapping the row reopens that
     * section's questions.
     */
    private RelativeLayout sectionLine (final int sectionNr,
			int lineNr, int nrOfQuestions, int score, boolean showDivider) {
		
		// score is in permil, so integer division gives a whole percent that is truncated, not
		// rounded; for example 875 becomes 87%.
		int scorePercent = score / 10;
		String sectionName = "";
		RelativeLayout layout1 = null;
		
		try {
			// Section 0 stands for questions without a section and uses a fixed string. A failed
			// name lookup is swallowed, leaving the name empty.
			if (sectionNr == 0)
				sectionName = getText (R.string.showscore_no_section).toString();
			else
				sectionName = Vce.STATIC_IN_MEMORY.section (sectionNr);
		}
		catch (Exception e) {
			
		}
		
		LayoutInflater inflater = (LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layout1 = (RelativeLayout) inflater.inflate(R.layout.showscoresection, null);
		// The section number is stored as the row's tag; the click listener reads it back to build
		// the one-element section array.
		layout1.setTag(sectionNr);

		TextView tv = (TextView) layout1.findViewById(R.id.showscoresection_line);
		tv.setText(String.valueOf(lineNr)+".");
		
		TextView tv1 = (TextView) layout1.findViewById(R.id.showscoresection_name);
		tv1.setText(sectionName);
		
		TextView tv2 = (TextView) layout1.findViewById(R.id.showscoresection_items);
		tv2.setText(""+nrOfQuestions);
		
		TextView tv3 = (TextView) layout1.findViewById(R.id.showscoresection_percent);
		tv3.setText(String.valueOf(scorePercent)+"%");

		ImageView iv = (ImageView) layout1.findViewById(R.id.historyentry_retakeBtn); 
		
		// A section with no questions gets neither the retake icon nor any listeners, so its row
		// cannot be tapped.
		if (nrOfQuestions == 0)
			iv.setVisibility(View.INVISIBLE);
		else {
			layout1.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                	// Masking the action strips pointer index bits, so multi-touch events still
                	// match DOWN, UP and CANCEL. The row shows its pressed background from DOWN
                	// until UP or CANCEL.
                	switch (event.getAction() & MotionEvent.ACTION_MASK) {
                		case MotionEvent.ACTION_DOWN:
                	        v.setBackgroundResource(R.drawable.showscoresection_layouton);
                			break;
                		case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_UP:
                	        v.setBackgroundResource(R.drawable.showscoresection_layout);
                			break;
                	}
					// Returning false leaves the event unconsumed, so the click listener below
					// still fires on the same tap.
					return false;
				}
			});

			layout1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The question view receives the same selection as this run, narrowed to the
                    // tapped section only.
                    int sectionNrs[] = new int[1];
                	sectionNrs[0] = (Integer)v.getTag();
                    Intent istart = ShowQuestionsActivityIntent();
                    istart.putExtra("examNr", mExamNr);
                    istart.putExtra("sectionNr", sectionNrs);
                    istart.putExtra("nrOfQuestions", mNrOfQuestions);
                    istart.putExtra("wrongCount", mWrongCount);
                    istart.putExtra("seed", mSeed);
                    istart.putExtra("rangeStart", mRangeStart);
                    istart.putExtra("rangeNumber", mRangeNr);
                    startActivityForResult(istart, SECTION_REQUEST);
				}
			});
		}
		
		return layout1;
    }

    /**
     * Adds one numbered cell to the summary grid and returns the row being filled; the caller must
     * pass that returned row back in on the next call. The cell's icon shows the question's state.
     */
    private LinearLayout showSummaryItem (LinearLayout layout,
    		LinearLayout line, int nr, VQuestion q, int eNr, int sNr, int qNr) {

    	LinearLayout.LayoutParams ll;

    	TextView tv = new TextView(this);

    	tv.setCompoundDrawablePadding(8);
    	tv.setTypeface(Typeface.DEFAULT_BOLD);
    	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		// Cells are numbered from 1 although nr counts from 0.
		tv.setText("" + (nr+1));
		ll = new LinearLayout.LayoutParams(VDisplay.getPixels(this, 54), LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(ll);
        tv.setTextColor (getResources().getColor(android.R.color.primary_text_dark));
        
        // The tags let the shared listener find the question without keeping a reference to it.
        tv.setOnClickListener(showSummaryListener);
        tv.setTag(R.id.TAG_EXAMNR, eNr);
        tv.setTag(R.id.TAG_SETLETNR, sNr);
        tv.setTag(R.id.TAG_QUESTIONNR, qNr);

        // Five questions per row
        if (nr % 5 == 0) {
        	// When a new row starts, the full previous row is attached to the layout first. For
        	// example nr 5 attaches the row holding cells 1 to 5. The last, possibly partial row
        	// is never attached here, so showSummary adds it after its loop.
        	if (nr > 0)
            	layout.addView(line);
        	line = new LinearLayout(this);

        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		lp.setMargins(10,25,0,25);    	
    		line.setLayoutParams(lp);
        	
        }
    	line.addView(tv);
    	// Incomplete
    	if (!q.isAnswered())
    		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.qincomp, 0, 0, 0);
    	// Correct
    	else if (q.isAnswerCorrect())
    		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.qright, 0, 0, 0);
    	// Non correct
    	else
    		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.qwrong, 0, 0, 0);

    	return line;
    }
    
	/**
	 * Rebuilds the grid from scratch and walks every processed question in order. For tests based
	 * on case studies it goes by exam, setlet and question; otherwise by exam and question. Each
	 * question counts as incomplete or wrong, never both, and the two counts go into the title.
	 */
	private void showSummary () {
		Vce vce = Vce.STATIC_IN_MEMORY; 
		
		LinearLayout layout, line = null;
		
		layout = (LinearLayout) findViewById(R.id.showscore_summary);
		// Old cells are cleared so that a refresh after a review does not duplicate the grid.
		layout.removeAllViews();

		try {
        	// These local counts are separate from the fields set by checkCounts. Here an
        	// unanswered question is only counted as incomplete, because of the else-if.
        	int wCount=0, iCount=0;
        	int nr = 0;
        	
        	if (vce.isCaseStudyBased()) {
    			for (int eNr=0; eNr < vce.nrOfExams(); eNr++) {
    				VExam e = vce.exam(eNr);
    				for (int sNr=0; sNr < e.nrOfSetLets(); sNr++) {
    					VSetLet s = e.setlet(sNr);
    					for (int qNr=0; qNr < s.nrOfQuestions(); qNr++) {
    						VQuestion q = s.question(qNr);
    						if (q.isBeingProcessed()) {
    							line = showSummaryItem(layout, line, nr, q, eNr, sNr, qNr);

    							if (!q.isAnswered())
        							iCount++;
    							else if (!q.isAnswerCorrect())
        							wCount++;
 
    							nr++;
    						}
    					}
    				}
    			}
            	// Attaches the final row that showSummaryItem built but did not add.
            	layout.addView(line);
        	}
        	else {
        		for (int eNr=0; eNr < vce.nrOfExams(); eNr++) {
    				VExam e = vce.exam(eNr);
    				for (int qNr=0; qNr < e.nrOfQuestions(); qNr++) {
    					VQuestion q = e.question(qNr);
    					
    					if (q.isBeingProcessed()) {
    						line = showSummaryItem(layout, line, nr, q, eNr, -1, qNr);
    						
							if (!q.isAnswered())
    							iCount++;
							else if (!q.isAnswerCorrect())
    							wCount++;
							
    						nr++;
    					}
    				}
            	}
            	layout.addView(line);
        	}

	    	TextView title;
	    	title = (TextView) findViewById(R.id.showscore_summary_title);
			// The wrong count is appended before the incomplete count, and only when it is
			// non-zero.
			title.setText(R.string.showscore_questions);
			if (iCount > 0 || wCount > 0) {
		    	if (wCount > 0)
		    		title.setText(title.getText()+getString(R.string.showscore_wrong)+wCount);
		    	if (iCount > 0)
		    		title.setText(title.getText()+getString(R.string.showscore_incomplete)+iCount);
			}
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Fills the score header and the pass and score bars, and for unfiltered runs the table of
	 * section lines. The score field is read from the loaded test here. Any exception is
	 * swallowed, so a failure leaves the screen partly filled.
	 */
	private void showScore () {
		try {
			Vce vce = Vce.STATIC_IN_MEMORY; 
	    	
	    	int passScore = vce.passScore();
	    	int nrQuests[] = null;
	    	int scores[] = null;
	    	Resources r = this.getResources();

	    	Button exitBtn = (Button) findViewById(R.id.showscore_exit);
	    	// The exit button goes through the same confirmation dialog as the back key and the
	    	// menu.
	    	exitBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	CShowScoreActivity.this.exit();
	        	}
	        });

	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    	
	    	// Show student name
	    	TextView tvStudent;
	    	tvStudent= (TextView) findViewById(R.id.showscore_header);
	    	tvStudent.setText(settings.getString(STUDENT_NAME, ""));

	    	// Show flag
	    	ImageView ivStudent;
	    	ivStudent = (ImageView) findViewById(R.id.showscore_flag);
	    	
	    	String flagname = settings.getString(STUDENT_COUNTRY_FLAG, getString(R.string.def_country_flag));
	    	// The flag resource is looked up by its name from preferences, and a default name is
	    	// used when none is stored.
	    	int idflag = getResources().getIdentifier(flagname, "drawable", getPackageName());
	    	ivStudent.setImageResource(idflag);
	
	    	TextView tv;
	    	tv = (TextView) findViewById(R.id.showscore_header2);
	    	
	    	// No exam selected: whole test
	    	if (mExamNr < 0) {
	    		tv.setText(vce.title());
	    		if (mNrOfQuestions == 0) {
	    			nrQuests = vce.nrOfQuestionsPerSection();
	    			scores = vce.getSectionsScoresPermil();
	    		}
	    	}
	    	else {
	    		tv.setText(vce.title() + "\n(" + vce.exam(mExamNr).name() + ")");
	    		VExam exam = vce.exam(mExamNr);
	    		if (mNrOfQuestions == 0) {
	    			nrQuests = exam.nrOfQuestionsPerSection();
	    			scores = exam.getSectionsScoresPermil();
	    		}
	    	}
	
	    	mScore = vce.getScorePermil();
	
	    	TextView tv1;
	    	tv1 = (TextView) findViewById(R.id.showscore_number);
	    	tv1.setText(vce.number ());
	    	
			TextView tv2 = (TextView) findViewById(R.id.showscore_passscore);
			tv2.setText(String.valueOf(passScore/10)+"%");
	
			TextView tv3 = (TextView) findViewById(R.id.showscore_yourscore);
			tv3.setText(String.valueOf(mScore/10)+"%");
	
			tv = (TextView) findViewById(R.id.showscore_grade);
	    	
			SeekBar sb1 = (SeekBar) findViewById(R.id.showscore_seekbar1);
			// Both bars are disabled, so they only display values; their progress is the permil
			// score, unchanged.
			sb1.setProgress(passScore);
			sb1.setEnabled(false);
			sb1.setProgressDrawable(r.getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
			sb1.setThumb(r.getDrawable(R.drawable.scrubber_control_focused_holo));
	
			SeekBar sb2;
			sb2 = (SeekBar) findViewById(R.id.showscore_seekbar2);
			sb2.setProgress(mScore);
			sb2.setEnabled(false);
	
			String hGrade;
			
			// Pass score
			if (mScore >= passScore) {
				hGrade = (String) getText(R.string.showscore_pass);
				tv.setText(hGrade);
				tv.setTextColor(Color.rgb(0, 128, 0));
				sb2.setProgressDrawable(r.getDrawable(R.drawable.scrubber_progress_horizontal_green));
				sb2.setThumb(r.getDrawable(R.drawable.scrubber_control_focused_green));
			}
			// Fail score
			else {
				hGrade = (String) getText(R.string.showscore_fail);
				tv.setText(hGrade);
				tv.setTextColor(Color.rgb(192, 0, 0));
				sb2.setProgressDrawable(r.getDrawable(R.drawable.scrubber_progress_horizontal_red));
				sb2.setThumb(r.getDrawable(R.drawable.scrubber_control_focused_red));
			}
	
			// Format the current date and time
			
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
	
			TextView tv4 = (TextView) findViewById(R.id.showscore_date);
			String hDate = df.format(c.getTime());
			tv4.setText(hDate);
	
			df = new SimpleDateFormat("HH:mm", Locale.US);
			TextView tv5 = (TextView) findViewById(R.id.showscore_time);
			String hTime = df.format(c.getTime());
			tv5.setText(hTime);
	
			df = new SimpleDateFormat("H:mm:ss", Locale.US);
	
			TextView tv6 = (TextView) findViewById(R.id.showscore_elapsed);
			// Formatting the elapsed milliseconds as a time of day in GMT turns a duration into
			// hours, minutes and seconds; for example 3725 s gives 1:02:05. The H field wraps
			// after 24 hours, so 90000 s shows as 1:00:00.
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			String hElapsed = df.format(new Date(mElapsedTime*1000));
			tv6 .setText(hElapsed);

			// If all the questions were requested, show a line per section with
			// the percentage per section.
			if (scores != null && mNrOfQuestions == 0 && mWrongCount == 0 &&
					mRangeStart == 0 && mRangeNr == 0) {
				RelativeLayout sectionsLayout = (RelativeLayout) findViewById(R.id.showscore_rl2);
				// Lines of an earlier call go; the header, the first child, stays.
				sectionsLayout.removeViews(1, sectionsLayout.getChildCount() - 1);
				
		    	// Each line is placed below the previous one by id, starting under the section
		    	// header. Every added line gets a new generated id so the next line can anchor to
		    	// it.
		    	int line = 1, lastId = R.id.showscore_sectionheader;
		    	// No section
		    	if (nrQuests[0] > 0 && (mSectionNrs == null || containsSection(0))) {
		    		RelativeLayout sLine = sectionLine (0, line++, nrQuests[0], scores[0], nrQuests.length > 1);
	
		    		android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		    		lp.addRule (RelativeLayout.BELOW, lastId);
		    		lp.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
	
		    		sLine.setLayoutParams(lp);
	
		    		lastId = Utils.generateViewId();
		    		sLine.setId(lastId);
		    		sectionsLayout.addView(sLine);
		    	}
		    	// Rest of the sections
		    	for (int sectionNr=1; sectionNr < nrQuests.length; sectionNr++) {
		    		// Sections with zero questions still get a line, showing 0 and no retake icon.
		    		// With a filter, only listed sections appear, and line numbers stay
		    		// consecutive because line only grows when a line is added.
		    		if (nrQuests[sectionNr] >= 0 && (mSectionNrs == null || containsSection(sectionNr))) {
			    		RelativeLayout sLine = sectionLine (sectionNr, line++, nrQuests[sectionNr], scores[sectionNr],
			    				sectionNr < nrQuests.length - 1);
	
			    		android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	
			    		lp.addRule (RelativeLayout.BELOW, lastId);
			    		lp.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
	
			    		sLine.setLayoutParams(lp);
	
			    		lastId = Utils.generateViewId();
			    		sLine.setId(lastId);
			    		sectionsLayout.addView(sLine);
		    		}
		    	}
			}
		}
		catch (Exception e) {
			
		}
	}

    /**
     * Linear search of the section filter; mSectionNrs must not be null.
     */
    private boolean containsSection (int section) {
    	boolean ret = false;

    	for (int i = 0; i < mSectionNrs.length; i ++)
    		if (mSectionNrs[i] == section) {
    			ret = true;
    			break;
    		}

    	return ret;
    }
    /**
     * Recounts marked, incomplete and incorrect processed questions over the whole test, or over
     * the chosen exam when mExamNr is not negative. The three checks are independent, so one
     * question can add to more than one counter. An exception stops counting and keeps the partial
     * totals.
     */
    private void checkCounts () {
    	Vce vce = Vce.STATIC_IN_MEMORY;
    	
		// Reset first so that a recount after a review does not add to the old totals.
		mMarkedNr = 0;
		mIncompleteNr = 0;
		mIncorrectNr = 0;

    	try {
        	
	    	if (vce.isCaseStudyBased()) {
	    		if (mExamNr < 0) {
	    			for (VExam e : vce.exams()) {
						for (VSetLet s : e.setlets()) {
							for (VQuestion q : s.questions()) {
			    				if (q.isBeingProcessed()) {
									if (q.isMarked())
										mMarkedNr ++;
									if (!q.isAnswered())
										mIncompleteNr ++;
									if (!q.isAnswerCorrect())
										mIncorrectNr ++;
								}
							}
						}
					}
	    			
		    		// The whole-test case has already counted every exam, so the single-exam loop
		    		// below must be skipped.
		    		return;
	    		}
	    		
	    		for (VSetLet s : vce.exam(mExamNr).setlets()) {
					for (VQuestion q : s.questions()) {
	    				if (q.isBeingProcessed()) {
							if (q.isMarked())
								mMarkedNr ++;
							if (!q.isAnswered())
								mIncompleteNr ++;
							if (!q.isAnswerCorrect())
								mIncorrectNr ++;
						}
					}
				}
	    	}
	    	else {
	    		
	    		if (mExamNr < 0) {
		    		for (VExam e : vce.exams()) {
	    				for (VQuestion q : e.questions()) {
		    				if (q.isBeingProcessed()) {
								if (q.isMarked())
									mMarkedNr ++;
								if (!q.isAnswered())
									mIncompleteNr ++;
								if (!q.isAnswerCorrect())
									mIncorrectNr ++;
							}
						}
				    }
                	
    				return;
                }
	    		
	    		for (VQuestion q : vce.exam (mExamNr).questions()) {
	    			if (q.isBeingProcessed()) {
	    				if (q.isMarked())
	    					mMarkedNr ++;
	    				if (!q.isAnswered())
	    					mIncompleteNr ++;
	    				if (!q.isAnswerCorrect())
	    					mIncorrectNr ++;
	    			}
				}
		    }
    	}
    	catch (Exception e) {
    		
    	}
    }	
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.showscore, menu);
        return super.onCreateOptionsMenu (menu);
    }
 	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item; 
    	
        // Each review item is retitled with its count, for example a three shown as " (3)" after
        // the item text, and enabled only when its count is above zero.
        if (mIncorrectNr > 0) {
			 item = menu.findItem(R.id.submenu_review_incorrect);
			 item.setTitle(this.getText(R.string.menu_review_incorrect)+" ("+mIncorrectNr+")");
			 item.setEnabled(true);
		}

        if (mIncompleteNr > 0) {
			 item = menu.findItem(R.id.submenu_review_incomplete);
			 item.setTitle(this.getText(R.string.menu_review_incomplete)+" ("+mIncompleteNr+")");
			 item.setEnabled(true);
		}
		if (mMarkedNr > 0) {
			 item = menu.findItem(R.id.submenu_review_marked);
			 item.setTitle(this.getText(R.string.menu_review_marked)+" ("+mMarkedNr+")");
			 item.setEnabled(true);
		}
      return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item) {
		boolean ret = true;
		
		// Both the menu exit item and the action bar home button lead to the confirmation dialog.
		if (item.getItemId () == R.id.showscore_menu_exit || item.getItemId() == android.R.id.home)
			exit ();
		else if (item.getItemId() == R.id.showscore_menu_share_simple) {
			File file;
			// The simple share captures only the share layout; the complete share further down
			// captures the whole scroll view. Drawing cache is switched on only for the capture.
			View score = this.findViewById (R.id.showscore_sharelayout);
			score.setDrawingCacheEnabled(true);
			Bitmap scoreImg = VDisplay.getBitmapFromView (score);
			score.setDrawingCacheEnabled(false);
			file = VCache.createShareImage (scoreImg);
			
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    	    shareIntent.setType("image/*");
    	    // The image written by VCache is passed as a file URI to any app that accepts images.
    	    // If the chooser cannot be started, the exception is ignored.
    	    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+file));
    	    try {
    	    	startActivity (Intent.createChooser(shareIntent, "Score Share"));
    	    }
    	    catch (Exception e) {
    	    	
    	    }

		}
		else  if (item.getItemId() == R.id.showscore_menu_share_complete) {
			File file;
			View score = this.findViewById (R.id.showscore_scroll);
			score.setDrawingCacheEnabled(true);
			Bitmap scoreImg = VDisplay.getBitmapFromView (score);
			score.setDrawingCacheEnabled(false);
			file = VCache.createShareImage (scoreImg);

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    	    shareIntent.setType("image/*");
    	    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+file));
    	    try {
    	    	startActivity (Intent.createChooser(shareIntent, "Score Share"));
    	    }
    	    catch (Exception e) {
    	    	
    	    }
		}
		else {
	        // Every review option reopens the questions with the same selection as this run. Only
	        // the flag and the request code differ, and onActivityResult uses the request code to
	        // refresh the scores.
	        Intent istart = ShowQuestionsActivityIntent();
	        istart.putExtra("examNr", mExamNr);
            istart.putExtra("nrOfQuestions", mNrOfQuestions);
            istart.putExtra("wrongCount", mWrongCount);
            istart.putExtra("rangeStart", mRangeStart);
            istart.putExtra("rangeNumber", mRangeNr);
            istart.putExtra("seed", mSeed);
            istart.putExtra("sectionNr", mSectionNrs);
        	if (item.getItemId() == R.id.submenu_review_incorrect) {
	            istart.putExtra("showIncorrect", true);
		        startActivityForResult(istart, INCORRECT_REQUEST);
	    	}
		    else if (item.getItemId() == R.id.submenu_review_incomplete) {
	            istart.putExtra("showIncomplete", true);
		        startActivityForResult(istart, INCOMPLETE_REQUEST);
	    	}
		    else if (item.getItemId() == R.id.submenu_review_marked) {
	            istart.putExtra("showMarked", true);
		        startActivityForResult(istart, MARKED_REQUEST);
	    	}
		    else if (item.getItemId() == R.id.submenu_review_all) {
		        startActivityForResult(istart, ALL_REQUEST);
		    }
        	else
        		ret = false;
		}

    	return (ret);
	}
	
	@Override
	public void onBackPressed() {
		exit();
	}
	
	/**
	 * Asks whether to update the question counters. Both answers finish with RESULT_OK and return
	 * the launching intent as the result data; only the positive answer calls
	 * Vce.saveQuestionsCounters first.
	 */
	private void exit() {
        new AlertDialog.Builder (CShowScoreActivity.this, R.style.Dialog_Alert)
        	.setMessage(R.string.update_counters)
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent i = CShowScoreActivity.this.getIntent();
                    CShowScoreActivity.this.setResult(Activity.RESULT_OK, i);
                    finish();
                }
            })
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	Vce.saveQuestionsCounters();
                    Intent i = CShowScoreActivity.this.getIntent();
                    CShowScoreActivity.this.setResult(Activity.RESULT_OK, i);
                    finish();
                }
            })
            .show();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Answers may have changed during review, so counts, score and summary are recomputed. The
	    // menu is invalidated so its titles show the new counts. QUESTION_REQUEST is not in the
	    // list, so returning from a single question only refreshes the menu.
	    if (resultCode == Activity.RESULT_OK) {
	    	switch (requestCode) {
	    		case INCOMPLETE_REQUEST: case INCORRECT_REQUEST: case MARKED_REQUEST:
	    		case ALL_REQUEST: case SECTION_REQUEST:
					checkCounts();
					showScore ();
					showSummary ();
	    			break;
	    	}
	           
	    	invalidateOptionsMenu ();
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
};
