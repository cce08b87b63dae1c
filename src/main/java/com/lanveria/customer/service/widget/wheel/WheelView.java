package com.lanveria.customer.service.widget.wheel;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of items: a column of rows showing the items around the current one, which sits in the
 * middle row. Dragging moves the current item by one item per row height and a tap on a row
 * brings that row's item to the middle; the scrolling listeners hear each move start and finish.
 * A cyclic wheel wraps around its ends, any other stops at them.
 */
public class WheelView extends LinearLayout {

    private NumericWheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private int visibleItems;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    private final int touchSlop;
    private float downY;
    private int downItem;
    private boolean scrolling;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setVisibleItems(5);
    }

    /**
     * A shorter adapter (the days of a shorter month) moves the current item to its last item.
     */
    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        currentItem = Math.max(0, Math.min(currentItem, itemCount() - 1));
        refresh();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        refresh();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        removeAllViews();
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, padding, 0, padding);
            final int offset = i - count / 2;
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveBy(offset);
                }
            });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        refresh();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out-of-range items wrap on a cyclic wheel and are held at the ends on any other.
     */
    public void setCurrentItem(int index) {
        int count = itemCount();
        if (count == 0)
            return;
        currentItem = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        refresh();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    protected int itemCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /**
     * The text of an item; the current item also carries the adapter's label.
     */
    protected String itemText(int index, boolean current) {
        String label = adapter.getLabel();
        return current && label != null ? adapter.getItemText(index) + " " + label : adapter.getItemText(index);
    }

    private void refresh() {
        int count = itemCount();
        for (int i = 0; i < getChildCount(); i++) {
            int index = currentItem + i - visibleItems / 2;
            if (cyclic && count > 0)
                index = (index % count + count) % count;
            boolean current = i == visibleItems / 2;
            TextView row = (TextView) getChildAt(i);
            row.setText(index >= 0 && index < count ? itemText(index, current) : "");
            row.setTextColor(current ? Color.BLACK : Color.GRAY);
        }
    }

    private void moveBy(int offset) {
        setScrolling(true);
        setCurrentItem(currentItem + offset);
        setScrolling(false);
    }

    private void setScrolling(boolean started) {
        scrolling = started;
        for (OnWheelScrollListener listener : scrollingListeners) {
            if (started)
                listener.onScrollingStarted(this);
            else
                listener.onScrollingFinished(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            downItem = currentItem;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - downY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = event.getY();
            downItem = currentItem;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!scrolling)
                setScrolling(true);
            int rowHeight = Math.max(1, getHeight() / Math.max(1, visibleItems));
            setCurrentItem(downItem + Math.round((downY - event.getY()) / rowHeight));
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (scrolling)
                setScrolling(false);
            break;
        }
        return true;
    }
}
