/*
 * Runs a tree-building question: a tree of nodes and a list of answer choices, where the user
 * places choices under nodes with the move buttons or by drag and drop, and the explanation later
 * shows the built tree as one image. SNodes and SChoices are views over the VQuestion4 model that
 * are rebuilt on each refresh. They work out which node and choice indexes are visible, in what
 * order, with what names and, for nodes, which connector icons lead to each row. The adapters and
 * drag listeners only read these lists. Every change goes to the model (user nodes, parent, focus,
 * collapse) and is followed by refresh(). showQuestionInit must run before
 * showQuestionDescription, because the adapters are built on snodes and schoices.
 */
package com.selmevel.android.apluscommon.questions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.apluscommon.objects.VListView;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VConst;
import com.selmevel.android.vcelibrary.VQuestion4;

import java.util.ArrayList;

public class ShowQuestion4 extends ShowQuestion {

	/**
	 * Background of the choices list while a dragged tree node hovers over it, and the background
	 * it goes back to on exit or drop.
	 */
	private static final int LIST_SELECTED_DRAWABLE = R.drawable.showquestions_listview_item_hover_shape;
	private static final int LIST_NORMAL_DRAWABLE = R.drawable.q4list;
	/**
	 * True when the display is narrower than 640dp; this picks the portrait layout.
	 */
	private boolean portrait;
	private VListView treeList;
	private TreeAdapter treeadapter;
	private VListView choicesList;
	private ChoicesAdapter choicesadapter;
	private Button moveToBtn;
	private Button moveFromBtn;
	/**
	 * Rebuilt from the question on every refresh(); row position p maps to node id
	 * snodes.visibleIndexes.get(p), and the same holds for schoices.
	 */
	private SNodes snodes;
	private SChoices schoices;
	private ViewGroup viewLayout;
	/**
	 * Index of the choice or node a long press started dragging, or -1 for none. While both are
	 * -1, the drag listeners refuse events. A drop or the end of a drag resets them.
	 */
	private int choiceIdBeingDragged = -1;
	private int nodeIdBeingDragged = -1;
	private Resources resources;

	/**
	 * Connector icons. The size of blankb sets the cell size of the answer image.
	 */
	private Bitmap blankb;
	private Bitmap lShapeb;
	private Bitmap iShapeb;
	private Bitmap tShapeb;
	private Bitmap tShapeb1;

	/**
	 * Shape icons. The variants ending in "lb" are used for leaf rows, and in the tree list also
	 * for collapsed rows.
	 */
	private Bitmap redtriangleb;
	private Bitmap greentriangleb;
	private Bitmap redcircleb;
	private Bitmap greencircleb;
	private Bitmap bluesquareb;
	private Bitmap orangesquareb;
	private Bitmap redtrianglelb;
	private Bitmap greentrianglelb;
	private Bitmap redcirclelb;
	private Bitmap greencirclelb;
	private Bitmap bluesquarelb;
	private Bitmap orangesquarelb;
	private Bitmap folderb;
	private Bitmap openfolderb;

	/**
	 * Connector icons that double as expand/collapse buttons on non-leaf rows. The "1" variants
	 * are used only for the first connector of the first row.
	 */
	private Bitmap collapsedt1b;
	private Bitmap expandedt1b;
	private Bitmap collapsedl1b;
	private Bitmap expandedl1b;
	private Bitmap collapsedtb;
	private Bitmap expandedtb;
	private Bitmap collapsedlb;
	private Bitmap expandedlb;

	/**
	 * Passes every argument to ShowQuestion unchanged.
	 */
	ShowQuestion4(final boolean showSolution, final boolean learningMode,
			final View layout, final int position, final int examNr,
			final int setletNr, final int questionNr) {
		super(showSolution, learningMode, layout, position, examNr,
				setletNr, questionNr);
	}

	@Override
	protected void showQuestionInit() {
		// Creates both views, resets the focus to node 0 and choice 0, then loads every icon once.
		// The cast means each of these resources must be a BitmapDrawable.
		final VQuestion4 q = (VQuestion4) getQuestion();

		snodes = new SNodes();
		schoices = new SChoices();
		q.setNodeFocused(0);
		q.setChoiceFocused(0);

		resources = mContext.getResources();
		blankb = ((BitmapDrawable) resources.getDrawable(R.drawable.q4blank))
				.getBitmap();
		lShapeb = ((BitmapDrawable) resources.getDrawable(R.drawable.q4lshape))
				.getBitmap();
		iShapeb = ((BitmapDrawable) resources.getDrawable(R.drawable.q4ishape))
				.getBitmap();
		tShapeb = ((BitmapDrawable) resources.getDrawable(R.drawable.q4tshape))
				.getBitmap();
		tShapeb1 = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4tshape1)).getBitmap();
		redtriangleb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4redtriangle)).getBitmap();
		greentriangleb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4greentriangle)).getBitmap();
		redcircleb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4redcircle)).getBitmap();
		greencircleb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4greencircle)).getBitmap();
		bluesquareb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4bluesquare)).getBitmap();
		orangesquareb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4orangesquare)).getBitmap();
		redtrianglelb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4redtrianglel)).getBitmap();
		greentrianglelb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4greentrianglel)).getBitmap();
		redcirclelb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4redcirclel)).getBitmap();
		greencirclelb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4greencirclel)).getBitmap();
		bluesquarelb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4bluesquarel)).getBitmap();
		orangesquarelb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4orangesquarel)).getBitmap();
		folderb = ((BitmapDrawable) resources.getDrawable(R.drawable.q4folder))
				.getBitmap();
		openfolderb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4openfolder)).getBitmap();

		collapsedt1b = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4collapsedt1)).getBitmap();
		expandedt1b = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4expandedt1)).getBitmap();
		collapsedl1b = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4collapsedl1)).getBitmap();
		expandedl1b = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4expandedl1)).getBitmap();
		collapsedtb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4collapsedt)).getBitmap();
		expandedtb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4expandedt)).getBitmap();
		collapsedlb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4collapsedl)).getBitmap();
		expandedlb = ((BitmapDrawable) resources
				.getDrawable(R.drawable.q4expandedl)).getBitmap();

	}

	/**
	 * Rebuilds both views from the model and redraws both lists. The move buttons are disabled
	 * here; getView turns them back on through updateMoveBtns when it draws a focused row. List
	 * heights are recomputed because the number of visible rows may have changed.
	 */
	private void refresh() {
		snodes.refresh();
		schoices.refresh();
		moveFromBtn.setEnabled(false);
		moveToBtn.setEnabled(false);
		treeadapter.notifyDataSetChanged();
		choicesadapter.notifyDataSetChanged();
		treeList.setTotalHeightOfListView();
		choicesList.setTotalHeightOfListView();
	}

	/**
	 * Enables the buttons from the first focused visible node and the first focused visible
	 * choice. Removing needs a focused user node. Adding needs both a focused node and a focused
	 * choice, with the node either accepting choices or being a user node, since addNode climbs
	 * from a user node to the nearest ancestor that is not one. Example: focus on a user node
	 * under a folder that accepts choices gives both buttons enabled.
	 */
	private void updateMoveBtns() {
		SNode snode = null;
		SChoice schoice = null;

		boolean moveToBtnState = false;
		boolean moveFromBtnState = false;
		for (Integer nodeIndex : snodes.visibleIndexes) {
			final SNode tmpsnode = snodes.get(nodeIndex);
			if (tmpsnode.isFocused()) {
				snode = tmpsnode;
				break;
			}
		}

		for (Integer choiceIndex : schoices.visibleIndexes) {
			final SChoice tmpschoice = schoices.get(choiceIndex);
			if (tmpschoice.isFocused()) {
				schoice = tmpschoice;
				break;
			}
		}

		if (snode != null && snode.isUserNode()) {
			moveFromBtnState = true;
		}

		if (schoice != null && snode != null) {
			if (snode.acceptChoices() || snode.isUserNode()) {
				moveToBtnState = true;
			}
		}
		moveToBtn.setEnabled(moveToBtnState);
		moveFromBtn.setEnabled(moveFromBtnState);
	}

	@Override
	protected void showQuestionDescription() {
		super.showQuestionDescription();
		// In solution mode there is no interactive tree; only the description from the superclass
		// is shown.
		if (!mShowSolution) {

			final VQuestion4 q = (VQuestion4) getQuestion();

			portrait = VDisplay.isWidthLessThan640dp(mContext);

			// Creating the UI
			if (portrait) {
				viewLayout = (ViewGroup) LayoutInflater.from(mContext)
						.inflate(R.layout.showquestions_question4_portrait,
								null);
			} else {
				viewLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(
						R.layout.showquestions_question4, null);
			}

			TextView tv = (TextView) viewLayout
					.findViewById(R.id.q4_tree_title);
			tv.setText(q.treeStructureTitle());

			tv = (TextView) viewLayout.findViewById(R.id.q4_choices_title);
			tv.setText(q.answerChoicesTitle());

			final Button collapseBtn = (Button) viewLayout
					.findViewById(R.id.q4_collapse_btn);
			// While userCollapseBtn() is true the button offers to expand, otherwise it offers to
			// collapse.
			if (q.userCollapseBtn()) {
				collapseBtn.setText(R.string.q4_expand_btn);
			} else {
				collapseBtn.setText(R.string.q4_collapse_btn);
			}

			collapseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is read before it is toggled. Example: flag false, label
					// "collapse": the label becomes "expand", setAllNodesExpanded(false) collapses
					// every parent, and the flag turns true.
					final VQuestion4 q = (VQuestion4) getQuestion();
					if (q.userCollapseBtn()) {
						((Button) v).setText(R.string.q4_collapse_btn);
					} else {
						((Button) v).setText(R.string.q4_expand_btn);
					}
					snodes.setAllNodesExpanded(q.userCollapseBtn());
					q.toggleUserCollapseBtn();
					refresh();
				}
			});

			setInstructionsButtonVisible(true);
			setResetButtonVisible(true, R.string.reset,
					R.drawable.icon_revert);

			mResetBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Asks for confirmation before discarding the user's work; the dialog cannot
					// be dismissed without choosing.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext, R.style.Dialog_Alert);
					AlertDialog alert = builder
							.setIcon(R.drawable.ic_dialog_alert)
							.setTitle(R.string.q4_help_title)
							.setMessage(R.string.q4_are_you_sure)
							.setCancelable(false)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											// Clears every placed choice, resets focus to the
											// first node and choice, and reopens the whole tree.
											final VQuestion4 q = (VQuestion4) getQuestion();
											q.removeAllUserNodes();
											q.setNodeFocused(0);
											q.setChoiceFocused(0);
											snodes.setAllNodesExpanded(true);
											// All nodes are expanded, so the button offers to collapse.
											if (q.userCollapseBtn()) {
												q.toggleUserCollapseBtn();
											}

											Button collapseBtn = (Button) viewLayout
													.findViewById(R.id.q4_collapse_btn);

											collapseBtn
													.setText(R.string.q4_collapse_btn);
											collapseBtn.setTag(false);
											refresh();
											Toast.makeText(mContext,
													mContext.getText(
															R.string.q4_toast_all_changes_removed),
													Toast.LENGTH_SHORT).show();
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).create();
					alert.show();
				}
			});

			moveToBtn = (Button) viewLayout.findViewById(R.id.q4_moveto_btn);
			moveToBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Finds the focused node among the visible rows only, so a focused node hidden
					// inside a collapsed parent is ignored.
					int nodeId = -1;
					for (Integer index : snodes.visibleIndexes) {
						SNode snode = snodes.get(index);
						if (snode.isFocused()) {
							nodeId = index;
							break;
						}
					}

					int schoiceId = -1;
					for (Integer index : schoices.visibleIndexes) {
						SChoice schoice = schoices.get(index);
						if (schoice.isFocused()) {
							schoiceId = index;
							break;
						}
					}

					if (nodeId > -1 && schoiceId > -1) {
						// addNode returns false after showing a toast when the target refuses the
						// choice; the views then stay as they are.
						if (snodes.addNode(schoiceId, nodeId)) {
							refresh();
						}
					}
				}
			});

			moveFromBtn = (Button) viewLayout
					.findViewById(R.id.q4_movefrom_btn);
			moveFromBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is only enabled for a focused user node (see updateMoveBtns), so
					// removeNode is given a node that has a parent.
					int nodeId = -1;
					for (Integer index : snodes.visibleIndexes) {
						SNode snode = snodes.get(index);
						if (snode.isFocused()) {
							nodeId = index;
							break;
						}
					}
					if (nodeId > -1) {
						snodes.removeNode(nodeId);
						refresh();
					}
				}
			});

			// Setting the treeList adapter
			treeadapter = new TreeAdapter(mContext);
			treeList = (VListView) viewLayout.findViewById(R.id.q4_tree_list);
			treeList.setAlternateOn();
			treeList.setAdapter(treeadapter);
			treeList.setOnDragListener(new View.OnDragListener() {
				@Override
				public boolean onDrag(View v, DragEvent event) {
					VListView vlv;
					int position;
					int nodeId;
					boolean b = false;
					// Refusing when nothing is being dragged means the list ignores drags that did
					// not start from a long press in this question.
					if (choiceIdBeingDragged == -1
							&& nodeIdBeingDragged == -1) {
						b = false;
					} else {
						vlv = (VListView) v;
						switch (event.getAction()) {
						case DragEvent.ACTION_DRAG_STARTED:
							b = true;
							break;
						case DragEvent.ACTION_DROP:
							position = vlv
									.pointToPosition((int) event.getX(),
											(int) event.getY());
							// A drop below the last row or on a divider hits no node.
							if (position == AdapterView.INVALID_POSITION) {
								break;
							}
							// The row position under the finger maps to a node id through the
							// visible order. A choice drag adds a user node there; a node drag
							// moves the user node under that node's nearest non-user ancestor.
							nodeId = snodes.visibleIndexes.get(position);
							if (choiceIdBeingDragged != -1) {
								if (snodes.addNode(choiceIdBeingDragged, nodeId)) {
									refresh();
								}
								choiceIdBeingDragged = -1;
								b = true;
							} else {
								if (snodes
										.moveNode(nodeIdBeingDragged, nodeId)) {
									refresh();
								}
								nodeIdBeingDragged = -1;
								b = true;
							}
							break;
						// A drag released outside both lists has no drop, so it is forgotten here.
						case DragEvent.ACTION_DRAG_ENDED:
							choiceIdBeingDragged = -1;
							nodeIdBeingDragged = -1;
							break;
						default:
							b = false;
							break;
						}
					}
					return b;
				}
			});
			treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					((VListView) parent).showFocused(position);
					final int currentNodeId = snodes.visibleIndexes
							.get(position);
					final SNode snode = snodes.get(currentNodeId);
					snode.setFocused();
					updateMoveBtns();
				}
			});

			treeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					final int currentNodeId = snodes.visibleIndexes
							.get(position);
					final SNode snode = snodes.get(currentNodeId);
					// Only nodes the user placed can be dragged. Other nodes just take focus, and
					// returning true keeps the short-click handler from also firing.
					if (snode.isUserNode()) {
						View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
								view);
						view.startDrag(null, shadowBuilder, null, 0);
						nodeIdBeingDragged = currentNodeId;
					}
					((VListView) parent).showFocused(position);
					snode.setFocused();
					updateMoveBtns();
					return true;
				}
			});

			// The list height is set once rows can be measured; refresh() recomputes it
			// afterwards.
			treeList.setHeightOnFirstDraw();

			// Setting the choicesList adapter
			choicesadapter = new ChoicesAdapter(mContext);
			choicesList = (VListView) viewLayout
					.findViewById(R.id.q4_choices_list);
			choicesList.setAdapter(choicesadapter);
			choicesList.setOnDragListener(new View.OnDragListener() {
				@Override
				public boolean onDrag(View v, DragEvent event) {
					// Only node drags are handled here. Dropping a placed node on the choices list
					// removes it from the tree, which makes its choice visible again when choices
					// are single-use.
					boolean b = true;
					if (nodeIdBeingDragged == -1) {
						b = false;
					} else {
						switch (event.getAction()) {
						case DragEvent.ACTION_DRAG_ENTERED:
							v.setBackgroundResource(LIST_SELECTED_DRAWABLE);
							break;
						case DragEvent.ACTION_DRAG_EXITED:
							v.setBackgroundResource(LIST_NORMAL_DRAWABLE);
							break;
						case DragEvent.ACTION_DROP:
							v.setBackgroundResource(LIST_NORMAL_DRAWABLE);
							snodes.removeNode(nodeIdBeingDragged);
							refresh();
							nodeIdBeingDragged = -1;
							break;
						}
					}
					return b;
				}
			});

			choicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					final int currentChoiceId = schoices.visibleIndexes
							.get(position);
					final SChoice schoice = schoices.get(currentChoiceId);
					((VListView) parent).showFocused(position);
					schoice.setFocused();
					updateMoveBtns();
					// Marks the row itself as selected as well as storing the focus in the model.
					view.setSelected(true);
				}
			});

			choicesList
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(
								final AdapterView<?> parent, final View view,
								final int position, final long id) {
							// Any visible choice can be dragged. Focus moves to it first, so the
							// move buttons already reflect it during the drag.
							final int currentChoiceId = schoices.visibleIndexes
									.get(position);
							final SChoice schoice = schoices
									.get(currentChoiceId);
							((VListView) parent).showFocused(position);
							schoice.setFocused();
							updateMoveBtns();
							View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
									view);
							view.startDrag(null, shadowBuilder, null, 0);
							choiceIdBeingDragged = currentChoiceId;
							return true;
						}
					});

			choicesList.setHeightOnFirstDraw();

			// Adding the UI
			final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.BELOW, mLastId);
			viewLayout.setLayoutParams(param);
			mLastId = Utils.generateViewId();
			viewLayout.setId(mLastId);
			mRll.addView(viewLayout);
		}
	}

	@Override
	protected SpannableStringBuilder explanationHeader(
			final boolean learningMode) {
		// The tree image is drawn from snodes as it stands, before q.restoreNodesState() is
		// called.
		final VQuestion4 q = (VQuestion4) getQuestion();
		Bitmap answer = createMapBackground();
		q.restoreNodesState();
		final SpannableStringBuilder ret = new SpannableStringBuilder();
		int pos = 0;
		// In learning mode the correct/incorrect verdict is left out and the header starts
		// directly with the answer label.
		if (!learningMode) {
			ret.append(mContext.getText(R.string.showquestion_your_answer_is));
			ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true),
					0, ret.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			pos = ret.length();

			ForegroundColorSpan colorSpan;
			if (q.isAnswerCorrect()) {
				ret.append(mContext.getText(R.string.showquestion_correct));
				colorSpan = new ForegroundColorSpan(Color.rgb(0, 0x80, 0));

			} else {
				ret.append(mContext.getText(R.string.showquestion_incorrect));
				colorSpan = new ForegroundColorSpan(Color.rgb(0xC0, 0, 0));

			}
			ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true),
					pos, ret.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ret.setSpan(colorSpan, pos, ret.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// pos moves to the end of the verdict, so the next size span covers the newline and
			// the answer label.
			pos = ret.length();
			ret.append(nl);
		}

		ret.append(mContext.getText(R.string.answer));
		ret.append(nl);
		ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos,
				ret.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Wide images are shrunk to 80% of the screen width, keeping the aspect ratio. Example:
		// screen 1000px, image 1250x400 gives scale 0.64 and 800x256. Narrower images keep scale
		// 1.
		final int displayWidth = VDisplay.getPxSize(mContext).x;
		float scale = 1;
		if (answer.getWidth() > displayWidth * 0.8f) {
			scale = (displayWidth * 0.8f) / answer.getWidth();
		}

		answer = Bitmap.createScaledBitmap(answer,
				(int) (answer.getWidth() * scale),
				(int) (answer.getHeight() * scale), true);

		// The bitmap replaces a single space through an ImageSpan, and the AlignmentSpan centres
		// that line.
		final SpannableString imgSpan = new SpannableString(" ");
		imgSpan.setSpan(new ImageSpan(mContext, answer, ImageSpan.ALIGN_BOTTOM),
				0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		imgSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
				0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ret.append(imgSpan);
		ret.append(nl);

		return ret;
	}

	/**
	 * Draws each visible row as its connector icons, then its shape icon, then its name, on a
	 * bordered white bitmap.
	 */
	private Bitmap createMapBackground() {
		final Paint paint = new Paint();
		final int offsetX = 20;
		final int offsetY = 20;
		final int iconHeight = blankb.getHeight();
		final int iconWidth = blankb.getWidth();
		// Names are measured at the size they are drawn with.
		paint.setTextSize((int) (iconHeight * 0.45));
		int backgroundWidth = 0;
		// Height is one icon per visible row plus 20px above and below. Width is the widest row:
		// (connections + 2) icons plus 40px margin plus the name width. Example: 32px icons, 2
		// connections and a 100px name give 4*32 + 40 + 100 = 268px.
		final int backgroundHeight = (iconHeight * snodes.visibleIndexes.size() + 2 * offsetX);
		for (int i = 0; i < snodes.visibleIndexes.size(); i++) {
			final int currentNodeId = snodes.visibleIndexes.get(i);
			final SNode snode = snodes.get(currentNodeId);
			backgroundWidth = Math.max(
					backgroundWidth,
					((snode.connections.size() + 2) * iconWidth + 2 * offsetX + (int) paint
							.measureText(snode.name())));
		}

		Bitmap background = Bitmap.createBitmap(backgroundWidth,
				backgroundHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(background);

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.BLACK);
		// A black rectangle filled over the whole bitmap, then a white one inset by one pixel,
		// leaves a one-pixel black frame.
		c.drawRect(0, 0, background.getWidth() - 1, background.getHeight() - 1,
				paint);
		paint.setColor(Color.WHITE);
		c.drawRect(1, 1, background.getWidth() - 2,
				background.getHeight() - 2, paint);

		paint.setColor(Color.DKGRAY);
		int currY = offsetY;
		int currX;
		for (int i = 0; i < snodes.visibleIndexes.size(); i++) {
			final int currentNodeId = snodes.visibleIndexes.get(i);
			final SNode snode = snodes.get(currentNodeId);
			currX = offsetX;
			for (int j = 0; j < snode.connections.size(); j++) {
				switch (snode.connections.get(j)) {
				case 1:
					if (snode.isLeaf()) {
						// The top row has nothing above it, so its first connector uses the blank
						// or "1" variant.
						if (j == 0 && i == 0) {
							c.drawBitmap(blankb, currX, currY, paint);
						} else {
							c.drawBitmap(lShapeb, currX, currY, paint);
						}
					} else {
						if (j == 0 && i == 0) {
							c.drawBitmap(expandedl1b, currX, currY, paint);
						} else {
							c.drawBitmap(expandedlb, currX, currY, paint);
						}
					}
					break;
				case 2:
					c.drawBitmap(iShapeb, currX, currY, paint);
					break;
				case 3:
					if (snode.isLeaf()) {
						if (j == 0 && i == 0) {
							c.drawBitmap(tShapeb1, currX, currY, paint);
						} else {
							c.drawBitmap(tShapeb, currX, currY, paint);
						}
					} else {
						if (j == 0 && i == 0) {
							c.drawBitmap(expandedt1b, currX, currY, paint);
						} else {
							c.drawBitmap(expandedtb, currX, currY, paint);
						}
					}
					break;
				case 0:
					c.drawBitmap(blankb, currX, currY, paint);
				}
				currX += iconWidth;

			}
			// A leaf gets the "lb" variant of its shape. A shape not listed draws nothing, but the
			// name still starts one icon further right.
			switch (snode.shape()) {
			case VConst.NODE_RED_TRIANGLE:
				if (snode.isLeaf()) {
					c.drawBitmap(redtrianglelb, currX, currY, paint);
				} else {
					c.drawBitmap(redtriangleb, currX, currY, paint);
				}
				break;
			case VConst.NODE_GREEN_TRIANGLE:
				if (snode.isLeaf()) {
					c.drawBitmap(greentrianglelb, currX, currY, paint);
				} else {
					c.drawBitmap(greentriangleb, currX, currY, paint);
				}
				break;
			case VConst.NODE_BLUE_SQUARE:
				if (snode.isLeaf()) {
					c.drawBitmap(bluesquarelb, currX, currY, paint);
				} else {
					c.drawBitmap(bluesquareb, currX, currY, paint);
				}
				break;
			case VConst.NODE_ORANGE_SQUARE:
				if (snode.isLeaf()) {
					c.drawBitmap(orangesquarelb, currX, currY, paint);
				} else {
					c.drawBitmap(orangesquareb, currX, currY, paint);
				}
				break;
			case VConst.NODE_GREEN_CIRCLE:
				if (snode.isLeaf()) {
					c.drawBitmap(greencirclelb, currX, currY, paint);
				} else {
					c.drawBitmap(greencircleb, currX, currY, paint);
				}
				break;
			case VConst.NODE_RED_CIRCLE:
				if (snode.isLeaf()) {
					c.drawBitmap(redcirclelb, currX, currY, paint);
				} else {
					c.drawBitmap(redcircleb, currX, currY, paint);
				}
				break;
			case VConst.NODE_FOLDER:
				if (snode.isLeaf()) {
					c.drawBitmap(folderb, currX, currY, paint);
				} else {
					c.drawBitmap(openfolderb, currX, currY, paint);
				}
			}
			currX += iconWidth;
			// paint.ascent() is negative, so the baseline sits half an icon plus half the ascent
			// below the row top. Example: 32px icon and ascent -13 put the baseline 22px down,
			// which roughly centres the text.
			c.drawText(snode.name(), currX, currY + (iconHeight - paint.ascent())
					/ 2, paint);
			currY += iconHeight;
		}
		return background;
	}

	/**
	 * Backed by schoices.visibleNames itself, which SChoices.refresh() clears and refills, so
	 * notifyDataSetChanged sees the new choices.
	 */
	private class ChoicesAdapter extends ArrayAdapter<String> {

		private Context context;

		private ChoicesAdapter(final Context context) {
			super(context, 0, schoices.visibleNames);
			this.context = context;
		}

		@Override
		public View getView(final int position, View rowview,
				final ViewGroup parent) {

			// A row is built only when none is recycled. Its TextView gets a generated id stored
			// under TAG_TVID, so a reused row can find the view again.
			LinearLayout ll = (LinearLayout) rowview;
			final int padding = 8;

			if (ll == null) {
				ll = new LinearLayout(context);
				ll.setMinimumHeight(VDisplay.getTextPxSizeMedium(context)
						+ VDisplay.getPixels(context, 26));
				ll.setGravity(Gravity.CENTER_VERTICAL);
				ll.setPadding(padding, padding, padding, padding);
				final TextView tv = new TextView(context);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(padding, 0, padding, 0);
				tv.setLayoutParams(params);

				final int viewId = Utils.generateViewId();
				ll.setTag(R.id.TAG_TVID, viewId);
				tv.setId(viewId);

				tv.setSingleLine();
				tv.setMarqueeRepeatLimit(1);
				tv.setTextSize(VDisplay.textSizeMedium());
				ll.addView(tv);
			}
			// Focus is read from the model on every draw. Drawing the focused row re-enables the
			// move buttons that refresh() disabled.
			final int currentChoiceId = schoices.visibleIndexes.get(position);
			final SChoice currentChoice = schoices.get(currentChoiceId);
			final TextView tv = (TextView) ll.findViewById((Integer) ll
					.getTag(R.id.TAG_TVID));
			tv.setText(schoices.visibleNames.get(position));

			choicesList.showFocused(ll, Boolean.valueOf(currentChoice
					.isFocused()));
			if (currentChoice.isFocused()) {
				updateMoveBtns();
			}
			return ll;
		}
	}

	/**
	 * Draws one tree row per visible node. It is backed by snodes.visibleNames, which
	 * SNodes.refresh() refills in place.
	 */
	private class TreeAdapter extends ArrayAdapter<String> {

		private Context context;

		private TreeAdapter(final Context context) {
			super(context, 0, snodes.visibleNames);
			this.context = context;
		}

		@Override
		public View getView(int position, View rowview, ViewGroup parent) {

			LinearLayout ll = (LinearLayout) rowview;

			if (ll == null) {
				ll = new LinearLayout(context);
				ll.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				ll.setOnDragListener(treenodeDragListener);
			}
			// A recycled row may come from another position, so its position is set on every call.
			ll.setTag(Integer.valueOf(position));

			// Row contents are rebuilt on every call because the number of connector icons differs
			// between rows.
			ll.removeAllViews();
			final int currentNodeId = snodes.visibleIndexes.get(position);
			final SNode currentNode = snodes.get(currentNodeId);

			// The focused row is highlighted, and updateMoveBtns runs again here because refresh()
			// has just disabled the buttons.
			if (currentNode.isFocused()) {
				ll.setBackgroundResource(VListView.LISTITEM_SELECTED2);
				updateMoveBtns();
			} else {
				ll.setBackgroundResource(VListView.LISTITEM_NOTSELECTED);
			}

			int currentConnection;
			final ImageView[] connectionsiv = new ImageView[currentNode.connections
					.size()];
			for (int j = 0; j < currentNode.connections.size(); j++) {
				connectionsiv[j] = new ImageView(context);
				currentConnection = currentNode.connections.get(j);
				// Only a node's own, last connector can be 1 or 3, because addConnectionsRecursive
				// turns inherited ones into 0 or 2. So only that icon becomes a clickable
				// expander, tagged with the row position.
				switch (currentConnection) {
				case 1:
					if (currentNode.isLeaf()) {
						if (j == 0 && position == 0) {
							connectionsiv[j].setImageBitmap(blankb);
						} else {
							connectionsiv[j].setImageBitmap(lShapeb);
						}
					} else {
						connectionsiv[j].setTag(Integer.valueOf(position));
						connectionsiv[j].setOnClickListener(collapsedBtnListener);
						if (j == 0 && position == 0) {
							if (currentNode.isCollapsed()) {
								connectionsiv[j].setImageBitmap(collapsedl1b);
							} else {
								connectionsiv[j].setImageBitmap(expandedl1b);
							}
						} else {
							if (currentNode.isCollapsed()) {
								connectionsiv[j].setImageBitmap(collapsedlb);
							} else {
								connectionsiv[j].setImageBitmap(expandedlb);
							}
						}
					}
					break;
				case 2:
					connectionsiv[j].setImageBitmap(iShapeb);
					break;
				case 3:
					if (currentNode.isLeaf()) {
						if (j == 0 && position == 0) {
							connectionsiv[j].setImageBitmap(tShapeb1);
						} else {
							connectionsiv[j].setImageBitmap(tShapeb);
						}
					} else {
						connectionsiv[j].setTag(Integer.valueOf(position));
						connectionsiv[j].setOnClickListener(collapsedBtnListener);
						if (j == 0 && position == 0) {
							if (currentNode.isCollapsed()) {
								connectionsiv[j].setImageBitmap(collapsedt1b);
							} else {
								connectionsiv[j].setImageBitmap(expandedt1b);
							}
						} else {
							if (currentNode.isCollapsed()) {
								connectionsiv[j].setImageBitmap(collapsedtb);
							} else {
								connectionsiv[j].setImageBitmap(expandedtb);
							}
						}
					}
					break;
				case 0:
					connectionsiv[j].setImageBitmap(blankb);
				}

				ll.addView(connectionsiv[j]);

			}

			final ImageView shapeIv = new ImageView(context);
			switch (currentNode.shape()) {
			case VConst.NODE_RED_TRIANGLE:
				// Collapsed parents use the same icon as leaves. Folders have no separate leaf
				// icon: a closed folder stands for leaf or collapsed, an open folder for expanded.
				if (currentNode.isLeaf() || currentNode.isCollapsed()) {
					shapeIv.setImageBitmap(redtrianglelb);
				} else {
					shapeIv.setImageBitmap(redtriangleb);
				}
				break;
			case VConst.NODE_GREEN_TRIANGLE:
				if (currentNode.isLeaf() || currentNode.isCollapsed()) {
					shapeIv.setImageBitmap(greentrianglelb);
				} else {
					shapeIv.setImageBitmap(greentriangleb);
				}
				break;
			case VConst.NODE_BLUE_SQUARE:
				if (currentNode.isLeaf() || currentNode.isCollapsed()) {
					shapeIv.setImageBitmap(bluesquarelb);
				} else {
					shapeIv.setImageBitmap(bluesquareb);
				}
				break;
			case VConst.NODE_ORANGE_SQUARE:
				if (currentNode.isLeaf() || currentNode.isCollapsed()) {
					shapeIv.setImageBitmap(orangesquarelb);
				} else {
					shapeIv.setImageBitmap(orangesquareb);
				}
				break;
			case VConst.NODE_GREEN_CIRCLE:
				if (currentNode.isLeaf() || currentNode.isCollapsed()) {
					shapeIv.setImageBitmap(greencirclelb);
				} else {
					shapeIv.setImageBitmap(greencircleb);
				}
				break;
			case VConst.NODE_RED_CIRCLE:
				if (currentNode.isLeaf() || currentNode.isCollapsed()) {
					shapeIv.setImageBitmap(redcirclelb);
				} else {
					shapeIv.setImageBitmap(redcircleb);
				}
				break;
			case VConst.NODE_FOLDER:
				if (currentNode.isLeaf() || currentNode.isCollapsed()) {
					shapeIv.setImageBitmap(folderb);
				} else {
					shapeIv.setImageBitmap(openfolderb);
				}
			}
			ll.addView(shapeIv);

			final TextView tv = new TextView(context);
			tv.setSingleLine();
			tv.setTextSize(VDisplay.textSizeMedium());
			tv.setText(currentNode.name());
			ll.addView(tv);
			return ll;
		}

		/**
		 * Per-row listener that only highlights rows accepting choices while a drag passes over
		 * them. It reads the row position from the tag set in getView. Drops are handled by the
		 * list's own listener.
		 */
		View.OnDragListener treenodeDragListener = new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean b;
				if (choiceIdBeingDragged == -1 && nodeIdBeingDragged == -1) {
					b = false;
				} else {
					final int position = (Integer) v.getTag();
					final int currentNodeId = snodes.visibleIndexes
							.get(position);
					final SNode snode = snodes.get(currentNodeId);
					switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						b = true;
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						if (snode.acceptChoices()) {
							v.setBackgroundResource(VListView.LISTITEM_SELECTED2);
						}
						b = true;
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						if (snode.acceptChoices()) {
							v.setBackgroundResource(VListView.LISTITEM_NOTSELECTED);
						}
						b = true;
						break;
					default:
						b = false;
						break;
					}
				}
				return b;
			}
		};

		/**
		 * Toggles the collapse state of the node in the tagged row and focuses it. refresh() then
		 * hides or shows its descendants.
		 */
		View.OnClickListener collapsedBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int position = (Integer) v.getTag();
				final int currentNodeId = snodes.visibleIndexes.get(position);
				final SNode snode = snodes.get(currentNodeId);
				snode.setFocused();
				snode.setCollapsed(!snode.isCollapsed());
				refresh();
			}
		};
	}

	/**
	 * Holds one SNode per node in q.nodes(), in node-index order. visibleIndexes lists the ids of
	 * the rows to show in depth-first order, and visibleNames holds their names in the same order.
	 */
	private class SNodes extends ArrayList<SNode> {

		private static final long serialVersionUID = 6095388212446457889L;
		private ArrayList<Integer> visibleIndexes = new ArrayList<Integer>();
		private ArrayList<String> visibleNames = new ArrayList<String>();

		private SNodes() {
			super();
			initialize();
		}

		/**
		 * Builds new SNode objects, so children and connector lists are recomputed from the model
		 * rather than patched.
		 */
		private void refresh() {
			super.clear();
			initialize();
		}

		private void initialize() {
			final VQuestion4 q = (VQuestion4) getQuestion();
			ArrayList<Integer> rootNodes = new ArrayList<Integer>();

			// In solution mode q.loadAnswerNodes() is called first, so the nodes read below are
			// the ones it leaves in the model.
			if (mShowSolution) {
				q.loadAnswerNodes();
			}

			super.ensureCapacity(q.nodes().size());
			for (int i = 0; i < q.nodes().size(); i++) {
				final SNode snode = new SNode(i);
				super.add(snode);
			}

			rootNodes.clear();

			// Registering each node as a child of its parent, or as a root
			for (int i = 0; i < size(); i++) {
				final SNode tmpnode = get(i);
				if (tmpnode.isRoot()) {
					rootNodes.add(i);
				} else {
					(get(tmpnode.parentId())).children.add(i);
				}
			}

			visibleIndexes.clear();
			visibleNames.clear();
			SNodes tmpNodes = (SNodes) this.clone();
			// With the example above fully expanded, the visible order is 0, 1, 3, 2.
			for (int rootIndex : rootNodes) {
				addIdRecursive(tmpNodes, rootIndex);
			}

			// Only the last root gets an L connector; every earlier root gets a T, so the line
			// continues down to the next root.
			for (int i = 0; i < rootNodes.size(); i++) {
				boolean isLastChild = (i == rootNodes.size() - 1);
				final SNode currentNode = get(rootNodes.get(i));
				addConnectionsRecursive(currentNode, isLastChild);
			}
		}

		/**
		 * Preorder walk that skips the children of collapsed nodes. In solution mode collapse is
		 * ignored and every node is listed.
		 */
		private void addIdRecursive(SNodes tmpNodes, int id) {

			this.visibleIndexes.add(id);
			this.visibleNames.add(get(id).name());
			final SNode currentNode = get(id);

			if (!currentNode.isLeaf()
					&& (mShowSolution || !currentNode.isCollapsed())) {
				for (int childId : currentNode.children) {
					addIdRecursive(tmpNodes, childId);
				}
			}
		}

		/**
		 * Copies the parent's connectors, turns the parent's own one into its continuation, then
		 * appends 1 for a last child and 3 otherwise. Example: a lone root 0 gets [1], child 1
		 * (not last) gets [0,3], its only child 3 gets [0,2,1], and child 2 gets [0,1]. Children
		 * of a collapsed node are not visited, so their lists stay empty.
		 */
		private void addConnectionsRecursive(SNode currentNode,
				boolean isLastChild) {

			currentNode.connections.clear();
			// adding parent connections, as necessary
			if (!currentNode.isRoot()) {
				final SNode parentNode = get(currentNode.parentId());
				currentNode.connections.addAll(parentNode.connections);
				int indexOfLastConnection = currentNode.connections.size() - 1;
				// The parent's own connection continues below it: an L shape
				// becomes blank and a T shape becomes an I shape.
				int currentConnection = currentNode
						.connection(indexOfLastConnection);
				if (currentConnection == 1 || currentConnection == 3) {
					currentNode.connections.set(indexOfLastConnection,
							currentConnection - 1);
				}
			}

			// adding the node itself
			currentNode.connections.add((isLastChild) ? (1) : (3));

			if (!mShowSolution && currentNode.isCollapsed()) {
				return;
			}

			final int childrenSize = currentNode.children.size();
			for (int i = 0; i < childrenSize; i++) {
				final SNode tmpnode = get(currentNode.child(i));
				addConnectionsRecursive(tmpnode, (i == childrenSize - 1));
			}
		}

		// /////////////////////////////////////////////
		// FUNCTIONS THAT CHANGE THE DATA
		// /////////////////////////////////////////////

		private boolean moveNode(final int dragNodeId, final int newParentId) {
			final VQuestion4 q = (VQuestion4) getQuestion();
			// Climbs from a user node to its nearest non-user ancestor, so dropping onto a placed
			// choice puts the node beside it, not under it.
			int parentId = newParentId;

			while ((get(parentId)).isUserNode()) {
				parentId = get(parentId).parentId();
			}

			final SNode newParent = get(parentId);
			final SNode dragNode = get(dragNodeId);

			if (newParent.acceptChoices()) {
				boolean b = false;
				// Refuses when the target already has a user-node child with the same name.
				// Because the dragged node matches itself, moving it to its current parent is
				// refused with this toast.
				for (int tmpId : newParent.children) {
					final SNode tmpnode = get(tmpId);
					if (tmpnode.isUserNode()
							&& tmpnode.name().equals(dragNode.name())) {
						b = true;
						break;
					}
				}

				if (!b) {
					// Only the parent id changes in the model; the caller's refresh() rebuilds the
					// tree.
					q.setUserNodeParentId(dragNodeId, parentId);
					return true;
				} else {
					Toast.makeText(
							mContext,
							new StringBuilder()
									.append(newParent.name())
									.append(mContext
											.getText(R.string.q4_choice_already_exists))
									.append(dragNode.name()).toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(
						mContext,
						new StringBuilder()
								.append(newParent.name())
								.append(mContext
										.getText(R.string.q4_choices_not_allowed))
								.toString(),
						Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		private boolean addNode(final int dragSchoiceId, final int newParentId) {
			final VQuestion4 q = (VQuestion4) getQuestion();
			int parentId = newParentId;
			// Same climb as moveNode: the new node goes under the nearest ancestor that is not a
			// user node.
			while ((get(parentId)).isUserNode()) {
				parentId = get(parentId).parentId();
			}
			final SNode newParent = get(parentId);

			if (newParent.acceptChoices()) {
				boolean b = false;
				for (int tmpId : newParent.children) {
					final SNode tmpnode = get(tmpId);
					if (tmpnode.isUserNode()
							&& tmpnode.name().equals(
									schoices.get(dragSchoiceId).name())) {
						b = true;
						break;
					}
				}

				if (!b) {
					// Moves choice focus away from the dragged choice, since it may disappear from
					// the list after refresh: to the previous visible choice, or to the second one
					// when it is first. Example: visible [4, 7, 9]; dragging 4 focuses 7, dragging
					// 7 focuses 4. With a single choice the focus stays.
					for (int i = 0; i < schoices.visibleIndexes.size(); i++) {
						if (schoices.visibleIndexes.get(i) == dragSchoiceId) {
							if (i > 0) {
								schoices.get(
										schoices.visibleIndexes.get(i - 1))
										.setFocused();
							} else if (schoices.visibleIndexes.size() > 1) {
								schoices.get(schoices.visibleIndexes.get(1))
										.setFocused();
							}
						}
					}
					q.addUserNode(dragSchoiceId, parentId);
					return true;
				} else {
					Toast.makeText(
							mContext,
							new StringBuilder()
									.append(newParent.name())
									.append(mContext
											.getText(R.string.q4_choice_already_exists))
									.append(schoices.get(dragSchoiceId).name())
									.toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(
						mContext,
						new StringBuilder()
								.append(newParent.name())
								.append(mContext
										.getText(R.string.q4_choices_not_allowed))
								.toString(),
						Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		private void removeNode(final int nodeId) {
			final VQuestion4 q = (VQuestion4) getQuestion();
			// The node must have a parent; the callers only remove user nodes. Focus moves to the
			// previous sibling, or to the parent when the node is the first child.
			final SNode node = get(nodeId);
			final SNode parent = get(node.parentId());

			if (parent.children.get(0) == nodeId) {
				parent.setFocused();
			} else {
				for (int i = 1; i < parent.children.size(); i++) {
					if (parent.children.get(i) == nodeId) {
						SNode prevnode = snodes.get(parent.children.get(i - 1));
						prevnode.setFocused();
						break;
					}
				}
			}
			q.removeUserNode(nodeId);
		}

		/**
		 * Leaf nodes are skipped, so the setting only touches nodes that currently have children.
		 */
		private void setAllNodesExpanded(final boolean expanded) {
			for (final SNode currentNode : this) {
				if (!currentNode.isLeaf()) {
					currentNode.setCollapsed(!expanded);
				}
			}
		}
	}

	/**
	 * Wraps one node index. Apart from the children and connectors computed by SNodes, every
	 * property is read live from the question model, so it always reflects the model's current
	 * state.
	 */
	private class SNode {
		private ArrayList<Integer> connections = new ArrayList<Integer>();
		private ArrayList<Integer> children = new ArrayList<Integer>();
		private int nodeIndex;

		private SNode(final int nodeId) {
			nodeIndex = nodeId;
		}

		private int child(final int index) {
			return children.get(index);
		}

		private int connection(final int index) {
			return connections.get(index);
		}

		private boolean isLeaf() {
			return children.size() == 0;
		}

		private boolean isRoot() {
			// A parent id of -1 marks a root.
			return ((VQuestion4) getQuestion()).node(nodeIndex).parentId() == -1;
		}

		private int parentId() {
			return ((VQuestion4) getQuestion()).node(nodeIndex).parentId();
		}

		private String name() {
			return ((VQuestion4) getQuestion()).node(nodeIndex).name();
		}

		private int shape() {
			return ((VQuestion4) getQuestion()).node(nodeIndex).shape();
		}

		private boolean acceptChoices() {
			return ((VQuestion4) getQuestion()).node(nodeIndex)
					.allowAcceptChoices();
		}

		private boolean isCollapsed() {
			return ((VQuestion4) getQuestion()).node(nodeIndex).collapsed();
		}

		private boolean isFocused() {
			return ((VQuestion4) getQuestion()).node(nodeIndex).focused();
		}

		private boolean isUserNode() {
			return ((VQuestion4) getQuestion()).isUserNode(nodeIndex);
		}

		private void setCollapsed(final boolean c) {
			((VQuestion4) getQuestion()).node(nodeIndex).setCollapsed(c);
		}

		private void setFocused() {
			((VQuestion4) getQuestion()).setNodeFocused(nodeIndex);
		}
	}

	/**
	 * Holds one SChoice per answer choice. visibleIndexes and visibleNames list the choices the
	 * user can still place.
	 */
	private class SChoices extends ArrayList<SChoice> {

		private static final long serialVersionUID = -8508819976751846048L;
		private ArrayList<Integer> visibleIndexes = new ArrayList<Integer>();
		private ArrayList<String> visibleNames = new ArrayList<String>();

		private SChoices() {
			super(((VQuestion4) getQuestion()).nrOfAnswerChoices());
			final VQuestion4 q = (VQuestion4) getQuestion();
			for (int i = 0; i < q.nrOfAnswerChoices(); i++) {
				final SChoice schoice = new SChoice(i);
				super.add(schoice);
			}
			refresh();
		}

		private void refresh() {
			final VQuestion4 q = (VQuestion4) getQuestion();
			visibleIndexes.clear();
			visibleNames.clear();
			boolean b;
			for (int i = 0; i < size(); i++) {
				b = false;
				// When choices are single-use, a choice is hidden if any node at index
				// q.nrOfNodes() or above has the same name. Example: once a node named like choice
				// 2 exists there, choice 2 drops out of the list.
				if (!q.multipleInstance()) {
					for (int j = q.nrOfNodes(); j < q.nodes().size(); j++) {
						String nodename = q.node(j).name();
						String choicename = get(i).name();
						if (nodename.equals(choicename)) {
							b = true;
							break;
						}
					}
				}
				if (!b) {
					visibleIndexes.add(i);
					visibleNames.add(get(i).name());
				}
			}
		}
	}

	/**
	 * Wraps one answer-choice index; name and focus are read live from the question model.
	 */
	private class SChoice {

		private int choiceIndex;

		private SChoice(final int index) {
			choiceIndex = index;
		}

		private String name() {
			return ((VQuestion4) getQuestion()).answerChoice(choiceIndex)
					.name();
		}

		private boolean isFocused() {
			return ((VQuestion4) getQuestion()).answerChoice(choiceIndex)
					.focused();
		}

		private void setFocused() {
			((VQuestion4) getQuestion()).setChoiceFocused(choiceIndex);
		}
	}

}
