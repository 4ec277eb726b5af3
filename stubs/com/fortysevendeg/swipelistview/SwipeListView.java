/*
 * Replacement for SwipeListView, written from the app's callers (NewsFragment, EventsFragment,
 * ChatFragment and their layouts). A ListView whose rows hold a back view (android:tag="back") under
 * a front view (android:tag="front"). Dragging a row's front view to the left opens it, leaving
 * offsetLeft pixels of the front visible and the back view's controls (right side) reachable;
 * dragging right, or tapping a front view while a row is open, closes it. A tap on a front view
 * (or performItemClick) reaches the listener's onClickFrontView(position). A row without a
 * "front" child uses the row itself as front and cannot be swiped. Only one row is open at a time;
 * a data change closes it.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeListView extends ListView {

    /**
     * Front and back views are found by these tags here; the real library finds them by the view
     * ids named in its XML attributes.
     */
    public static final String TAG_FRONT = "front";
    public static final String TAG_BACK = "back";

    private SwipeListViewListener swipeListViewListener;
    private float offsetLeft;
    private int openPosition = INVALID_POSITION;

    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View swipingFront;
    private float startTranslation;
    private boolean swiping;

    private ListAdapter observedAdapter;
    private final DataSetObserver closeOnChange = new DataSetObserver() {
        @Override
        public void onChanged() {
            openPosition = INVALID_POSITION;
        }

        @Override
        public void onInvalidated() {
            openPosition = INVALID_POSITION;
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFrontClicked(position);
            }
        });
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        this.swipeListViewListener = listener;
    }

    /** Width of the front view left visible when a row is open. */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(closeOnChange);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(closeOnChange);
        }
        openPosition = INVALID_POSITION;
        super.setAdapter(adapter);
    }

    /** Closes the open row, if any. */
    public void closeOpenedItems() {
        // Rows snap back at once with no animation, unlike the real view, which animates them
        // closed.
        openPosition = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View front = frontOf(getChildAt(i));
            if (front != null) {
                front.setTranslationX(0);
            }
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            final int position = getFirstVisiblePosition() + i;
            View front = frontOf(row);
            if (front == null) {
                continue;
            }
            front.setTranslationX(position == openPosition ? -openDistance(row) : 0);
            if (front != row) {
                front.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFrontClicked(getPositionForView(v));
                    }
                });
            }
        }
    }

    private void onFrontClicked(int position) {
        if (openPosition != INVALID_POSITION) {
            closeOpenedItems();
        } else if (position != INVALID_POSITION && swipeListViewListener != null) {
            // Only front-view taps reach the listener here; the real library also reports
            // back-view taps through onClickBackView.
            swipeListViewListener.onClickFrontView(position - getHeaderViewsCount());
        }
    }

    private static View frontOf(View row) {
        if (row == null) {
            return null;
        }
        View front = row.findViewWithTag(TAG_FRONT);
        return front != null ? front : row;
    }

    private static boolean hasBack(View row) {
        return row.findViewWithTag(TAG_FRONT) != null && row.findViewWithTag(TAG_BACK) != null;
    }

    private float openDistance(View row) {
        return Math.max(0, row.getWidth() - offsetLeft);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping && startsSwipe(ev)) {
            swiping = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (action == MotionEvent.ACTION_MOVE && !swiping && startsSwipe(ev)) {
            swiping = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        View row = getChildAt(downPosition - getFirstVisiblePosition());
        float distance = row != null ? openDistance(row) : 0;
        float translation = Math.max(-distance, Math.min(0, startTranslation + ev.getX() - downX));
        if (action == MotionEvent.ACTION_MOVE) {
            swipingFront.setTranslationX(translation);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean open = distance > 0 && translation < -distance / 2;
            if (open && openPosition != downPosition) {
                closeOpenedItems();
            }
            // Opening or closing a row calls no listener method here; the real listener also gets
            // onOpened, onClosed and the start and move callbacks.
            openPosition = open ? downPosition : INVALID_POSITION;
            swipingFront.setTranslationX(open ? -distance : 0);
            swiping = false;
            swipingFront = null;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        swiping = false;
        downX = ev.getX();
        downY = ev.getY();
        downPosition = pointToPosition((int) downX, (int) downY);
        View row = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
        swipingFront = row != null && hasBack(row) ? frontOf(row) : null;
        startTranslation = swipingFront != null ? swipingFront.getTranslationX() : 0;
    }

    private boolean startsSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return swipingFront != null && dx > touchSlop && dx > dy;
    }
}
