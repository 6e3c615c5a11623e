/*
 * Runs one drag per touch gesture. ACTION_DOWN records the row under the finger and its child
 * view, ACTION_MOVE passes the finger position to the DragListener, and ACTION_UP uses the final
 * point to choose between removing the row and dropping it on another. mStartPosition is the
 * shared state: INVALID_POSITION means no drag is under way. A gesture that starts on no row falls
 * through to ListView's own touch handling.
 */
package com.evrilio.EvrilioOpenDoor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows are dragged with the finger: a row dropped on another moves there, and a row
 * released off the left or right edge is removed.
 */
public class DragNDropListView extends ListView {

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;
	private int mStartPosition = INVALID_POSITION;
	private View mDragView;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartPosition = pointToPosition(x, y);
			if (mStartPosition == INVALID_POSITION) {
				break;
			}
			// Positions are adapter positions, but getChildAt indexes only the visible children.
			// For example, with positions 5 to 9 on screen, touching position 7 picks child 2.
			mDragView = getChildAt(mStartPosition - getFirstVisiblePosition());
			if (mDragListener != null) {
				mDragListener.onStartDrag(mDragView);
			}
			// Returning true claims the gesture, so the later MOVE and UP events come to this
			// view.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mStartPosition == INVALID_POSITION) {
				break;
			}
			if (mDragListener != null) {
				mDragListener.onDrag(x, y, this);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mStartPosition == INVALID_POSITION) {
				break;
			}
			if (mDragListener != null) {
				mDragListener.onStopDrag(mDragView);
			}
			int from = mStartPosition;
			// The drag is cleared before the remove or drop callbacks run, so the next ACTION_DOWN
			// starts fresh even if a callback throws.
			mStartPosition = INVALID_POSITION;
			// A cancelled gesture stops the drag without moving or removing anything.
			if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
				return true;
			}
			// x is relative to this view, so a release left of 0 or past the width means the row
			// was dragged off a side, and the start row is removed. y is not checked for this.
			if (x < 0 || x > getWidth()) {
				if (mRemoveListener != null) {
					mRemoveListener.onRemove(from);
				}
			} else {
				int to = pointToPosition(x, y);
				// A release inside the width but over no row, such as below the last one, leaves
				// the list unchanged.
				if (to != INVALID_POSITION && mDropListener != null) {
					mDropListener.onDrop(from, to);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
