/*
 * Builds a horizontal group row in code with a left text, a right text that takes the leftover
 * width, and an arrow image set by the caller. getLeftTextView gives callers the left text so they
 * can style it directly.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The group row of a history list: a text on the left, one on the right and the open/closed arrow.
 */
public class ExpandedParentLayout extends LinearLayout {

    private final TextView leftText;
    private final TextView rightText;
    private final ImageView img;

    public ExpandedParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // 12dp in pixels on every side.
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER_VERTICAL);
        leftText = new TextView(context);
        rightText = new TextView(context);
        rightText.setGravity(Gravity.END);
        rightText.setPadding(padding, 0, padding, 0);
        img = new ImageView(context);
        addView(leftText);
        // Zero width with weight 1 makes rightText fill the space between leftText and img, which
        // keeps the arrow at the right edge.
        addView(rightText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(img);
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    public void setImg(int drawableRes) {
        img.setImageResource(drawableRes);
    }

    public TextView getLeftTextView() {
        return leftText;
    }
}
