package com.lanveria.customer.service.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One input row of a form. The row's EditText is the first one declared inside it in the layout.
 * The row is valid when its text is not empty and the input listener, if one is set, accepts it;
 * every change of the text is handed to the listener at once.
 */
public class LanveriaValiditedItemLayout extends LinearLayout implements TextWatcher {

    private EditText editText;
    private InputListener listener;

    public LanveriaValiditedItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount() && editText == null; i++) {
            if (getChildAt(i) instanceof EditText)
                editText = (EditText) getChildAt(i);
        }
        editText.addTextChangedListener(this);
    }

    public EditText getEidtText() {
        return editText;
    }

    public void setEditText(String text) {
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public boolean isValid() {
        String text = getText();
        return !TextUtils.isEmpty(text) && (listener == null || listener.validateInput(getId(), text));
    }

    public void setInputListener(InputListener listener) {
        this.listener = listener;
    }

    /**
     * Colours the row's texts, e.g. red for a field that must be changed.
     */
    public void setItemColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextView)
                ((TextView) getChildAt(i)).setTextColor(color);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (listener != null)
            listener.onInputChanged(s);
    }

    public interface InputListener {
        /**
         * @param viewId
         *            the id of the row (not of its EditText)
         */
        boolean validateInput(int viewId, String text);

        void onInputChanged(Editable editable);
    }
}
