/*
 * Builds a vertical column in code, with one text row per record field and an action button last.
 * Every setter changes only the text or visibility of its own row. Callers pick which rows to show
 * for each kind of record.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The open part of a history row: number, id, title, the type label with the content, e-mail,
 * phone, the reply and an action button (hidden until setActionButton shows it).
 */
public class ExpandedChildLayout extends LinearLayout {

    /**
     * These initializers run right after super(context, attrs), so getContext already works, and
     * their addView calls fix the row order from top to bottom before the constructor body runs.
     */
    private final TextView num = addText();
    private final TextView id = addText();
    private final TextView title = addText();
    private final TextView typeLabel = addText();
    private final TextView content = addText();
    private final TextView email = addText();
    private final TextView phone = addText();
    private final TextView callBack = addText();
    private final Button actionButton = new Button(getContext());

    public ExpandedChildLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 12dp in pixels, e.g. 36 px at density 3. The top edge is left unpadded.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, padding);
        actionButton.setVisibility(GONE);
        // Added after all the initializer rows, so the button always sits at the bottom.
        addView(actionButton);
    }

    private TextView addText() {
        TextView text = new TextView(getContext());
        addView(text);
        return text;
    }

    public void setTitleComponentVisible(boolean visible) {
        title.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTypeLabel(boolean visible, String label) {
        typeLabel.setVisibility(visible ? VISIBLE : GONE);
        // The label is set even when the row is hidden, so a later call that shows it needs the
        // same text passed again.
        typeLabel.setText(label);
    }

    /**
     * Hides the number and id rows, leaving the type label and the content.
     */
    public void setOnlyShowTypeComponent(boolean only) {
        // The type label and content rows are not touched. Passing false shows the number and id
        // rows again.
        num.setVisibility(only ? GONE : VISIBLE);
        id.setVisibility(only ? GONE : VISIBLE);
    }

    public void setActionButton(boolean visible, String text, View.OnClickListener listener) {
        // With visible false, the text and listener are still replaced, so a hidden button keeps
        // the last listener given.
        actionButton.setVisibility(visible ? VISIBLE : GONE);
        actionButton.setText(text);
        actionButton.setOnClickListener(listener);
    }

    public void setNum(String text) {
        num.setText(text);
    }

    /**
     * The record's id as text; View.setId(int) stays the view's own id.
     */
    public void setId(String text) {
        id.setText(text);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setContent(String text) {
        content.setText(text);
    }

    public void setEmailVisible(boolean visible) {
        email.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setEmail(String text) {
        email.setText(text);
    }

    public void setPhoneVisible(boolean visible) {
        phone.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPhoneNum(String text) {
        phone.setText(text);
    }

    public void setCallBack(CharSequence text) {
        callBack.setText(text);
    }
}
