package com.lanveria.customer.service.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A wheel of text items (see wheel.WheelView) filled by setData; the item in the middle row is the
 * selected one.
 */
public class WheelView extends com.lanveria.customer.service.widget.wheel.WheelView {

    private ArrayList<String> data;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
        setCurrentItem(0);
    }

    public String getSelectedText() {
        return itemCount() == 0 ? null : data.get(getCurrentItem());
    }

    @Override
    protected int itemCount() {
        // Also called from the super constructor, before data is set.
        return data == null ? 0 : data.size();
    }

    @Override
    protected String itemText(int index, boolean current) {
        return data.get(index);
    }
}
