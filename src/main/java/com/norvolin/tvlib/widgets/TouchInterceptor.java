/*
 * Drag state lives in mSrcPos. When a down event lands inside a row's dragger view,
 * onInterceptTouchEvent sets mSrcPos and returns true, so the list takes the rest of the gesture
 * in onTouchEvent. There mDragPos follows the finger row by row until an up or cancel event resets
 * mSrcPos to INVALID_POSITION.
 */
package com.norvolin.tvlib.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.norvolin.tvlib.R;

/**
 * A ListView whose rows can be dragged by their dragger view. A drag ends on the row last
 * passed over, and a drop onto another row goes to the DropListener. Near the top or bottom
 * edge the list scrolls on.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    /**
     * INVALID_POSITION here means no drag is in progress. mDragPos is the last row the finger was
     * over.
     */
    private int mSrcPos = INVALID_POSITION;
    private int mDragPos;
    private final Rect mRect = new Rect();

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A drag can start only after a DropListener has been set, so onTouchEvent never calls a
        // null listener.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int pos = pointToPosition(x, y);
            if (pos != INVALID_POSITION) {
                View item = getChildAt(pos - getFirstVisiblePosition());
                View dragger = item.findViewById(R.id.dragger);
                if (dragger != null) {
                    dragger.getDrawingRect(mRect);
                    // getDrawingRect gives the rectangle in the dragger's own coordinates; the
                    // offset turns it into list coordinates so it can be compared with the touch
                    // point.
                    offsetDescendantRectToMyCoords(dragger, mRect);
                    if (mRect.contains(x, y)) {
                        mSrcPos = mDragPos = pos;
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mSrcPos == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        int pos = pointToPosition((int) ev.getX(), y);
        // Over a divider or outside the rows no position is found, so the previous row is kept as
        // the target.
        if (pos != INVALID_POSITION) {
            mDragPos = pos;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // For a list 600 px high the edge band is 100 px, so each move inside the top band
                // scrolls the list up by 25 px.
                int edge = getHeight() / 6;
                if (y < edge) {
                    scrollListBy(-edge / 4);
                } else if (y > getHeight() - edge) {
                    scrollListBy(edge / 4);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Dropping onto the starting row reports nothing.
                if (mDragPos != mSrcPos) {
                    mDropListener.drop(mSrcPos, mDragPos);
                }
                mSrcPos = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_CANCEL:
                mSrcPos = INVALID_POSITION;
                break;
        }
        // The event is consumed even during a drag, so the list itself never scrolls or clicks.
        return true;
    }
}
