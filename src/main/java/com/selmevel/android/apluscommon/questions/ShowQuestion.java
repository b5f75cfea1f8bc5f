/*
 * Base class that builds the view of one exam question in a scrolling RelativeLayout: description,
 * type-specific content, then optional notes and explanation, and finally a bottom spacer. The
 * constructor binds the layout views and then runs the show steps in a fixed order. Each view a
 * step adds records its id in mLastId, and the next view is placed BELOW it. Text arrives through
 * VSpanned.loadAsync, and a stack of progress flags hides the content behind a progress bar until
 * every pending load has reported to onVSpanLoaded. Subclasses supply showQuestionInit,
 * showQuestionContent and explanationHeader.
 */
package com.selmevel.android.apluscommon.questions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.apluscommon.objects.VScrollView;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion;
import com.selmevel.android.vcelibrary.Vce;

import java.util.Stack;

public class ShowQuestion implements VSpanLoadAsyncListener {
  
  /**
   * The platform line separator, used for every line break in the notes, explanation and section
   * text.
   */
  protected static final String nl=System.getProperty("line.separator");
  
  /**
   * Holds one entry for each asynchronous text load still pending: showProgress(true) pushes and
   * onVSpanLoaded pops through showProgress(false).
   */
  protected final Stack<Boolean> mProgress=new Stack<Boolean>();
  protected final int mPosition,mExamNr,mSetletNr,mQuestionNr;
  protected final boolean mShowSolution,mLearningMode;
  protected final ProgressBar mProgressBar;
  protected final RelativeLayout mRll;
  protected final Context mContext;
  protected final VScrollView mScroll;
  protected final Button mResetBtn, mInstructionsBtn;
  private final ImageView mResetSep,mInstructionsSep;

  /**
   * Id of the view added most recently to mRll; the next added view anchors BELOW it, and the
   * final spacer uses it too.
   */
  protected int mLastId;
  
  ShowQuestion(boolean showSolution,boolean learningMode,View layout,int position,
               int examNr,int setletNr,int questionNr) {
    mPosition=position;
    mExamNr=examNr;
    mSetletNr=setletNr;
    mQuestionNr=questionNr;

    mShowSolution=showSolution;
    mLearningMode=learningMode;
    mProgressBar=(ProgressBar)layout.findViewById(R.id.showquestion_progress); 
    mRll=(RelativeLayout)layout.findViewById(R.id.showquestions_layoutin); 
    mContext=layout.getContext();
    mScroll=(VScrollView)layout.findViewById(R.id.showquestions_scroll);
    
    mResetBtn=(Button)layout.findViewById(R.id.showquestion_reset);
    // Each button and separator gets a newly generated id in place of its layout id, so later
    // lookups by those R.id values will not find them.
    mResetBtn.setId(Utils.generateViewId());

    mResetSep=(ImageView)layout.findViewById(R.id.showquestion_marksep);
    mResetSep.setId(Utils.generateViewId());
    
    mInstructionsBtn=(Button)layout.findViewById(R.id.showquestion_inst);
    mInstructionsBtn.setId(Utils.generateViewId());

    mInstructionsSep=(ImageView)layout.findViewById(R.id.showquestion_resetsep);
    mInstructionsSep.setId(Utils.generateViewId());
    
    mInstructionsBtn.setOnClickListener(new View.OnClickListener() { 
      @Override
      public void onClick(View v) {
        VQuestion q = getQuestion();
        ShowInstructions.show(v.getContext(), q);
      }
    });
    
    // The order matters. The description sets the first mLastId, the content and explanation stack
    // below it, and the spacer anchors below whichever view came last.
    showQuestionInit();
    
    showQuestionDescription();
    
    showQuestionContent();
    
    showQuestionExplanation();


    // Spacer below the last view
    View spacer=new View(mContext);
    Drawable pic=mContext.getResources().getDrawable(R.drawable.mqexit);
    RelativeLayout.LayoutParams spcparams=new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,pic.getIntrinsicHeight());
    // Sits below the last view, is as tall as the mqexit drawable, and has a 14 dp top margin,
    // leaving that much free room at the end of the scroll.
    spcparams.addRule(RelativeLayout.BELOW,mLastId);
    spcparams.setMargins(0,VDisplay.getPixels(mContext,14),0,0);
    spacer.setLayoutParams(spcparams);
    mRll.addView(spacer);

  }
  
  /**
   * Resolves the question from Vce.STATIC_IN_MEMORY: within the setlet for case-study content,
   * otherwise within the exam, where mSetletNr plays no part. It returns null when no Vce is
   * loaded, and callers in this class use the result unchecked, so a Vce must be loaded when they
   * run.
   */
  protected VQuestion getQuestion() {
    VQuestion question=null;
    Vce vce=Vce.STATIC_IN_MEMORY;
    if (vce!=null) {
      boolean isCaseStudyBased=vce.isCaseStudyBased();
      if (isCaseStudyBased) {
        question=vce.exam(mExamNr).setlet(mSetletNr).question(mQuestionNr);
      }
      else {
        question=vce.exam(mExamNr).question(mQuestionNr);
      }
    }
    return (question);
  }
  
  /**
   * Calls must be balanced. With a description and an explanation loading, two entries are pushed;
   * the first callback leaves one, so the bar stays; the second empties the stack and shows the
   * content. A false call with nothing pushed makes Stack.pop throw EmptyStackException.
   */
  protected void showProgress(boolean show) {
        if (show) {
            mProgress.push(true);
        } else {
            mProgress.pop();
        }
        if (mProgress.isEmpty()) {
            mProgressBar.setVisibility(View.GONE);
            mRll.setVisibility(View.VISIBLE);
        } else {
            mRll.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

  /**
   * Hook run before the description; empty in this class.
   */
  protected void showQuestionInit() {
    
  }

  protected void showQuestionDescription() {
    TextView tv=new TextView(mContext);
      tv.setPadding(0,0,0,12);
    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.FILL_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    tv.setLayoutParams(params);
    tv.setAutoLinkMask(Linkify.WEB_URLS);
    tv.setTextIsSelectable(true);
    // The description is the first view and has no BELOW rule, so it sits at the top of mRll.
    mLastId=Utils.generateViewId();
    tv.setId(mLastId);
    mRll.addView(tv);
    VQuestion q = getQuestion();
    // The text is appended to tv later by onVSpanLoaded, which also releases the progress entry
    // pushed here.
    VSpanned.loadAsync(q.description(), this, tv);
    showProgress(true);
  }

  /**
   * Hook for type-specific views between the description and the explanation; empty in this class.
   */
  protected void showQuestionContent() {
    
  }
  
  protected void showQuestionExplanation() {
    // Explanation
    if (mShowSolution) {
      // An empty frame with 18 px of bottom padding that spaces the explanation from the content
      // and serves as its anchor. Outside learning mode, the scroll view's tag carries this
      // frame's id.
      FrameLayout fl2=new FrameLayout(mContext);
      RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.FILL_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.BELOW,mLastId);
      fl2.setLayoutParams(params);
      mLastId=Utils.generateViewId();
      fl2.setId(mLastId);
      fl2.setPadding(0,0,0,18);
      mRll.addView(fl2);
      if (!mLearningMode) {
        mScroll.setTag(mLastId);
      }

      TextView tv=new TextView(mContext);
      tv.setBackgroundResource(R.drawable.showquestions_border);
      
      tv.setAutoLinkMask(Linkify.WEB_URLS);
      tv.setTextIsSelectable(true);
      RelativeLayout.LayoutParams tvparams=new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.FILL_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      tvparams.addRule(RelativeLayout.BELOW,mLastId);
      tv.setLayoutParams(tvparams);
      SpannableStringBuilder s=new SpannableStringBuilder();
      
      //notes
      VQuestion q = getQuestion();
      // Builds the notes header, then the notes in red, then a blank line. Because s was empty
      // before this, the medium-size span from 0 covers exactly the notes block; passing true to
      // AbsoluteSizeSpan gives the size in dip.
      if (q.userNotes().length()>0) {
        s.append(mContext.getText(R.string.menu_notes));
        s.append(":"+nl);
        int pos=s.length();
        s.append(q.userNotes());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(192,0,0));
        s.setSpan(colorSpan, pos, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.append(nl);
        s.append(nl);
        pos=s.length();
        s.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(),true),
            0,pos,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      
      //explanation      
      SpannableStringBuilder explanation=explanationHeader(mLearningMode);
      // nextSpanTransition returns the full length when no span starts inside the header, so a
      // header without spans of its own gets the medium size. An empty header matches too (0
      // equals 0) and gets a zero-length span.
      if (explanation.nextSpanTransition(0,explanation.length(),null)==explanation.length()) {
        explanation.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(),true),
            0,explanation.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      s.append(explanation);
      SpannableStringBuilder subsectionBuilder=new SpannableStringBuilder();
      // The section line is preceded by a newline only when notes or header text came before it. A
      // blank line always ends the block: with no notes, an empty header and section "X", it
      // yields the section label, "X", then two newlines.
      if ((q.sectionName()!=null)) {
        if (s.length()>0) subsectionBuilder.append(nl);
        subsectionBuilder.append(mContext.getText(R.string.showquestions_section));
        subsectionBuilder.append(q.sectionName());
        subsectionBuilder.append(nl);
      }
      subsectionBuilder.append(nl);
      subsectionBuilder.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(),true),
          0,subsectionBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      s.append(subsectionBuilder);
      tv.setText(s);
      mLastId=Utils.generateViewId();
      tv.setId(mLastId);
      mRll.addView(tv);
      // The static part of the text is already set. The explanation body is appended after it when
      // the async load completes.
      VSpanned.loadAsync(q.explanation(), this, tv);
      showProgress(true);
    }
  }
  
  /**
   * The icon is set as the left drawable. Displays narrower than 640 dp show the icon only, with
   * the text cleared. The separator is shown and hidden together with the button.
   */
  protected void setResetButtonVisible(boolean visible,int textId,int iconId) {
    if (visible) {
      mResetBtn.setCompoundDrawablesWithIntrinsicBounds(iconId,0,0,0);
      if (VDisplay.isWidthLessThan640dp(mContext)) {
        mResetBtn.setText("");
      }
      else {
        mResetBtn.setText(textId);
      }
      mResetBtn.setVisibility(View.VISIBLE);
      mResetSep.setVisibility(View.VISIBLE);
    }
    else {
      mResetBtn.setVisibility(View.GONE);
      mResetSep.setVisibility(View.GONE);
    }
  }

  protected void setInstructionsButtonVisible(boolean visible){
    if (visible) {
      mInstructionsBtn.setVisibility(View.VISIBLE);
      mInstructionsSep.setVisibility(View.VISIBLE);
    }
    else {
      mInstructionsBtn.setVisibility(View.GONE);
      mInstructionsSep.setVisibility(View.GONE);
    }
  }
  
  /**
   * Hook for a mode-dependent heading above the explanation. The default is empty, and a header
   * without spans is sized to medium by showQuestionExplanation.
   */
  protected SpannableStringBuilder explanationHeader(boolean learningMode) {
    return (new SpannableStringBuilder());
  }
  
  /**
   * Draws a highlight rectangle on a canvas.
   * @param canvas  The canvas. The canvas is not restored when this function returns.
   * @param color   The color of the rectangle.
   * @param x1,y1   Left-top point coordinate.
   * @param x2,y2   Right-bottom point coordinate.
   */
  protected void drawHighlightRect(Canvas canvas,int color,int x1,int y1,int x2,int y2) {
    Paint paint=new Paint();
    paint.setColor(color);
    // drawLines reads each group of four floats as one segment, so 16 values give four sides: top,
    // right, bottom, left. The same paint then fills the rectangle at alpha 0x40 out of 0xFF,
    // which keeps the colour's RGB.
    canvas.drawLines(new float[] {
        x1,y1, x2,y1, x2,y1, x2,y2,
        x2,y2, x1,y2, x1,y2, x1,y1
      },0,16,paint);
    paint.setAlpha(0x40);
    canvas.drawRect(x1,y1,x2,y2,paint);
  }
  /**
   * Centres the q3pointer bitmap on the rectangle's midpoint: a rectangle from 100,100 to 300,200
   * with a 40x40 bitmap draws at 180,130. The cast needs that drawable to be a BitmapDrawable.
   */
  protected void drawPointer(Canvas canvas,int x1,int y1,int x2,int y2) {
    Drawable dpointer=mContext.getResources().getDrawable(R.drawable.q3pointer);
    Bitmap bpointer=((BitmapDrawable)dpointer).getBitmap();
    int pointerHalfWidth=bpointer.getWidth()/2;
    int pointerHalfHeight=bpointer.getHeight()/2;
    Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
    canvas.drawBitmap(bpointer,(x2-x1)/2+x1-pointerHalfWidth,
                               (y2-y1)/2+y1-pointerHalfHeight,
                               paint);    
  }

  /**
   * Appends the loaded text to the TextView. If appending with spans throws, it strips the spans
   * and appends the plain text instead. Each call then releases exactly one progress entry.
   */
  public void onVSpanLoaded(View v, Spanned text, boolean dontCallSuper) {
     TextView tv=(TextView)v;
    SpannableStringBuilder ctext=new SpannableStringBuilder(text);
    try {
      tv.append(ctext);
    }
    catch (Exception e) {
      ctext.clearSpans();
      tv.append(ctext);
    }
    tv.invalidate();
    showProgress(false);
  }
}
