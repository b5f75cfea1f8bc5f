/*
 * Shows a single-answer question as a table of rows, each holding a radio button, a bold letter
 * label and choice text that is loaded in the background, and builds the explanation header with
 * the result and the correct letter. showQuestionInit restores a cached top padding before
 * showQuestionContent builds the rows. Each label's onLayout then re-measures that padding, saves
 * it to the default shared preferences and applies it to every row's text container. Taps on a row
 * or a radio button write the pick into the question model, and refreshChoices then sets every
 * button from the model. Loaded text comes back through onVSpanLoaded, which colors it in solution
 * mode and calls showProgress(false).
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
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion0;

class ShowQuestion0 extends ShowQuestion {

    /**
     * Preference key under which the label's measured top offset is kept, so later screens start
     * with the right padding.
     */
    private static final String SHOWQUESTIONS0_TOP_PADDING = "ShowQuestions0_top_padding";

    /**
     * Shared by the touch and check-change listeners: a touch clicks only while this is true and
     * then clears it, and any check change sets it again, so repeated touch events before the
     * state changes give one click.
     */
    private boolean mPlaySoundEffect = true;
    /**
     * Zero means not loaded yet; showQuestionInit fills it from preferences (default 6), and the
     * label's onLayout replaces it with the measured top.
     */
    private int topPadding = 0;

    ShowQuestion0(boolean showSolution, boolean learningMode, View layout, int position,
	    int examNr, int setletNr, int questionNr) {
	super(showSolution, learningMode, layout, position, examNr, setletNr, questionNr);
    }

    @Override
    protected void showQuestionInit() {
	// Preferences are read only while the value is zero, so a value already measured in this
	// instance is kept.
	if (topPadding == 0) {
	    // The top padding measured from the label layout is cached in the preferences
	    topPadding = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
		    SHOWQUESTIONS0_TOP_PADDING, 6);
	}
    }

    @Override
    protected void showQuestionDescription() {
	super.showQuestionDescription();

	VQuestion0 q = (VQuestion0) getQuestion();

	// When a case study exists, the reset button opens it instead, in a dialog fragment that gets
	// the question and its exam, setlet and question numbers; the cast needs mContext to be a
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
	VQuestion0 q = (VQuestion0) getQuestion();

	// Returning false lets the radio button handle the touch as usual, so the sound is the only
	// extra effect.
	OnTouchListener rbOnTouchListener = new OnTouchListener() {
	    // Play the click sound only once until the checked state changes
	    public boolean onTouch(View v, MotionEvent event) {
		if (mPlaySoundEffect) {
		    v.playSoundEffect(SoundEffectConstants.CLICK);
		    mPlaySoundEffect = false;
		}
		return false;
	    }
	};

	OnCheckedChangeListener rbOnCheckedChangeListener = new OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		mPlaySoundEffect = true;

		// The buttons are not in a RadioGroup, so refreshChoices enforces the single pick by
		// setting every button from the model; the unchecks it fires arrive with isChecked false
		// and are ignored here.
		if (isChecked) {
		    int position = (Integer) view.getTag();
		    VQuestion0 question = (VQuestion0) getQuestion();
		    if (!question.choice(position).isUserChoice()) {
			question.choice(position).setUserChoice();
			// The button's parent is its TableRow, and the row's parent is the table.
			refreshChoices((TableLayout) view.getParent().getParent(), question);
		    }
		}
	    }
	};

	// The row tag holds the choice index, and the row's parent is the table itself.
	OnClickListener rowOnClickListener = new OnClickListener() {
	    public void onClick(View view) {
		int position = (Integer) view.getTag();
		VQuestion0 question = (VQuestion0) getQuestion();
		if (!question.choice(position).isUserChoice()) {
		    question.choice(position).setUserChoice();

		    refreshChoices((TableLayout) view.getParent(), question);
		}
	    }
	};

	TableLayout table = new TableLayout(mContext);
	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	// The table is placed below the last added view and then takes a new id, so the next view can
	// be placed below it.
	params.addRule(RelativeLayout.BELOW, mLastId);
	table.setLayoutParams(params);
	// Column 2 holds the text container; letting it shrink makes long choice text wrap instead of
	// pushing the table past the screen.
	table.setColumnShrinkable(2, true);
	mLastId = Utils.generateViewId();
	table.setId(mLastId);

	final int nrOfChoices = q.nrOfChoices();
	TableRow[] row = new TableRow[nrOfChoices];
	RadioButton[] button = new RadioButton[nrOfChoices];
	TextView[] label = new TextView[nrOfChoices];
	LinearLayout[] txtlayout = new LinearLayout[nrOfChoices];
	TextView[] text = new TextView[nrOfChoices];

	for (int i = 0; i < nrOfChoices; i++) {
	    row[i] = new TableRow(mContext);
	    row[i].setTag(i);
	    // In solution mode the rows get no click listener and the buttons are disabled, so the
	    // shown picks cannot change.
	    if (!mShowSolution) {
		row[i].setOnClickListener(rowOnClickListener);
	    }
	    TableLayout.LayoutParams rowLp = new TableLayout.LayoutParams(
		    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    row[i].setLayoutParams(rowLp);

	    button[i] = new RadioButton(mContext);
	    button[i].setTextSize(VDisplay.textSizeMedium());
	    button[i].setTag(i);
	    TableRow.LayoutParams buttonLp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
	    button[i].setLayoutParams(buttonLp);
	    if (mShowSolution) {
		button[i].setEnabled(false);
	    } else {
		button[i].setOnTouchListener(rbOnTouchListener);
		button[i].setOnCheckedChangeListener(rbOnCheckedChangeListener);
	    }

	    // A label's top in onLayout is its offset inside the row; when it differs from the cached
	    // value, it is stored and applied as top padding to each text container. Example: cached
	    // 6, label laid out at top 9, so every container gets padding (0, 9, 0, 16) and 9 is saved
	    // for later screens.
	    label[i] = new TextView(mContext) {
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		    super.onLayout(changed, left, top, right, bottom);

		    if (topPadding != top) {
			topPadding = top;
			SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ShowQuestion0.this.mContext);
			prefs.edit().putInt(SHOWQUESTIONS0_TOP_PADDING, top).commit();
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
	    // 0x41 is 'A', so i = 2 gives " C.".
	    label[i].setText(" " + (char) (0x41 + i) + ".");
	    label[i].setSingleLine();
	    label[i].setTextSize(VDisplay.textSizeMedium());
	    label[i].setTypeface(null, Typeface.BOLD);
	    label[i].setPadding(0, 0, 8, 0);

	    txtlayout[i] = new LinearLayout(mContext);
	    // Uses the cached padding now; the label's onLayout corrects it after the first layout
	    // pass if it differs.
	    txtlayout[i].setPadding(0, topPadding, 0, 16);

	    text[i] = new TextView(mContext);
	    text[i].setTag(i);
	    LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
		    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    text[i].setLayoutParams(textLp);
	    text[i].setTextSize(VDisplay.textSizeMedium());
	    // A very large minimum width makes the text view ask for all the width the shrinkable
	    // column will give it.
	    text[i].setMinWidth(0xFFFF);

	    row[i].addView(button[i]);
	    row[i].addView(label[i]);
	    txtlayout[i].addView(text[i]);
	    row[i].addView(txtlayout[i]);
	    table.addView(row[i]);

	    // Load the choice text asynchronously
	    final int w = VDisplay.getPxSize(mContext).x - VDisplay.getPixels(mContext, 100);
	    // Each call starts a load whose result comes back in onVSpanLoaded; showProgress(true) is
	    // called once per choice, and each loaded text calls showProgress(false).
	    VSpanned.loadAsync(q.choice(i).text(), this, text[i], w, 0, true);
	    showProgress(true);
	}

	mRll.addView(table);

	// Set the initial checked state from the user choices
	for (int i = 0; i < nrOfChoices; i++) {
	    // The listeners are already attached here, but a stored pick is already a user choice, so
	    // the check-change listener leaves the model as it is.
	    button[i].setChecked(q.choice(i).isUserChoice());
	}
    }

    /**
     * Buttons are gathered by their tag index, not by row position, then each is checked or
     * unchecked from the model; every choice index needs a matching button in the table.
     */
    private void refreshChoices(TableLayout table, VQuestion0 question) {
	// first find all radio buttons
	RadioButton[] buttons = new RadioButton[question.nrOfChoices()];
	View vTR;
	int nrTR = table.getChildCount();
	for (int i = 0; i < nrTR; i++) {
	    vTR = table.getChildAt(i);
	    TableRow row = (TableRow) vTR;
	    View v;
	    int nrButton = row.getChildCount();
	    for (int j = 0; j < nrButton; j++) {
		v = row.getChildAt(j);
		if (v instanceof RadioButton) {
		    RadioButton button = (RadioButton) v;
		    buttons[(Integer) button.getTag()] = button;
		}
	    }
	}

	// then set correct choices checked and refresh
	for (int i = 0; i < question.nrOfChoices(); i++) {
	    buttons[i].setChecked(question.choice(i).isUserChoice());
	}
    }

    /**
     * Outside learning mode the header starts with "your answer is" and then correct in green or
     * incorrect in red; in both modes it ends with the answer label and a letter.
     */
    @Override
    protected SpannableStringBuilder explanationHeader(boolean learningMode) {
	VQuestion0 q = (VQuestion0) getQuestion();

	// Your answer is
	// Correct/Incorrect
	// or Answer
	// A
	SpannableStringBuilder ret = new SpannableStringBuilder();
	int pos = 0; // keep track on position for span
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
	// Only the first correct choice is added, so a correct answer at index 1 gives "B"; if no
	// choice is correct, no letter is added.
	for (int i = 0; i < q.nrOfChoices(); i++) {
	    if (q.choice(i).isCorrectAnswer()) {
		ret.append((char) (0x41 + i));
		break;
	    }
	}
	// pos points past the result text, before its newline, so this size span covers that newline
	// and the answer line.
	ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(),
		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	ret.append(nl);
	return ret;
    }

    /**
     * When dontCallSuper is false the call goes to the superclass; when true, the text thread has
     * finished and the styled text is put on the view here.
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
		int position = (Integer) tv.getTag();
		VQuestion0 question = (VQuestion0) getQuestion();
		if (question.choice(position).isCorrectAnswer()) {
		    color = Color.rgb(0, 128, 0);
		    ctext.setSpan(new StyleSpan(Typeface.BOLD), 0, ctext.length(),
			    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		ctext.setSpan(new ForegroundColorSpan(color), 0, ctext.length(),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    // If setting the styled text throws, the spans are cleared and the plain text is shown
	    // instead.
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
