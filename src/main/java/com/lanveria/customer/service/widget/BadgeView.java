package com.lanveria.customer.service.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red badge on the top right corner of a target view: a count, or a plain dot for -1. It starts
 * hidden.
 */
public class BadgeView extends TextView {

    private final int dotSize;

    public BadgeView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        dotSize = (int) (8 * density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setPadding(dotSize / 2, 0, dotSize / 2, 0);
        setLayoutParams(new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.END));
        setVisibility(GONE);
    }

    /**
     * Puts the badge over the target. A target whose parent is not a FrameLayout is first wrapped in
     * one that takes the target's place.
     */
    public void setTargetView(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent == null || parent == getParent())
            return;
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        if (!(parent instanceof FrameLayout)) {
            FrameLayout frame = new FrameLayout(getContext());
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeViewAt(index);
            frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            parent.addView(frame, index, params);
            parent = frame;
        }
        parent.addView(this);
    }

    /**
     * -1 shows a dot, any other count its number.
     */
    public BadgeView setBadgeCount(int count) {
        setText(count < 0 ? "" : String.valueOf(count));
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = count < 0 ? dotSize : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = count < 0 ? dotSize : ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);
        return this;
    }

    public BadgeView setBadgeShown(boolean shown) {
        setVisibility(shown ? VISIBLE : GONE);
        return this;
    }

    public boolean isBadgeShown() {
        return getVisibility() == VISIBLE;
    }
}
