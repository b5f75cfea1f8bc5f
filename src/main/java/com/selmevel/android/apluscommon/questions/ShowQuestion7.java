/*
 * Draws an interactive diagram question and handles its touch input: the user joins objects with
 * named connectors. In answer mode, a palette of connectors sits at the left, with objects in a
 * column beside it. Tapping selects up to two objects, and tapping a palette connector then links
 * them. Dragging moves objects or connection labels, a double tap reverses a one-way link, and a
 * long press deletes a link. Screen positions are in pixels and are written back to the question
 * model multiplied by sScale, a 768-unit reference width. The inner types read the sizes and
 * resources set in showQuestionInit, so they must be built after it; in solution mode the stored
 * connections are drawn into a framed bitmap for the explanation header.
 */
package com.selmevel.android.apluscommon.questions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion7;

import java.util.ArrayList;

public class ShowQuestion7 extends ShowQuestion {

	/**
	 * Ratio of 768 reference units to the display width in pixels. Dividing a model coordinate by
	 * it gives pixels, and multiplying gives model units back: on a 1536-px-wide display it is
	 * 0.5, so model x 100 becomes 200 px.
	 */
	private float sScale;
	private Resources r;
	private ArrayList<SObject> sobjects;
	private ArrayList<SConnector> sconnectors;
	private ArrayList<SConnection> sconnections;
	/**
	 * Holds at most two objects, in the order they were selected; the first becomes the
	 * connection's from end and the second its to end.
	 */
	private ArrayList<SObject> currSelectedObjects = new ArrayList<SObject>();
	private ImageView iv;
	private int scaledConnectorHalfHeight;
	private int scaledConnectorHalfWidth;
	private int scaledConnectorHeight;
	private int scaledConnectorTextSize;
	private int scaledConnectorWidth;
	private int scaledObjectHeight;
	private int scaledObjectWidth;
	private float scaledObjectHalfWidth;
	private float scaledObjectHalfHeight;
	/**
	 * Angle from an object's center to its corner, used by setArrowPath to decide which side of
	 * the box the arrow line enters.
	 */
	private double objectCornerAngle;
	private float arrowSize;
	/**
	 * 12 reference units in pixels, used as the spacing margin between palette items and as the
	 * starting text size for object names.
	 */
	private int scaled_12;
	
	/**
	 * These four constants are in reference units and are divided by a scale factor before use as
	 * pixels.
	 */
	private static final int CONNECTOR_WIDTH = 90;
	private static final int CONNECTOR_MIN_WIDTH = 60;
	private static final int CONNECTOR_HEIGHT = 28;
	private static final int ARROW_SIZE = 10;

	ShowQuestion7(boolean showSolution, boolean learningMode, View layout,
			int position, int examNr, int setletNr, int questionNr) {
		super(showSolution, learningMode, layout, position, examNr, setletNr,
				questionNr);
	}

	/**
	 * One object box on screen, with prerendered normal and highlighted bitmaps; its center is the
	 * anchor that connection lines attach to.
	 */
	private class SObject {

		/**
		 * clicked lasts only while the finger is down, selected toggles per tap, and moving is set
		 * once a drag passes the 5-px threshold.
		 */
		private boolean clicked;
		private boolean moving;
		private boolean selected;
		
		private VQuestion7.CObject cobject;
		private PointF topleft = new PointF();
		private PointF center = new PointF();
		/**
		 * Touch point minus center, captured on press, so a drag keeps the same grab point instead
		 * of snapping the center to the finger.
		 */
		private PointF clickOffset = new PointF();
		/**
		 * Only set in answer mode; in solution mode it stays empty, so hit tests never match.
		 */
		private RectF bounds = new RectF();
		private Bitmap imageNormal;
		private Bitmap imageClicked;

		private SObject(VQuestion7.CObject object) {
			cobject = object;
			imageNormal = createObjectImage(cobject.name(), false);
			imageClicked = createObjectImage(cobject.name(), true);
			if (mShowSolution) {
				topleft.set(cobject.x() / sScale, cobject.y() / sScale);
				center.set(topleft);
				center.offset(scaledObjectHalfWidth, scaledObjectHalfHeight);
			} else {
				// Both user coordinates at zero means the object is not yet placed (reset relies
				// on this). It is then placed to the right of the palette at y = 2*scaled_12 +
				// index*(height+scaled_12); with scaled_12 12 and height 40, index 2 lands at y
				// 128 px, stored in model units via *sScale.
				if (cobject.userX() == 0 && cobject.userY() == 0) {
					cobject.userSet((scaledConnectorWidth + scaled_12)
							* sScale,
							(scaled_12 * 2 + cobject.index()
									* (scaledObjectHeight + scaled_12))
									* sScale);
				}
				topleft.set(cobject.userX() / sScale, cobject.userY() / sScale);
				center.set(topleft);
				center.offset(scaledObjectHalfWidth, scaledObjectHalfHeight);
				bounds.set(0, 0, scaledObjectWidth, scaledObjectHeight);
				bounds.offset(topleft.x, topleft.y);
			}
		}

		/**
		 * Until moving is set, a change under 5 px on both axes is ignored, so a simple tap does
		 * not count as a drag; after that every move follows the finger.
		 */
		private void move(float x, float y) {
			// Don't move if change is not significant
			if (!moving
					&& Math.abs(center.x - x + clickOffset.x) < 5
					&& Math.abs(center.y - y + clickOffset.y) < 5)
				return;

			moving = true;
			center.set(x, y);
			center.offset(-clickOffset.x, -clickOffset.y);
			topleft.set(center);
			topleft.offset(-scaledObjectHalfWidth, -scaledObjectHalfHeight);
			bounds.set(0, 0, scaledObjectWidth, scaledObjectHeight);
			bounds.offset(topleft.x, topleft.y);

			// Update CObject with user coordinates
			cobject.userSet(topleft.x * sScale, topleft.y * sScale);

			// Update drawing points of the connections attached to this object
			for (SConnection c : sconnections) {
				if (c.cconnection.from() == cobject.index())
					c.drawfrom.set(center);
				if (c.cconnection.to() == cobject.index()) {
					c.drawto.set(center);
					if (c.type == 1)
						c.setArrowPath();
				}
			}

		}

		private Bitmap image() {
			if (!clicked && !selected) {
				return imageNormal;
			} else {
				return imageClicked;
			}
		}

		/**
		 * Renders the box nine-patch at full object size, then the name in white, centered on the
		 * box's middle.
		 */
		private Bitmap createObjectImage(String name, boolean on) {
			Bitmap b;
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			b = Bitmap.createBitmap(scaledObjectWidth, scaledObjectHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			Rect dst = new Rect(0, 0, scaledObjectWidth, scaledObjectHeight);
			if (on) {
				NinePatchDrawable dobjsel = (NinePatchDrawable) r
						.getDrawable(R.drawable.q7object_on);
				dobjsel.setBounds(dst);
				dobjsel.draw(canvas);
			} else {
				NinePatchDrawable dobj = (NinePatchDrawable) r
						.getDrawable(R.drawable.q7object_off);
				dobj.setBounds(dst);
				dobj.draw(canvas);
			}
			// objText
			int textSize = scaled_12;
			p.setTextSize(textSize);
			// Shrinks the text one pixel at a time from scaled_12 until the name fits within the
			// width minus a scaled_12 margin.
			while (p.measureText(name) > scaledObjectWidth - scaled_12) {
				textSize--;
				p.setTextSize(textSize);
			}
			p.setColor(Color.WHITE);
			p.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(name, scaledObjectHalfWidth, scaledObjectHalfHeight,
					p);
			return b;
		}

	}

	/**
	 * A palette entry stacked at x 0 from y 2*scaled_12, with a gap of scaled_12; its bitmaps are
	 * also reused by every connection that uses this connector.
	 */
	private class SConnector {

		private Bitmap imageNormal;
		private Bitmap imageClicked;
		VQuestion7.CConnector cconnector;
		private PointF topleft = new PointF();
		private RectF bounds = new RectF();
		private boolean clicked;

		private SConnector(VQuestion7.CConnector connector) {
			cconnector = connector;
			imageNormal = createConnectorImage(cconnector.name(), false);
			imageClicked = createConnectorImage(cconnector.name(), true);
			topleft.set(0, scaled_12 * 2 + cconnector.index()
					* (scaledConnectorHeight + scaled_12));
			bounds.set(0, 0, scaledConnectorWidth, scaledConnectorHeight);
			bounds.offset(topleft.x, topleft.y);
		}

		private Bitmap image() {
			if (clicked)
				return imageClicked;
			else
				return imageNormal;
		}

		private Bitmap createConnectorImage(String name, boolean on) {
			Bitmap b;
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			b = Bitmap.createBitmap(scaledConnectorWidth, scaledConnectorHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			Rect bounds = new Rect(0, 0, scaledConnectorWidth, scaledConnectorHeight);
			if (on) {
				NinePatchDrawable dconnsel = (NinePatchDrawable) r
						.getDrawable(R.drawable.q7connection_on);
				dconnsel.setBounds(bounds);
				dconnsel.draw(canvas);
			} else {
				NinePatchDrawable dconn = (NinePatchDrawable) r
						.getDrawable(R.drawable.q7connection_off);
				dconn.setBounds(bounds);
				dconn.draw(canvas);
			}
			// connText
			p.setColor(Color.BLACK);
			int textSize = scaledConnectorTextSize;
			p.setTextSize(textSize);
			while (p.measureText(name) > scaledConnectorWidth - scaled_12) {
				textSize--;
				p.setTextSize(textSize);
			}
			p.setTextAlign(Paint.Align.CENTER);
			// Ascent is negative, so (height - ascent)/2 places the baseline near the vertical
			// middle: height 28 with ascent -11 gives 17.5, minus 2.
			canvas.drawText(name, scaledConnectorWidth / 2, (scaledConnectorHeight - p.ascent()) / 2 - 2, p);
			return b;
		}

	}

	/**
	 * A link between two objects labelled by a connector. It is drawn from drawfrom through
	 * drawmid to drawto, or to drawto1 with an arrowhead, and its label bitmap is centered on
	 * drawmid.
	 */
	private class SConnection {

		private VQuestion7.CConnection cconnection;
		/**
		 * Type 1 marks a one-way connection that ends in an arrow; other values draw a plain line.
		 */
		private int type;
		private PointF topleft = new PointF();
		private PointF clickOffset = new PointF();
		private RectF bounds = new RectF();
		private boolean clicked;
		private boolean moving;
		protected PointF drawfrom = new PointF();
		protected PointF drawto = new PointF();
		/**
		 * Midpoint of the arrowhead's base, so the line stops there and does not pass through the
		 * tip.
		 */
		private PointF drawto1 = new PointF();
		private PointF drawmid = new PointF();
		private Path arrowpath = new Path();

		/**
		 * Builds a new model connection and appends it to the question's user connections. from
		 * and to are object indices that are also used as positions in sobjects, and the label
		 * starts halfway between the two centers.
		 */
		private SConnection(SConnector connector, int from, int to) {
			VQuestion7 q = (VQuestion7) getQuestion();
			VQuestion7.CConnection newcon = q.new CConnection(
					connector.cconnector.index(), from, to);
			type = connector.cconnector.type();
			drawfrom.set(sobjects.get(from).center);
			drawto.set(sobjects.get(to).center);
			drawmid.set((drawto.x + drawfrom.x) / 2, (drawto.y + drawfrom.y) / 2);
			topleft.set(drawmid);
			topleft.offset(-scaledConnectorHalfWidth, -scaledConnectorHalfHeight);
			bounds.set(0, 0, scaledConnectorWidth, scaledConnectorHeight);
			bounds.offset(topleft.x, topleft.y);
			if (type == 1)
				setArrowPath();
			// Update CConnection with new user coordinates
			newcon.userSet(topleft.x * sScale, topleft.y * sScale);
			q.userconnections().add(newcon);
			cconnection = newcon;
		}
		
		private SConnection(VQuestion7.CConnection connection) {
			cconnection = connection;
			initSConnection();
		}
		/**
		 * In solution mode bounds is left empty, so stored connections cannot be touched, and
		 * one-way labels are shifted right by scaled_12. In answer mode the label rectangle comes
		 * straight from the stored position.
		 */
		private void initSConnection() {
			type = sconnectors.get(cconnection.connector()).cconnector.type();
			drawfrom.set(sobjects.get(cconnection.from()).center);
			drawto.set(sobjects.get(cconnection.to()).center);
			if (mShowSolution) {
				topleft.set(cconnection.getX() / sScale, cconnection.getY() / sScale);
				if (type == 1)
					topleft.x += scaled_12;
				drawmid.set(topleft);
				drawmid.offset(scaledConnectorHalfWidth, scaledConnectorHalfHeight);
			} else {
				topleft.set(cconnection.getX() / sScale, cconnection.getY() / sScale);
				drawmid.set(cconnection.getX() / sScale + scaledConnectorHalfWidth, cconnection.getY() / sScale + scaledConnectorHalfHeight);
				bounds.set(0, 0, scaledConnectorWidth, scaledConnectorHeight);
				bounds.offset(topleft.x, topleft.y);
			}
			if (type == 1)
				setArrowPath();
		}

		/**
		 * Moves only the label and the bend point; the ends stay on the object centers. The same
		 * 5-px start threshold as SObject.move applies.
		 */
		public void move(float x, float y) {
			// Don't move if change is not significant
			if (!moving && (Math.abs(drawmid.x - x + clickOffset.x) < 5)
					&& (Math.abs(drawmid.y - y + clickOffset.y) < 5))
				return;

			moving = true;
			drawmid.set(x - clickOffset.x, y - clickOffset.y);
			topleft.set(drawmid.x - scaledConnectorHalfWidth, drawmid.y
					- scaledConnectorHalfHeight);
			bounds.set(topleft.x, topleft.y, topleft.x + scaledConnectorWidth,
					topleft.y + scaledConnectorHeight);
			if (type == 1)
				setArrowPath();

			// Update CConnection with new user coordinates
			cconnection.userSet(topleft.x * sScale, topleft.y * sScale);
		}

		/**
		 * Has no effect on two-way connections. For one-way it swaps both the drawn endpoints and
		 * the model from/to, then rebuilds the arrow.
		 */
		public void reverse() {
			if (type == 1) {
				PointF aux = new PointF();
				aux.set(drawto);
				drawto.set(drawfrom);
				drawfrom.set(aux);
				setArrowPath();
				int auxi = cconnection.from();
				cconnection.setFrom(cconnection.to());
				cconnection.setTo(auxi);
			}
		}

		/**
		 * The screen y difference is negated, so atan2 gives a standard math angle for the
		 * direction from drawmid to drawto.
		 */
		public void setArrowPath() {
			double angle = Math.atan2(-drawto.y + drawmid.y, drawto.x
					- drawmid.x);
			PointF tip = new PointF(drawto.x, drawto.y);
			// Picks the side of the target box that the line enters: near 0 the left edge, up to
			// PI - corner the bottom, near PI the right, and downward the top. With a 100x40 box
			// the corner angle is about 0.38 rad; an angle of 0.2 hits the left edge 50*tan(0.2),
			// about 10 px, below center.
			if (angle >= -objectCornerAngle && angle <= objectCornerAngle) {
				tip.x = tip.x - scaledObjectHalfWidth;
				tip.y = (float) (tip.y + scaledObjectHalfWidth * Math.tan(angle));
			} else if (angle > objectCornerAngle
					&& angle <= Math.PI - objectCornerAngle) {
				tip.x = (float) (tip.x - scaledObjectHalfHeight
						/ Math.tan(angle));
				tip.y = tip.y + scaledObjectHalfHeight;
			} else if (angle > Math.PI - objectCornerAngle
					&& angle <= Math.PI) {
				tip.x = tip.x + scaledObjectHalfWidth;
				tip.y = (float) (tip.y - scaledObjectHalfWidth
						* Math.tan(angle));
			} else if (angle < -objectCornerAngle
					&& angle >= objectCornerAngle - Math.PI) {
				tip.x = (float) (tip.x + scaledObjectHalfHeight
						/ Math.tan(angle));
				tip.y = tip.y - scaledObjectHalfHeight;
			} else {
				tip.x = tip.x + scaledObjectHalfWidth;
				tip.y = (float) (tip.y - scaledObjectHalfWidth
						* Math.tan(angle));
			}
			// The two wings point back along the line at plus and minus 30 degrees, each arrowSize
			// long. The path is open, but a fill-style paint closes it into a filled triangle.
			PointF tip1 = new PointF(tip.x - arrowSize
					* (float) Math.cos(angle + Math.PI / 6), tip.y
					+ arrowSize * (float) Math.sin(angle + Math.PI / 6));
			PointF tip2 = new PointF(tip.x - arrowSize
					* (float) Math.cos(angle - Math.PI / 6), tip.y
					+ arrowSize * (float) Math.sin(angle - Math.PI / 6));
			arrowpath.rewind();
			arrowpath.moveTo(tip.x, tip.y);
			arrowpath.lineTo(tip1.x, tip1.y);
			arrowpath.lineTo(tip2.x, tip2.y);
			drawto1.set((tip1.x + tip2.x) / 2, (tip1.y + tip2.y) / 2);
		}

		/**
		 * Looks up the connector by cconnection.connector(), so connector indices must match
		 * positions in sconnectors.
		 */
		private Bitmap image() {
			if (clicked)
				return sconnectors.get(cconnection.connector()).imageClicked;
			else
				return sconnectors.get(cconnection.connector()).imageNormal;
		}

	}

	/**
	 * Computes every pixel size from the display width and the question's object size, then builds
	 * objects, connectors and connections in that order, since connections read both of the other
	 * lists.
	 */
	@Override
	protected void showQuestionInit() {
		VQuestion7 q = (VQuestion7) getQuestion();
		r = mContext.getResources();

		// Units conversion in: dp, pixels and scaled to 4:3
		sScale = 768f / VDisplay.getPxSize(mContext).x;

		// Scaled size of connector shapes in 4:3
		float connectorScale = sScale * CONNECTOR_WIDTH
				/ Math.max(CONNECTOR_MIN_WIDTH, q.objectWidth());
		scaledConnectorWidth = (int) (CONNECTOR_WIDTH / connectorScale);
		scaledConnectorHeight = (int) (CONNECTOR_HEIGHT / connectorScale);
		scaledConnectorHalfWidth = scaledConnectorWidth / 2;
		scaledConnectorHalfHeight = scaledConnectorHeight / 2;
		scaledConnectorTextSize = (int) (12 / connectorScale);
		scaled_12 = (int) (12 / sScale);

		// Scaled size of connection shapes in 4:3
		arrowSize = ARROW_SIZE / sScale;

		// Scaled size of object shapes in 4:3
		scaledObjectWidth = (int) (q.objectWidth() / sScale);
		scaledObjectHeight = (int) (q.objectHeight() / sScale);
		scaledObjectHalfWidth = scaledObjectWidth / 2f;
		scaledObjectHalfHeight = scaledObjectHeight / 2f;
		objectCornerAngle = Math.atan2(scaledObjectHeight, scaledObjectWidth);

		sobjects = new ArrayList<SObject>();
		for (VQuestion7.CObject o : q.objects()) {
			sobjects.add(new SObject(o));
		}
		sconnectors = new ArrayList<SConnector>();
		for (VQuestion7.CConnector c : q.connectors()) {
			sconnectors.add(new SConnector(c));
		}
		sconnections = new ArrayList<SConnection>();
		// Solution mode shows the question's connections(); answer mode restores the user's own
		// connections.
		if (mShowSolution) {
			for (VQuestion7.CConnection c : q.connections()) {
				sconnections.add(new SConnection(c));
			}
		} else {
			for (VQuestion7.CConnection c : q.userconnections()) {
				sconnections.add(new SConnection(c));
			}
		}
	}

	/**
	 * Only answer mode gets the instructions and reset buttons; reset asks for confirmation first.
	 */
	@Override
	protected void showQuestionDescription() {
		super.showQuestionDescription();
		if (!mShowSolution) {
			setInstructionsButtonVisible(true);
			setResetButtonVisible(true, R.string.reset, R.drawable.icon_revert);

			mResetBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(mContext,
							R.style.Dialog_Alert).setIcon(
							R.drawable.ic_dialog_alert).setTitle(
							R.string.q7_help_title).setMessage(
							R.string.q7_are_you_sure).setCancelable(false)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Removes every shown connection from the model,
											// zeroes every object position so the new SObjects
											// fall back to the default column, and rebuilds the
											// objects. The zeroing must come before rebuilding.
											// Connectors are kept.
											VQuestion7 q = (VQuestion7) getQuestion();
											for (SConnection c : sconnections) {
												q.userconnections().remove(c.cconnection);
											}
											sconnections.clear();
											for (SObject o : sobjects) {
												o.cobject.userSet(0, 0);
											}
											sobjects.clear();
											currSelectedObjects.clear();
											for (VQuestion7.CObject o : q.objects()) {
												sobjects.add(new SObject(o));
											}
											iv.invalidate();
											Toast.makeText(
													mContext,
													mContext.getText(R.string.q7_toast_all_connections_deleted),
													Toast.LENGTH_SHORT).show();
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
				}
			});
		}
	}

	/**
	 * Builds the interactive view only in answer mode; solution mode shows the diagram through
	 * explanationHeader instead.
	 */
	@Override
	protected void showQuestionContent() {
		if (!mShowSolution) {
			FrameLayout fl = new FrameLayout(mContext);
			fl.setBackgroundResource(R.drawable.q4list);
			fl.setPadding(8, 8, 8, 8);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, mLastId);
			params.setMargins(0, 10, 0, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			fl.setLayoutParams(params);
			mLastId = Utils.generateViewId();
			fl.setId(mLastId);
	
			// onDraw is replaced without calling super, so the background bitmap set below only
			// sizes the view, and all drawing comes from createMap.
			iv = new ImageView(ShowQuestion7.this.mContext) {
				@Override
				protected void onDraw(Canvas canvas) {
					createMap(canvas);
				}
			};
	
			iv.setScaleType(ImageView.ScaleType.FIT_START);
			iv.setImageBitmap(createMapBackground());
			mLastId = Utils.generateViewId();
			iv.setId(mLastId);
	
			iv.setOnTouchListener(new View.OnTouchListener() {
	
				// The item under the finger from press to release; each branch below casts it by
				// type.
				private Object currClicking;
				private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
					// Returning true here lets the detector keep tracking the gesture, so long
					// presses and double taps can be reported.
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}
	
					@Override
					public void onLongPress(MotionEvent e) {
						// The detector only receives events for presses on connections, so these
						// callbacks apply only to connections. A label that has been dragged is
						// not deleted.
						if (!((SConnection) currClicking).moving) {
							SConnection c = (SConnection) currClicking;
							VQuestion7 q = (VQuestion7) ShowQuestion7.this
									.getQuestion();
							// Update the question's user connections
							q.userconnections().remove(c.cconnection);
							// Update the displayed connections
							sconnections.remove(c);
							iv.invalidate();
							Toast.makeText(
									ShowQuestion7.this.mContext,
									mContext.getText(R.string.q7_toast_connection_deleted),
									Toast.LENGTH_SHORT).show();
						}
					}
	
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						((SConnection) currClicking).reverse();
						return true;
					}
				};
				GestureDetectorCompat gestureDetector = new GestureDetectorCompat(
						ShowQuestion7.this.mContext, gestureListener);
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					float x = event.getX();
					float y = event.getY();
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					// Hit tests run in this order: objects, then connection labels, then palette
					// connectors, and the first match wins. A label drawn over an object still
					// counts as a touch on the object.
					case MotionEvent.ACTION_DOWN:
						// Touch in an Object
						for (SObject o : sobjects) {
							if (o.bounds.contains(x, y)) {
								// Calculate click offset
								o.clickOffset.x = x - o.center.x;
								o.clickOffset.y = y - o.center.y;
								// Toggle select
								if (o.selected) {
									o.selected = false;
									currSelectedObjects.remove(o);
								} else {
									// A third selection is refused with a toast, but the object
									// can still be dragged.
									if (currSelectedObjects.size() < 2) {
										o.selected = true;
										currSelectedObjects.add(o);
									} else {
										Toast
												.makeText(
														ShowQuestion7.this.mContext,
														mContext.getText(R.string.q7_toast_connect_2_objects),
														Toast.LENGTH_SHORT)
												.show();
									}
								}
								// Remember that we are moving this object
								currClicking = o;
								o.clicked = true;
								// Start gesture
								v.getParent().requestDisallowInterceptTouchEvent(
										true);
								v.invalidate();
								return true;
							}
						}
						// Touch in a Connection
						for (SConnection c : sconnections) {
							if (c.bounds.contains(x, y)) {
								// Calculate click offset
								c.clickOffset.x = x - c.drawmid.x;
								c.clickOffset.y = y - c.drawmid.y;
								// Remember that we are moving this object
								currClicking = c;
								c.clicked = true;
								// Start gesture
								gestureDetector.onTouchEvent(event);
								v.getParent().requestDisallowInterceptTouchEvent(
										true);
								v.invalidate();
								return true;
							}
						}
						// Touch in a Connector
						for (SConnector c : sconnectors) {
							if (c.bounds.contains(x, y)) {
								currClicking = c;
								c.clicked = true;
								// Create new connection between selected objects
								if (currSelectedObjects.size() == 2) {
									SConnection newcon = new SConnection(c,
											currSelectedObjects.get(0).cobject.index(),
											currSelectedObjects.get(1).cobject.index());
									sconnections.add(newcon);
									// Reset select state
									currSelectedObjects.get(0).selected = false;
									currSelectedObjects.get(1).selected = false;
									currSelectedObjects.clear();
								} else {
									Toast
											.makeText(
													ShowQuestion7.this.mContext,
													mContext.getText(R.string.q7_toast_select_2_objects),
													Toast.LENGTH_SHORT)
											.show();
								}
								// Start gesture
								v.getParent().requestDisallowInterceptTouchEvent(
										true);
								v.invalidate();
								return true;
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						if (currClicking instanceof SObject) {
							SObject o = (SObject) currClicking;
							// Stop moving this object
							if (o.moving) {
								o.moving = false;
								o.selected = false;
								currSelectedObjects.remove(o);
							}
							o.clicked = false;
						} else if (currClicking instanceof SConnection) {
							SConnection c = (SConnection) currClicking;
							// Stop moving this object
							c.moving = false;
							c.clicked = false;
							// End gesture
							gestureDetector.onTouchEvent(event);
						} else if (currClicking instanceof SConnector) {
							((SConnector) currClicking).clicked = false;
						}
						currClicking = null;
						// End gesture
						v.getParent().requestDisallowInterceptTouchEvent(false);
						v.invalidate();
						break;
					// Only objects and connection labels can be dragged; palette connectors
					// cannot.
					case MotionEvent.ACTION_MOVE:
						if (currClicking instanceof SObject) {
							((SObject) currClicking).move(x, y);
							v.invalidate();
							return true;
						}
						if (currClicking instanceof SConnection) {
							((SConnection) currClicking).move(x, y);
							v.invalidate();
							return true;
						}
						break;
					default:
						break;
					}
					// Unhandled events, including a press on empty space, return false so the
					// view's own handling takes them.
					return false;
				}
			});
	
			fl.addView(iv);
	
			mLastId = Utils.generateViewId();
			fl.setId(mLastId);
	
			mRll.addView(fl);
		}
	}

	/**
	 * Draws the current diagram onto a fresh background and puts it in a text header. Outside
	 * learning mode the header also states whether the answer is correct, in green or red.
	 */
	@Override
	protected SpannableStringBuilder explanationHeader(boolean learningMode) {
		VQuestion7 q = (VQuestion7) getQuestion();
		Bitmap answer;
		answer = createMapBackground();
		createMap(new Canvas(answer));
		SpannableStringBuilder ret = new SpannableStringBuilder();
		int pos;
		AbsoluteSizeSpan sizeSpan;
		ForegroundColorSpan colorSpan;
		pos = 0;
		if (!learningMode) {
			ret.append(mContext.getText(R.string.showquestion_your_answer_is));
			sizeSpan = new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true);
			ret.setSpan(sizeSpan, 0, ret.length(),
			        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			pos = ret.length();
			if (q.isAnswerCorrect()) {
				ret.append(mContext.getText(R.string.showquestion_correct));
				colorSpan = new ForegroundColorSpan(Color.rgb(0, 128, 0));
			} else {
				ret.append(mContext.getText(R.string.showquestion_incorrect));
				colorSpan = new ForegroundColorSpan(Color.rgb(192, 0, 0));
			}
			sizeSpan = new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true);
			ret.setSpan(sizeSpan, pos, ret.length(),
			        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ret.setSpan(colorSpan, pos, ret.length(),
			        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			pos = ret.length();
			ret.append(nl);
		}
		ret.append(mContext.getText(R.string.answer));
		ret.append(nl);
		sizeSpan = new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true);
		// pos still marks the end of the correct/incorrect text, so this size span covers only the
		// newline and the answer label.
		ret.setSpan(sizeSpan, pos, ret.length(),
		        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		float scale;
		int displayWidth = VDisplay.getPxSize(mContext).x;
		scale = 1;
		// Shrinks the image to at most 80% of the display width: on a 1080-px display a 1000-px
		// image scales by 0.864 to 864 px.
		if (answer.getWidth() > displayWidth * 0.8f)
			scale = displayWidth * 0.8f / answer.getWidth();
		answer = Bitmap.createScaledBitmap(answer,
		        (int) (answer.getWidth() * scale),
		        (int) (answer.getHeight() * scale), true);
		// A single space carries both the image and a centered alignment span.
		SpannableString imgSpan = new SpannableString(" ");
		imgSpan.setSpan(new ImageSpan(mContext, answer,
		        DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1,
		        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		imgSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, 1,
		        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ret.append(imgSpan);
		ret.append(nl);
		return ret;
	}

	private Bitmap createMapBackground() {
		int backgroundWidth = 0;
		int backgroundHeight = 0;
		// In solution mode the size fits the content: the farthest object corner, widened by any
		// label's right or bottom edge, plus a scaled_12 margin. Objects reaching y 340 and a
		// label bottom at 360 give a height of 372.
		if (mShowSolution) {
			for (SObject o : sobjects) {
				backgroundWidth = Math.max(backgroundWidth, (int) o.topleft.x);
				backgroundHeight = Math.max(backgroundHeight, (int) o.topleft.y);
			}
			backgroundWidth += scaledObjectWidth;
			backgroundHeight += scaledObjectHeight;
			for (SConnection c : sconnections) {
				backgroundWidth = Math.max(backgroundWidth,
						(int) c.topleft.x + scaledConnectorWidth);
				backgroundHeight = Math.max(backgroundHeight,
						(int) c.topleft.y + scaledConnectorHeight);
			}
			backgroundWidth += scaled_12;
			backgroundHeight += scaled_12;
		} else {
			// In answer mode the bitmap is display-wide and tall enough for the longer of the two
			// columns, but at least the display height; it stays transparent.
			Point displaySize = VDisplay.getPxSize(mContext);
			backgroundWidth = displaySize.x;
			backgroundHeight = Math.max(
					Math.max(sobjects.size() * (scaledObjectHeight + scaled_12),
							sconnectors.size()
									* (scaledConnectorHeight + scaled_12)),
					displaySize.y);
		}
		Bitmap background = Bitmap.createBitmap(backgroundWidth,
				backgroundHeight, Bitmap.Config.ARGB_8888);
		if (mShowSolution) {
			Canvas c = new Canvas(background);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.BLACK);
			// The black rectangle, overdrawn with white inset by one pixel, leaves a one-pixel
			// frame.
			c.drawRect(0, 0, background.getWidth() - 1,
					background.getHeight() - 1, paint);
			paint.setColor(Color.WHITE);
			c.drawRect(1, 1, background.getWidth() - 2,
					background.getHeight() - 2, paint);
		}
		return background;
	}

	/**
	 * Draws the lines first so the object and label bitmaps drawn afterwards cover the line ends.
	 * The palette and its title are drawn only in answer mode.
	 */
	private void createMap(Canvas canvas) {

		VQuestion7 q = (VQuestion7) getQuestion();

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Connections lines
		for (SConnection c : sconnections) {
			// A 3-unit stroke converted to pixels.
			paint.setStrokeWidth(3 / sScale);
			paint.setColor(Color.DKGRAY);
			canvas.drawLine(c.drawfrom.x, c.drawfrom.y, c.drawmid.x, c.drawmid.y,
					paint);
			// One-way connections end in an arrow
			if (c.type == 1) {
				canvas.drawLine(c.drawmid.x, c.drawmid.y, c.drawto1.x, c.drawto1.y,
						paint);
				canvas.drawPath(c.arrowpath, paint);
			} else {
				canvas.drawLine(c.drawmid.x, c.drawmid.y, c.drawto.x, c.drawto.y,
						paint);
			}
		}

		// Objects
		for (SObject o : sobjects) {
			canvas.drawBitmap(o.image(), o.topleft.x, o.topleft.y, paint);
		}
		
		// Connectors
		for (SConnection c : sconnections) {
			canvas.drawBitmap(c.image(), c.topleft.x, c.topleft.y, paint);
		}
		
		// Connectors names
		if (!mShowSolution) {
			paint.setTextSize(scaledConnectorTextSize);
			paint.setColor(Color.BLACK);
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(q.connectorsTitle(), scaledConnectorHalfWidth, scaled_12 / 2 + scaledConnectorHalfHeight, paint);
			for (SConnector c : sconnectors) {
				canvas.drawBitmap(c.image(), c.topleft.x, c.topleft.y, paint);
			}
		}
	}

}
