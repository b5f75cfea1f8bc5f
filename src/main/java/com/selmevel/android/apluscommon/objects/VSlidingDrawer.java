package com.selmevel.android.apluscommon.objects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.selmevel.android.apluscommon.R;

/**
 * A drawer that slides its content out from behind a handle, like the platform SlidingDrawer, with
 * its attributes (handle, content, orientation, offsets, single tap, animate on click) read through
 * R.styleable.VSlidingDrawer. The handle is dragged, or tapped to open or close the drawer.
 */
public class VSlidingDrawer extends ViewGroup {

	private static final int ORIENTATION_VERTICAL = 1;
	private static final int ANIMATION_DURATION = 250;

	public static interface OnDrawerOpenListener {
		public void onDrawerOpened();
	}

	public static interface OnDrawerCloseListener {
		public void onDrawerClosed();
	}

	private final int mHandleId;
	private final int mContentId;
	private final boolean mVertical;
	private final int mBottomOffset;
	private final int mTopOffset;
	private final boolean mAllowSingleTap;
	private final boolean mAnimateOnClick;
	private final int mTouchSlop;

	private View mHandle;
	private View mContent;
	private boolean mExpanded;
	/**
	 * Leading edge (top or left) of the handle while it is dragged or animated, else -1.
	 */
	private int mHandlePos = -1;
	private boolean mTracking;
	private int mTouchDelta;
	private int mDownPos;
	private ValueAnimator mAnimator;
	private OnDrawerOpenListener mOnDrawerOpenListener;
	private OnDrawerCloseListener mOnDrawerCloseListener;

	public VSlidingDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VSlidingDrawer, defStyle, 0);
		mHandleId = a.getResourceId(R.styleable.VSlidingDrawer_handle, 0);
		mContentId = a.getResourceId(R.styleable.VSlidingDrawer_content, 0);
		mVertical = a.getInt(R.styleable.VSlidingDrawer_orientation, ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
		mBottomOffset = (int) a.getDimension(R.styleable.VSlidingDrawer_bottomOffset, 0);
		mTopOffset = (int) a.getDimension(R.styleable.VSlidingDrawer_topOffset, 0);
		mAllowSingleTap = a.getBoolean(R.styleable.VSlidingDrawer_allowSingleTap, true);
		mAnimateOnClick = a.getBoolean(R.styleable.VSlidingDrawer_animateOnClick, true);
		a.recycle();
		if (mHandleId == 0 || mContentId == 0 || mHandleId == mContentId) {
			throw new IllegalArgumentException("The handle and content attributes must refer to two different children.");
		}
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
		mOnDrawerOpenListener = onDrawerOpenListener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
		mOnDrawerCloseListener = onDrawerCloseListener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		if (mHandle == null || mContent == null) {
			throw new IllegalArgumentException("The handle and content attributes must refer to children.");
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
		// The content fills what the open drawer leaves beside the handle
		if (mVertical) {
			int h = Math.max(height - mHandle.getMeasuredHeight() - mTopOffset, 0);
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		} else {
			int w = Math.max(width - mHandle.getMeasuredWidth() - mTopOffset, 0);
			mContent.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	private int handleSize() {
		return mVertical ? mHandle.getMeasuredHeight() : mHandle.getMeasuredWidth();
	}

	private int closedPos() {
		return (mVertical ? getHeight() : getWidth()) - handleSize() + mBottomOffset;
	}

	private int openPos() {
		return mTopOffset;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pos = mHandlePos >= 0 ? mHandlePos : (mExpanded ? openPos() : closedPos());
		int hw = mHandle.getMeasuredWidth();
		int hh = mHandle.getMeasuredHeight();
		if (mVertical) {
			int left = (r - l - hw) / 2;
			mHandle.layout(left, pos, left + hw, pos + hh);
			mContent.layout(0, pos + hh, mContent.getMeasuredWidth(), pos + hh + mContent.getMeasuredHeight());
		} else {
			int top = (b - t - hh) / 2;
			mHandle.layout(pos, top, pos + hw, top + hh);
			mContent.layout(pos + hw, 0, pos + hw + mContent.getMeasuredWidth(), mContent.getMeasuredHeight());
		}
	}

	private int eventPos(MotionEvent ev) {
		return (int) (mVertical ? ev.getY() : ev.getX());
	}

	private int handlePos() {
		return mVertical ? mHandle.getTop() : mHandle.getLeft();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) return mTracking;
		// Only a touch on the handle moves the drawer
		if (ev.getX() < mHandle.getLeft() || ev.getX() >= mHandle.getRight()
				|| ev.getY() < mHandle.getTop() || ev.getY() >= mHandle.getBottom()) return false;
		if (mAnimator != null) mAnimator.cancel();
		mTracking = true;
		mDownPos = eventPos(ev);
		mTouchDelta = mDownPos - handlePos();
		mHandle.setPressed(true);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTracking) return false;
		int pos = eventPos(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				mHandlePos = Math.max(openPos(), Math.min(closedPos(), pos - mTouchDelta));
				requestLayout();
				break;
			case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				mHandle.setPressed(false);
				boolean tap = Math.abs(pos - mDownPos) < mTouchSlop;
				if (tap && mAllowSingleTap) {
					if (mAnimateOnClick) animateTo(!mExpanded);
					else settle(!mExpanded);
				} else {
					// A drag ends on the nearer side; a refused tap goes back where it was
					int current = mHandlePos >= 0 ? mHandlePos : handlePos();
					animateTo(tap ? mExpanded : current < (openPos() + closedPos()) / 2);
				}
				break;
		}
		return true;
	}

	private void animateTo(final boolean open) {
		int from = mHandlePos >= 0 ? mHandlePos : handlePos();
		mAnimator = ValueAnimator.ofInt(from, open ? openPos() : closedPos());
		mAnimator.setDuration(ANIMATION_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				mHandlePos = (Integer) animation.getAnimatedValue();
				requestLayout();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCanceled;
			@Override
			public void onAnimationCancel(Animator animation) {
				mCanceled = true;
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimator = null;
				if (!mCanceled) settle(open);
			}
		});
		mAnimator.start();
	}

	/**
	 * Puts the drawer fully open or closed and tells the listener when the state changed.
	 */
	private void settle(boolean open) {
		boolean changed = open != mExpanded;
		mExpanded = open;
		mHandlePos = -1;
		requestLayout();
		if (changed) {
			if (open && mOnDrawerOpenListener != null) mOnDrawerOpenListener.onDrawerOpened();
			if (!open && mOnDrawerCloseListener != null) mOnDrawerCloseListener.onDrawerClosed();
		}
	}
}
