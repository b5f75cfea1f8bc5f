/*
 * Displays an ordering question and lets the user build an ordered answer list, either by moving
 * choices into it or, for reorder-only questions, by rearranging a single list. showQuestionInit
 * builds the index and name lists from the question's stored answers. showQuestionDescription
 * inflates the layout and wires up the buttons, item clicks and drag-and-drop. Every edit goes
 * through the question object and is followed by refresh, which rebuilds those lists and notifies
 * the two adapters. Focus and the user's answers live in the question object, while the ids being
 * dragged live in fields that all the listeners share; explanationHeader renders the correct order
 * as a bordered bitmap.
 */
package com.selmevel.android.apluscommon.questions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.MeasureSpec;
import android.view.View.OnDragListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.apluscommon.objects.VListView;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion5;

import java.util.ArrayList;
import java.util.Iterator;

//shows an ordering question: choices are moved into an ordered answer list
//(by buttons or drag and drop), or a single list is only reordered.

public class ShowQuestion5 extends ShowQuestion
{
	/**
	 * Backgrounds swapped onto the whole choices list while an answer is dragged over it, and
	 * restored when the drag exits or drops.
	 */
	private static final int LIST_SELECTED_DRAWABLE = R.drawable.showquestions_listview_item_hover_shape;
	private static final int LIST_NORMAL_DRAWABLE = R.drawable.q4list;

	private ChoicesAdapter choicesAdapter;
	/**
	 * The answers adapter takes its row count from answersIndexes alone; each row reads its id and
	 * name from the question by position.
	 */
	private AnswersAdapter answersAdapter;

	private Button moveToBtn;
	private Button moveFromBtn;
	private ImageButton moveUpBtn;
	private ImageButton moveDownBtn;

	private VListView choicesList;
	private VListView answersList;
	private ArrayList<Integer> answersIndexes;  //positions backing the answers adapter
	private ArrayList<Integer> choicesIndexes;  //choice ids not yet used as answers, by position in the choices list
	/**
	 * Kept parallel to choicesIndexes, so entry i names the choice whose id is
	 * choicesIndexes.get(i). The choices adapter holds this exact list object, so refresh clears
	 * and refills it rather than replacing it.
	 */
	private ArrayList<String> choicesNames;
	/**
	 * -1 means no drag is in progress. startDrag is called without clip data, so a long click
	 * stores the dragged id here, and the drop or drag-end handlers reset it.
	 */
	private int answerIdBeingDragged = -1;
	private int choiceIdBeingDragged = -1;
	private ViewGroup viewLayout;
	/**
	 * True only on narrow screens for questions that move choices. It selects the portrait layout
	 * and is never set for reorder-only questions.
	 */
	private boolean portrait;


	ShowQuestion5(boolean showSolution, boolean learningMode, View layout, int position, int examNr, int setletNr,
			int questionNr)
	{
		super(showSolution, learningMode, layout, position, examNr, setletNr, questionNr);		
	}
	
	@Override
	protected void showQuestionInit()
	{
		VQuestion5 q = (VQuestion5)getQuestion();
		portrait = VDisplay.isWidthLessThan640dp(mContext) && !q.reorderOnly();
		
		//focus the first item by default
		if (q.reorderOnly() && q.userFocusedAnswer() == -1)
		{
			q.setUserFocusedAnswerId(0);
		}
		if (!q.reorderOnly() && q.userFocusedChoice() == -1)
		{
			q.setUserFocusedChoiceId(0);
		}
			
		// Answers are addressed by position here: with three user answers the list is [0, 1, 2].
		answersIndexes = new ArrayList<Integer>();
		for (int i = 0; i < q.nrOfUserAnswers(); i++)
		{
			answersIndexes.add(i);
		}
		choicesIndexes = new ArrayList<Integer>();
		choicesNames = new ArrayList<String>();
		// Collects each choice id not already among the user's answers. Example: four choices and
		// user answers [2, 0] give choicesIndexes [1, 3] with the names of choices 1 and 3.
		for (int i = 0; i < q.nrOfChoiceTitleNames(); i++)
		{
			if (!q.userAnswers().contains(i))
			{
				choicesIndexes.add(i);
				choicesNames.add(q.choiceTitleName(i));
			}
		}
	}
	
	/**
	 * Rebuilds the index and name lists in place after a change to the question's answers and
	 * tells the adapters to redraw. It must follow every add, move or remove, because the adapters
	 * read these lists and would otherwise show stale rows or a wrong count. The choice parts are
	 * skipped for reorder-only questions, where the choices adapter and transfer buttons are never
	 * created.
	 */
	private void refresh()
	{
		VQuestion5 q = (VQuestion5)getQuestion();
		//redo index arrays
		answersIndexes.clear();
		for (int i = 0; i < q.nrOfUserAnswers(); i++)
		{
			answersIndexes.add(i);
		}
		if (!q.reorderOnly())
		{
			choicesIndexes.clear();
			choicesNames.clear();
			for (int i = 0; i < q.nrOfChoiceTitleNames(); i++)
			{
				if (!q.userAnswers().contains(i))
				{
					choicesIndexes.add(i);
					choicesNames.add(q.choiceTitleName(i));
				}
			}
			// Both transfer buttons are disabled first; updateMoveBtns, run when the focused row
			// is redrawn, re-enables the ones that apply.
			moveFromBtn.setEnabled(false);
			moveToBtn.setEnabled(false);
			choicesAdapter.notifyDataSetChanged();
		}
		answersAdapter.notifyDataSetChanged();
		if (!q.reorderOnly())
		{
			// Called because the row counts of both lists may have just changed.
			answersList.setTotalHeightOfListView();
			choicesList.setTotalHeightOfListView();
		}
	}
	
	/**
	 * Derives the enabled state of the move buttons from the question's current focus. Up and down
	 * depend on where the focused answer id sits in the user's answers: for answers [3, 0, 5],
	 * focusing 0 gives cur 1 and enables both, focusing 3 gives cur 0 so up stays disabled, and
	 * focusing 5 gives cur 2 so down stays disabled. The transfer buttons exist only when choices
	 * are shown, hence the guard.
	 */
	private void updateMoveBtns()
	{
		VQuestion5 q = (VQuestion5)getQuestion();
		boolean moveToBtnState = false, moveFromBtnState = false, moveUpBtnState = false, moveDownBtnState = false;
		if (q.userFocusedAnswer() > -1)
		{
			moveFromBtnState = true;
			if (q.nrOfAnswers() > 1)
			{
				// indexOf yields -1 when the focused id is not in the list, which leaves up
				// disabled and down enabled.
				int cur = q.userAnswers().indexOf(q.userFocusedAnswer());
				//up and down buttons
				if (cur > 0)
				{
					moveUpBtnState = true;
				}
				else
				{
					moveUpBtnState = false;
				}
				if (cur < q.userAnswers().size() - 1)
				{
					moveDownBtnState = true;
				}
				else
				{
					moveDownBtnState = false;
				}
			}
		}
		if (q.userFocusedChoice() > -1)
			moveToBtnState = true;
		if (!q.reorderOnly())
		{
			moveToBtn.setEnabled(moveToBtnState);
			moveFromBtn.setEnabled(moveFromBtnState);
		}
		moveUpBtn.setEnabled(moveUpBtnState);
		moveDownBtn.setEnabled(moveDownBtnState);
	}
		
	
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	@Override
	protected void showQuestionDescription()
	{
		super.showQuestionDescription();
		VQuestion5 q = (VQuestion5)getQuestion();

		// Interactive controls are built only while answering; in solution mode nothing is added
		// here.
		if (!mShowSolution)
		{
			if (q.reorderOnly())
				viewLayout = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.showquestions_question5_reorder, null);
			else if (portrait)
				viewLayout = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.showquestions_question5_portrait, null);
			else
				viewLayout = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.showquestions_question5, null);
			
			TextView tv = (TextView)viewLayout.findViewById(R.id.q5_answers_title);
			// The answers header shows the choices title when it is the only list, and the
			// ordered-list title when both lists are shown.
			if (q.reorderOnly())
				tv.setText(q.answerChoicesTitle());
			else
			{
				tv.setText(q.orderedListTitle());
				TextView choicesTitleTv = (TextView)viewLayout.findViewById(R.id.q5_choices_title);
				choicesTitleTv.setText(q.answerChoicesTitle());
			}

			setInstructionsButtonVisible(true);
			setResetButtonVisible(true, R.string.reset, R.drawable.icon_revert);
			// Reset asks for confirmation, then clears all user answers and calls refresh so both
			// lists redraw.
			mResetBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(mContext, R.style.Dialog_Alert)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.q5_help_title)
					.setMessage(R.string.q5_are_you_sure)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							VQuestion5 q = (VQuestion5)getQuestion();
							q.removeAllUserAnswerIds();
							refresh();
							Toast.makeText(mContext, mContext.getText(R.string.q5_toast_all_answers_removed), Toast.LENGTH_SHORT).show();
						}
					  })
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.show();
				}
			});		
			if (!q.reorderOnly())
			{
				moveToBtn = (Button)viewLayout.findViewById(R.id.q5_moveto_btn);
					// Adds the focused choice to the answers. When an answer is also focused, its
					// id is passed as the second argument, so addUserAnswerId decides the
					// placement relative to that answer. With no focused choice, the click only
					// refreshes.
					moveToBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							VQuestion5 q = (VQuestion5)getQuestion();
							if (q.userFocusedChoice() > -1)
							{
								if (q.userFocusedAnswer() > -1)
								{
									q.addUserAnswerId(q.userFocusedChoice(), q.userFocusedAnswer());
								}
								else
								{
									q.addUserAnswerId(q.userFocusedChoice());
								}
							}
							refresh();
						}
					});
				moveFromBtn = (Button)viewLayout.findViewById(R.id.q5_movefrom_btn);
					// Removes the focused answer id from the user's answers; refresh then lists
					// that choice again among the choices.
					moveFromBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							VQuestion5 q = (VQuestion5)getQuestion();
							if (q.userFocusedAnswer() > -1)
							{
								q.removeUserAnswerId(q.userFocusedAnswer());
							}
							refresh();
						}
					});
			}
			moveUpBtn = (ImageButton)viewLayout.findViewById(R.id.q5_moveup_btn);
			// Starts disabled; updateMoveBtns enables it once a focused answer row is drawn.
			moveUpBtn.setEnabled(false);
				moveUpBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						VQuestion5 q = (VQuestion5)getQuestion();
						// Relies on the button being enabled only when cur is above 0, so cur - 1
						// names the answer just before the focused one, and that answer's id is
						// passed as the move target.
						int cur = q.userAnswers().indexOf(q.userFocusedAnswer());
							q.moveUserAnswerId(q.userFocusedAnswer(), q.userAnswer(cur - 1));
						refresh();
					}
				});
			moveDownBtn = (ImageButton)viewLayout.findViewById(R.id.q5_movedown_btn);
			moveDownBtn.setEnabled(false);
				moveDownBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						VQuestion5 q = (VQuestion5)getQuestion();
						// cur + 1 exists because the down button is enabled only when cur is below
						// the last index.
						int cur = q.userAnswers().indexOf(q.userFocusedAnswer());
							q.moveUserAnswerId(q.userFocusedAnswer(), q.userAnswer(cur + 1));
						refresh();
					}
				});
			// Handles drops onto the answers list itself. Returning true for ACTION_DRAG_STARTED
			// registers the list for the later events of that drag; when no dragged id is stored,
			// the drag is ignored.
			OnDragListener answersListDragListener = new OnDragListener()
			{
				@Override
				public boolean onDrag(View v, DragEvent event)
				{
					boolean handled = false;
					//accept drag if dragging a choice or an answer
					if (choiceIdBeingDragged != -1 || answerIdBeingDragged != -1)
					{
						int action = event.getAction();
				        switch (action)
				        {
					        case DragEvent.ACTION_DRAG_STARTED:
					        	handled = true;
					            break;
					        case DragEvent.ACTION_DROP:					        	
					        	VListView vlv = (VListView)v;
					        	// pointToPosition returns -1 when no row lies under the drop
					        	// point.
					        	int itemPosition = vlv.pointToPosition((int)event.getX(), (int)event.getY());
								VQuestion5 q = (VQuestion5)getQuestion();
								// A dropped choice is added relative to the answer under the drop
								// point, or without a reference answer when the drop misses every
								// row.
								if (choiceIdBeingDragged > -1)
								{
									if (itemPosition > -1)
									{
										int currentId = q.userAnswer(itemPosition);
										q.addUserAnswerId(choiceIdBeingDragged, currentId);
									}
									else
									{
										q.addUserAnswerId(choiceIdBeingDragged);
									}
						        	choiceIdBeingDragged = -1;
								}
								else
								{
									// A dragged answer is moved only when it is dropped on a row;
									// dropped on empty space, it stays where it was.
									if (itemPosition > -1)
									{
										int currentId = q.userAnswer(itemPosition);
										q.moveUserAnswerId(answerIdBeingDragged, currentId);
									}
						        	answerIdBeingDragged = -1;
								}
								refresh();								
								handled = true;
					            break;
					        // A drag released outside the lists has no drop, so it is forgotten here.
					        case DragEvent.ACTION_DRAG_ENDED:
					        	choiceIdBeingDragged = -1;
					        	answerIdBeingDragged = -1;
					            break;
				        }
					}
					return handled;
				}
        	};
			// The row's TAG_CURRENTID holds the answer id set in AnswersAdapter.getView, so focus
			// is stored by id rather than by position.
			AdapterView.OnItemClickListener answersListItemClickListener = new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id)
				{
					 ((VListView)l).showFocused(position);					
					int currentId = (Integer)v.getTag(R.id.TAG_CURRENTID);
					VQuestion5 q = (VQuestion5)getQuestion();
					q.setUserFocusedAnswerId(currentId);
					updateMoveBtns();
				}
			};
			// A long press focuses the row and starts a drag without clip data, keeping the
			// dragged id in answerIdBeingDragged for the drop listeners. Returning true keeps the
			// long press from also counting as a click.
			AdapterView.OnItemLongClickListener answersListLongClickListener = new AdapterView.OnItemLongClickListener()	        	
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id)
				{
					int currentId = (Integer)v.getTag(R.id.TAG_CURRENTID);
					 ((VListView)l).showFocused(position);
					VQuestion5 q = (VQuestion5)getQuestion();
					q.setUserFocusedAnswerId(currentId);
					DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
					v.startDrag(null, shadowBuilder, null, 0);
					answerIdBeingDragged = currentId;
					updateMoveBtns();
					//handled
					return true;
				}
			};
        	answersAdapter = new AnswersAdapter(mContext);
        	answersList = (VListView)viewLayout.findViewById(R.id.q5_answers_list);
        	answersList.setOnDragListener(answersListDragListener);
        	answersList.setOnItemClickListener(answersListItemClickListener);
        	answersList.setOnItemLongClickListener(answersListLongClickListener);
        	answersList.setHeightOnFirstDraw();
    		answersList.setAdapter(answersAdapter);
			if (!q.reorderOnly())
        	{
				AdapterView.OnItemClickListener choicesListClickListener = new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> l, View v, int position, long id)
					{
						 ((VListView)l).showFocused(position);
						int currentId = (Integer)v.getTag(R.id.TAG_CURRENTID);
						VQuestion5 q = (VQuestion5)getQuestion();
						q.setUserFocusedChoiceId(currentId);
						updateMoveBtns();
					}
				};
				AdapterView.OnItemLongClickListener choicesListLongClickListener = new AdapterView.OnItemLongClickListener()	        	
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id)
					{
						int currentId = (Integer)v.getTag(R.id.TAG_CURRENTID);
						 ((VListView)l).showFocused(position);
						VQuestion5 q = (VQuestion5)getQuestion();
						q.setUserFocusedChoiceId(currentId);
						DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
						v.startDrag(null, shadowBuilder, null, 0);
						choiceIdBeingDragged = currentId;
						updateMoveBtns();
						return true;
					}
				};
				// Accepts only answer drags. Dropping an answer on the choices list removes it
				// from the user's answers, and entering or leaving the list swaps its background
				// to mark it as a target.
				OnDragListener choicesListDragListener = new OnDragListener()
				{
					@Override
					public boolean onDrag(View v, DragEvent event)
					{
						boolean handled = false;
						//accept drag if dragging an answer. if dragging a choice it would be weird to remove this choice...
						if (answerIdBeingDragged != -1)
						{
							int action = event.getAction();
					        switch (action)
					        {
						        case DragEvent.ACTION_DRAG_STARTED:
						        	handled = true;
						            break;
						        case DragEvent.ACTION_DRAG_ENTERED:
						        	v.setBackgroundResource(LIST_SELECTED_DRAWABLE);
						        	handled = true;
						            break;
						        case DragEvent.ACTION_DRAG_EXITED:
						        	v.setBackgroundResource(LIST_NORMAL_DRAWABLE);
						        	handled = true;
						            break;
						        case DragEvent.ACTION_DROP:
						        	v.setBackgroundResource(LIST_NORMAL_DRAWABLE);
									VQuestion5 q = (VQuestion5)getQuestion();
									//remove answer
									q.removeUserAnswerId(answerIdBeingDragged);
									//refresh positions and stuff
									refresh();
						        	answerIdBeingDragged = -1;
									handled = true;
						            break;
					        }
						}
						return handled;
					}
				};
        		choicesAdapter = new ChoicesAdapter(mContext);
	        	choicesList = (VListView)viewLayout.findViewById(R.id.q5_choices_list);
	        	choicesList.setOnDragListener(choicesListDragListener);
	        	choicesList.setOnItemClickListener(choicesListClickListener);
	        	choicesList.setOnItemLongClickListener(choicesListLongClickListener);
	        	choicesList.setHeightOnFirstDraw();
	    		choicesList.setAdapter(choicesAdapter);
        	}
			// Places this block below the previously added view, then takes a fresh id and stores
			// it in mLastId so the next block stacks below this one.
			RelativeLayout.LayoutParams tilesParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tilesParam.addRule(RelativeLayout.BELOW, mLastId);
			viewLayout.setLayoutParams(tilesParam);
			mLastId = Utils.generateViewId();
			viewLayout.setId(mLastId);
			mRll.addView(viewLayout);
		}
	}

	/**
	 * Builds the explanation header: the verdict in green or red when not in learning mode, an
	 * Answer label, the bold list title, and the correct order drawn as an image. pos always marks
	 * the start of the next segment, so each span covers only the text just appended.
	 */
	@Override
	protected SpannableStringBuilder explanationHeader(boolean learningMode)
	{
		VQuestion5 q = (VQuestion5)getQuestion();
		SpannableStringBuilder ret = new SpannableStringBuilder();
		int pos = 0;
		
		if (!learningMode)
		{
	        ret.append(mContext.getText(R.string.showquestion_your_answer_is));
	        ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), 0, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        pos = ret.length();
			ForegroundColorSpan color;
			if (q.isAnswerCorrect())
			{
				ret.append(mContext.getText(R.string.showquestion_correct));
				color = new ForegroundColorSpan(Color.rgb(0, 128, 0));
			}
			else
			{
				ret.append(mContext.getText(R.string.showquestion_incorrect));
				color = new ForegroundColorSpan(Color.rgb(192, 0, 0));
			}
			ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ret.setSpan(color, pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        pos = ret.length();
	        ret.append(nl);
		}

        ret.append(mContext.getText(R.string.answer));
        ret.append(nl);
        ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pos = ret.length();
		if (q.reorderOnly())
			ret.append(q.answerChoicesTitle());
		else
			ret.append(q.orderedListTitle());
        ret.append(":" + nl);
        ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ret.setSpan(new StyleSpan(Typeface.BOLD), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Indents the title by 50 pixels, the same margin given to the image span below, so both
        // line up.
        ret.setSpan(new LeadingMarginSpan.Standard(50), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		Point displaySize = VDisplay.getPxSize(mContext);
		pos = ret.length();
		
		StringBuilder answerSb = new StringBuilder();
        // Each correct answer id becomes a dash line followed by two separators; the delete
        // afterwards trims one trailing character.
        Iterator<Integer> itt = q.answers().iterator();
        while(itt.hasNext())
        {
        	int answerId = itt.next();
            answerSb.append("- ");
            answerSb.append(q.choiceTitleName(answerId));
            answerSb.append(nl);
            answerSb.append(nl);
        }
        answerSb.delete(answerSb.length() - 1, answerSb.length());

        //render the correct order into a bordered bitmap shown as an image span
        EditText answerEt = new EditText(mContext);
        answerEt.setText(answerSb);
		// The EditText is measured at exactly three quarters of the display width with unbounded
		// height, then laid out so it can draw without being attached to a window; on a
		// 1080-pixel-wide display that is 810 pixels.
		answerEt.measure(MeasureSpec.makeMeasureSpec((int)(displaySize.x * .75), MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		answerEt.layout(0, 0, answerEt.getMeasuredWidth(), answerEt.getMeasuredHeight());
		// The bitmap is at least half the display wide and 10 pixels shorter than the measured
		// text.
		Bitmap answerBm = Bitmap.createBitmap((int)Math.max(answerEt.getMeasuredWidth(), displaySize.x / 2.0f), 
				answerEt.getMeasuredHeight() - 10, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(answerBm);
		Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        // The white fill is inset by one pixel and drawn first, the text goes on top, and the
        // black stroke along the outer edge comes last so nothing covers the border.
        c.drawRect(1, 1, answerBm.getWidth() - 2, answerBm.getHeight() - 2, paint);
		answerEt.draw(c);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        c.drawRect(0, 0, answerBm.getWidth() - 1, answerBm.getHeight() - 1, paint);

		// A single space carries the bitmap as an ImageSpan, so the picture sits inside the styled
		// text with the same 50-pixel indent.
		SpannableString imgSpan = new SpannableString(" ");
		imgSpan.setSpan(new ImageSpan(mContext, answerBm, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		imgSpan.setSpan(new LeadingMarginSpan.Standard(50), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ret.append(imgSpan);
		ret.append(nl);
		return ret;
	}	
			
	/**
	 * Lists the names of choices not yet among the answers. It is backed by choicesNames, so the
	 * row count follows that list as refresh rebuilds it.
	 */
	private class ChoicesAdapter extends ArrayAdapter<String>
	{
		private Context context;

		private ChoicesAdapter(Context context)
		{
			super(context, android.R.layout.simple_list_item_1, choicesNames);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			VQuestion5 q = (VQuestion5)getQuestion();
			LinearLayout rowView = (LinearLayout)convertView;
			// A new row is built only when no recycled view is given. The generated id of its
			// TextView is stored in the TAG_TVID tag so recycled rows can find it again.
			if (rowView == null)
			{
				rowView = new LinearLayout(context);
				rowView.setMinimumHeight(VDisplay.getTextPxSizeMedium(context) + VDisplay.getPixels(context, 26));
				rowView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		        TextView tv = new TextView(context);
		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        		ViewGroup.LayoutParams.WRAP_CONTENT, 
		        		ViewGroup.LayoutParams.WRAP_CONTENT);
		        params.setMargins(8, 0, 8, 0);
		        tv.setLayoutParams(params);
		        int tvId = Utils.generateViewId();
				rowView.setTag(R.id.TAG_TVID, Integer.valueOf(tvId));
		        tv.setId(tvId);
		        tv.setTextSize(VDisplay.textSizeMedium());
		        rowView.addView(tv);
			}
			// The row is tagged with the choice id rather than its position, since positions shift
			// whenever a choice moves into the answers; the click and long-click listeners read
			// this tag.
			int currentId = choicesIndexes.get(position);
			rowView.setTag(R.id.TAG_CURRENTID, Integer.valueOf(currentId));
			TextView tv = (TextView) rowView.findViewById((Integer)rowView.getTag(R.id.TAG_TVID));
			tv.setText(choicesNames.get(position));
			choicesList.showFocused(rowView, Boolean.valueOf(currentId == q.userFocusedChoice()));
			// Drawing the focused row re-evaluates the move buttons, which is how the buttons
			// refresh disabled get re-enabled.
			if (currentId == q.userFocusedChoice())
			{
				updateMoveBtns();
			}
			return rowView;
		}
	}

	/**
	 * Lists the user's answers in order. The backing answersIndexes only fixes the row count, and
	 * each row reads its id and name from the question by position.
	 */
	private class AnswersAdapter extends ArrayAdapter<Integer>
	{
		private Context context;
		
		//highlights the answer row a drag is hovering over
		OnDragListener answerDragListener = new OnDragListener()
		{
			@Override
			public boolean onDrag(View v, DragEvent event)
			{
				boolean handled = false;
				//accept drag if dragging a choice or an answer
				if (choiceIdBeingDragged != -1 || answerIdBeingDragged != -1)
				{
					int action = event.getAction();
			        switch (action)
			        {
				        case DragEvent.ACTION_DRAG_STARTED:
				        	handled = true;
				            break;
				        case DragEvent.ACTION_DRAG_ENTERED:
				        	v.setBackgroundResource(VListView.LISTITEM_SELECTED);
				        	handled = true;
				            break;
				        case DragEvent.ACTION_DRAG_EXITED:
				        	v.setBackgroundResource(VListView.LISTITEM_NOTSELECTED);
				        	handled = true;
				            break;
			        }
				}
				return handled;
			}
    	};

		private AnswersAdapter(Context context)
		{
			super(context, 0, answersIndexes);
			this.context = context;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			VQuestion5 q = (VQuestion5)getQuestion();
			LinearLayout rowView = (LinearLayout)convertView;
			if (rowView == null)
			{
				rowView = new LinearLayout(context);
				rowView.setMinimumHeight(VDisplay.getTextPxSizeMedium(context) + VDisplay.getPixels(context, 26));
				rowView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				rowView.setOnDragListener(answerDragListener);
		        TextView tv = new TextView(context);
		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        		ViewGroup.LayoutParams.WRAP_CONTENT, 
		        		ViewGroup.LayoutParams.WRAP_CONTENT);
		        params.setMargins(8, 0, 8, 0);
		        tv.setLayoutParams(params);
		        int tvId = Utils.generateViewId();
				rowView.setTag(R.id.TAG_TVID, Integer.valueOf(tvId));
		        tv.setId(tvId);
		        tv.setTextSize(VDisplay.textSizeMedium());
		        rowView.addView(tv);
			}
			// The row is tagged with its answer id for the click and long-click listeners, and
			// with its position.
			int currentId = q.userAnswer(position);
			rowView.setTag(R.id.TAG_CURRENTID, Integer.valueOf(currentId));
			rowView.setTag(R.id.TAG_POSITION, Integer.valueOf(position));
			TextView tv = (TextView) rowView.findViewById((Integer)rowView.getTag(R.id.TAG_TVID));
			tv.setText(q.userAnswerName(position));
			answersList.showFocused(rowView, Boolean.valueOf(currentId == q.userFocusedAnswer()));
			if (currentId == q.userFocusedAnswer())
			{
				updateMoveBtns();
			}
			return rowView;
		}
	}	
}
