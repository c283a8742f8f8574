/*
 * A ListView that tells item swipes apart from taps. The constructor installs its own touch,
 * item-click and long-click listeners on the superclass. The public setters are overridden to
 * store the caller's listeners in fields, which those installed listeners then call. Each touch
 * goes first to the caller's touch listener and, if that does not consume it, to a SwipeDetector.
 * When an item click or long click then fires and the detector reports a swipe, the swipe listener
 * gets the detector's action instead of the plain click listener.
 */
package com.dortevex.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SwipeListView extends ListView {

    OnItemSwipeListener mOnItemSwipeListener;

    AdapterView.OnItemClickListener  mOnItemClickListener;
    AdapterView.OnItemLongClickListener  mOnItemLongClickListener;
    OnTouchListener mOnTouchListener;

    /**
     * Created with the field, so swipes are tracked from construction.
     */
    SwipeDetector swipeDetector = new SwipeDetector();

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        super.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean res = false;
                if (mOnTouchListener != null){
                    res = mOnTouchListener.onTouch(view, motionEvent);
                }
                // The detector only sees events the caller's listener did not consume, so a
                // listener returning true hides swipes from it.
                if (!res && swipeDetector != null) {
                    res = swipeDetector.onTouch(view, motionEvent);
                }

                return res;
            }
        });

        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A swipe outranks the click only when a swipe listener is set. Otherwise even a
                // swiped item reaches the click listener.
                if (mOnItemSwipeListener != null && swipeDetector.swipeDetected()) {
                    mOnItemSwipeListener.onItemSwipe(parent, view, position, id, swipeDetector.getAction());
                } else if (mOnItemClickListener != null){
                    mOnItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });

        super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemSwipeListener != null && swipeDetector.swipeDetected()) {
                    // The swipe listener's return value decides whether the long click counts as
                    // consumed.
                    return mOnItemSwipeListener.onItemSwipe(parent, view, position, id, swipeDetector.getAction());
                } else if (mOnItemLongClickListener != null){
                    return mOnItemLongClickListener.onItemLongClick(parent, view, position, id);
                }

                // Unconsumed when neither listener is set.
                return false;
            }
        });
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        // Stored rather than passed to super, so the dispatching listener installed in the
        // constructor stays in place.
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        // Kept in a field; the wrapper calls it before the swipe detector sees the event.
        mOnTouchListener = onTouchListener;
    }

    public void setOnItemSwipeListener(OnItemSwipeListener onItemSwipeListener) {
        if (swipeDetector == null) {
            swipeDetector = new SwipeDetector();
            super.setOnTouchListener(swipeDetector);
        }

        mOnItemSwipeListener = onItemSwipeListener;
    }

    public interface OnItemSwipeListener{
        public boolean onItemSwipe (AdapterView<?> parent, View view, int position, long id, SwipeDetector.Action action);
    }
}
