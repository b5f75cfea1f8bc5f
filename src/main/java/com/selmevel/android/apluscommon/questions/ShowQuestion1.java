/*
 * Shows a multiple-answer question as a table of rows, each holding a checkbox, a bold letter
 * label and choice text that is loaded in the background, and builds the explanation header
 * listing all correct letters. showQuestionInit restores a cached top padding before
 * showQuestionContent builds the rows. Each label's onLayout re-measures that padding, saves it to
 * the default shared preferences and applies it to every text container. Row clicks toggle a
 * choice and checkbox changes set it in the question model, and refreshChoices then sets every
 * checkbox from the model. Loaded text comes back through onVSpanLoaded, which colors it in
 * solution mode and calls showProgress(false).
 */
package com.selmevel.android.apluscommon.questions;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion1;

class ShowQuestion1 extends ShowQuestion {

    /**
     * Preference key for this question type's measured label top offset, kept apart from the
     * single-answer key.
     */
    private static final String SHOWQUESTIONS1_TOP_PADDING = "ShowQuestions1_top_padding";

    /**
     * Shared by the touch and check-change listeners: a touch clicks only while this is true, and
     * a check change sets it again, so one press gives one click.
     */
    private boolean mPlaySoundEffect = true;
    /**
     * Zero means not loaded yet; showQuestionInit reads it from preferences (default 6), and the
     * label's onLayout replaces it with the measured value.
     */
    private int topPadding = 0;

    ShowQuestion1(boolean showSolution, boolean learningMode, View layout, int position,
	    int examNr, int setletNr, int questionNr) {
	super(showSolution, learningMode, layout, position, examNr, setletNr, questionNr);
    }

    @Override
    protected void showQuestionInit() {
	// The read happens only while the value is zero, so a padding measured in this instance is not
	// replaced.
	if (topPadding == 0) {
	    // The top padding measured from the label layout is cached in the preferences
	    topPadding = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
		    SHOWQUESTIONS1_TOP_PADDING, 6);
	}
    }

    @Override
    protected void showQuestionDescription() {
	super.showQuestionDescription();

	VQuestion1 q = (VQuestion1) getQuestion();

	// A case study turns the reset button into a dialog opener; the cast needs mContext to be a
	// FragmentActivity.
	if (q.caseStudyAvailable()) {
	    setResetButtonVisible(true, R.string.q01_case_study, R.drawable.icon_casestudy);
	    mResetBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    ShowCaseStudyFragment d = new ShowCaseStudyFragment();
		    d.setArguments(getQuestion(), new QReference(mExamNr, mSetletNr, mQuestionNr));
		    d.show(((FragmentActivity) mContext).getSupportFragmentManager()
			    .beginTransaction(), "dialog");
		}
	    });
	}

    }

    @Override
    protected void showQuestionContent() {
	VQuestion1 q = (VQuestion1) getQuestion();

	// Returning false leaves normal checkbox touch handling in place.
	OnTouchListener cbOnTouchListener = new OnTouchListener() {
	    // Play the click sound only once until the checked state changes
	    public boolean onTouch(View v, MotionEvent event) {
		if (mPlaySoundEffect) {
		    v.playSoundEffect(SoundEffectConstants.CLICK);
		    mPlaySoundEffect = false;
		}
		return false;
	    }
	};

	// Both checking and unchecking are written to the model. The setChecked calls from
	// refreshChoices fire this listener again, but only with values the model already holds, so
	// the second refresh changes nothing and the calls stop.
	OnCheckedChangeListener cbOnCheckedChangeListener = new OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		mPlaySoundEffect = true;

		int position = (Integer) view.getTag();
		VQuestion1 question = (VQuestion1) getQuestion();
		question.choice(position).setUserChoice(isChecked);
		refreshChoices((TableLayout) view.getParent().getParent(), question);
	    }
	};

	// A row click flips the stored pick; refreshChoices then sets the checkbox to match, which
	// runs the check-change listener once with the same value.
	OnClickListener rowOnClickListener = new OnClickListener() {
	    public void onClick(View view) {
		int position = (Integer) view.getTag();
		VQuestion1 question = (VQuestion1) getQuestion();

		question.choice(position).setUserChoice(!question.choice(position).isUserChoice());
		refreshChoices((TableLayout) view.getParent(), question);
	    }
	};

	TableLayout table = new TableLayout(mContext);
	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	params.addRule(RelativeLayout.BELOW, mLastId);
	table.setLayoutParams(params);
	// Column 2 holds the text container; letting it shrink makes long choice text wrap within the
	// screen.
	table.setColumnShrinkable(2, true);
	// A new id lets the next view be placed below this table.
	mLastId = Utils.generateViewId();
	table.setId(mLastId);

	final int nrOfChoices = q.nrOfChoices();
	TableRow[] row = new TableRow[nrOfChoices];
	CheckBox[] checkbox = new CheckBox[nrOfChoices];
	TextView[] label = new TextView[nrOfChoices];
	LinearLayout[] txtlayout = new LinearLayout[nrOfChoices];
	TextView[] text = new TextView[nrOfChoices];

	for (int i = 0; i < nrOfChoices; i++) {
	    row[i] = new TableRow(mContext);
	    row[i].setTag(i);
	    // In solution mode rows are not clickable and checkboxes are disabled, so the shown picks
	    // stay fixed.
	    if (!mShowSolution) {
		row[i].setOnClickListener(rowOnClickListener);
	    }
	    TableLayout.LayoutParams rowLp = new TableLayout.LayoutParams(
		    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    row[i].setLayoutParams(rowLp);

	    checkbox[i] = new CheckBox(mContext);
	    checkbox[i].setTextSize(VDisplay.textSizeMedium());
	    checkbox[i].setTag(i);
	    TableRow.LayoutParams checkboxLp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
	    checkbox[i].setLayoutParams(checkboxLp);
	    if (mShowSolution) {
		checkbox[i].setEnabled(false);
	    } else {
		checkbox[i].setOnTouchListener(cbOnTouchListener);
		checkbox[i].setOnCheckedChangeListener(cbOnCheckedChangeListener);
	    }

	    // The label's top in onLayout is its offset inside the row; a new value is saved and
	    // applied as top padding to each text container in the table, for example top 9 gives
	    // padding (0, 9, 0, 16).
	    label[i] = new TextView(mContext) {
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		    super.onLayout(changed, left, top, right, bottom);

		    if (topPadding != top) {
			topPadding = top;
			SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ShowQuestion1.this.mContext);
			prefs.edit().putInt(SHOWQUESTIONS1_TOP_PADDING, top).commit();
			TableLayout table = (TableLayout) getParent().getParent();
			for (int i = 0; i < table.getChildCount(); i++) {
			    TableRow row = (TableRow) table.getChildAt(i);
			    for (int j = 0; j < row.getChildCount(); j++) {
				if (row.getChildAt(j) instanceof LinearLayout) {
				    row.getChildAt(j).setPadding(0, topPadding, 0, 16);
				}
			    }
			}
			table.invalidate();
		    }
		}
	    };
	    TableRow.LayoutParams labelLp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
	    label[i].setLayoutParams(labelLp);
	    // 0x41 is 'A', so i = 3 gives " D.".
	    label[i].setText(" " + (char) (0x41 + i) + ".");
	    label[i].setSingleLine();
	    label[i].setTextSize(VDisplay.textSizeMedium());
	    label[i].setTypeface(null, Typeface.BOLD);
	    label[i].setPadding(0, 0, 8, 0);

	    txtlayout[i] = new LinearLayout(mContext);
	    txtlayout[i].setPadding(0, topPadding, 0, 16);

	    text[i] = new TextView(mContext);
	    text[i].setTag(i);
	    LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
		    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    text[i].setLayoutParams(textLp);
	    text[i].setTextSize(VDisplay.textSizeMedium());
	    // A very large minimum width makes the text view take all the width the shrinkable column
	    // allows.
	    text[i].setMinWidth(0xFFFF);

	    row[i].addView(checkbox[i]);
	    row[i].addView(label[i]);
	    txtlayout[i].addView(text[i]);
	    row[i].addView(txtlayout[i]);
	    table.addView(row[i]);

	    // Load the choice text asynchronously
	    final int w = VDisplay.getPxSize(mContext).x - VDisplay.getPixels(mContext, 80);
	    // Each call starts a load whose result arrives in onVSpanLoaded, which calls
	    // showProgress(false) for each loaded choice.
	    VSpanned.loadAsync(q.choice(i).text(), this, text[i], w, 0, true);
	    showProgress(true);
	}

	mRll.addView(table);

	// Set the initial checked state from the user choices
	for (int i = 0; i < nrOfChoices; i++) {
	    // Stored picks already match the model, so the check-change listener it fires leaves the
	    // model as it is.
	    checkbox[i].setChecked(q.choice(i).isUserChoice());
	}
    }

    /**
     * Checkboxes are gathered by tag index, not by row position, and each one is set from the
     * model; every choice index needs a matching checkbox.
     */
    private void refreshChoices(TableLayout table, VQuestion1 question) {
	// first find all checkboxes
	CheckBox[] boxes = new CheckBox[question.nrOfChoices()];
	View vTR;
	int nrTR = table.getChildCount();
	for (int i = 0; i < nrTR; i++) {
	    vTR = table.getChildAt(i);
	    TableRow row = (TableRow) vTR;
	    View v;
	    int nrCheckbox = row.getChildCount();
	    for (int j = 0; j < nrCheckbox; j++) {
		v = row.getChildAt(j);
		if (v instanceof CheckBox) {
		    CheckBox box = (CheckBox) v;
		    boxes[(Integer) box.getTag()] = box;
		}
	    }
	}

	// then set correct choices checked and refresh
	for (int i = 0; i < question.nrOfChoices(); i++) {
	    boxes[i].setChecked(question.choice(i).isUserChoice());
	}
    }

    @Override
    protected SpannableStringBuilder explanationHeader(boolean learningMode) {
	VQuestion1 q = (VQuestion1) getQuestion();

	// Your answer is
	// Correct/Incorrect
	// or Answer
	// A, B
	SpannableStringBuilder ret = new SpannableStringBuilder();
	int pos = 0; // keep track on position for span
	// Outside learning mode the header starts with the result, in green for correct or red for
	// incorrect.
	if (!learningMode) {
	    ret.append(mContext.getText(R.string.showquestion_your_answer_is));
	    ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), 0, ret.length(),
		    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    pos = ret.length();
	    ForegroundColorSpan colorSpan;
	    if (q.isAnswerCorrect()) {
		ret.append(mContext.getText(R.string.showquestion_correct));
		colorSpan = new ForegroundColorSpan(Color.rgb(0, 128, 0));
	    } else {
		ret.append(mContext.getText(R.string.showquestion_incorrect));
		colorSpan = new ForegroundColorSpan(Color.rgb(192, 0, 0));
	    }
	    ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(),
		    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ret.setSpan(colorSpan, pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    pos = ret.length();
	    ret.append(nl);
	}
	ret.append(mContext.getText(R.string.answer));
	// Every correct choice is added followed by ", ": A and C correct give "A, C, ", and the
	// delete below leaves "A, C".
	for (int i = 0; i < q.nrOfChoices(); i++) {
	    if (q.choice(i).isCorrectAnswer()) {
		ret.append((char) (0x41 + i) + ", ");
	    }
	}
	// drop the trailing ", "
	ret.delete(ret.length() - 2, ret.length());
	ret.append(nl);
	// The size span starts at pos and runs past the first newline, so it covers the answer line
	// and its newline.
	ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(),
		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	ret.append(nl);
	return ret;
    }

    /**
     * When dontCallSuper is false the call goes to the superclass; when true, the text thread has
     * finished and the text is styled and set here.
     */
    public void onVSpanLoaded(View v, Spanned text, boolean dontCallSuper) {
	if (!dontCallSuper) {
	    super.onVSpanLoaded(v, text, false);
	} else {
	    // text thread has finished, continue with post execute
	    TextView tv = (TextView) v;
	    SpannableStringBuilder ctext = new SpannableStringBuilder(text);
	    if (mShowSolution) {
		int color = Color.rgb(192, 0, 0); // default red

		// Correct answers are shown bold in green
		int position = (Integer) v.getTag();
		VQuestion1 question = (VQuestion1) getQuestion();
		if (question.choice(position).isCorrectAnswer()) {
		    color = Color.rgb(0, 128, 0);
		    ctext.setSpan(new StyleSpan(Typeface.BOLD), 0, ctext.length(),
			    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		ctext.setSpan(new ForegroundColorSpan(color), 0, ctext.length(),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    // If setting the styled text throws, the text is shown again without spans.
	    try {
		tv.setText(ctext);
	    } catch (Exception e) {
		ctext.clearSpans();
		tv.setText(ctext);
	    }
	    tv.invalidate();
	    showProgress(false);
	}
    }
}
