/*
 * Bottom-anchored dialog with one wheel of five advice-type labels; tapping OK hands the selected
 * label text to OnTypeSelectedListener and dismisses the dialog. onCreate sets the layout, then
 * setupViews sizes the window and finds the views, then populateWheel fills the wheel, which needs
 * typeWheel from setupViews. The labels come from the same string resources as the first five
 * AdviseType labels, so the returned text can be mapped back with AdviseType.fromLabel.
 */
package com.lanveria.customer.service.comments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.widget.WheelView;

import java.util.ArrayList;

public class TypePickerDialog extends AlertDialog implements View.OnClickListener {

    /**
     * May be null; onClick then just dismisses without reporting a choice.
     */
    private OnTypeSelectedListener listener;

    private WheelView typeWheel;
    private Button okButton;
    private TextView titleView;
    /**
     * Source of the label resources and of the focused view whose keyboard show() hides.
     */
    private Activity activity;

    public TypePickerDialog(Activity activity, OnTypeSelectedListener callBack) {
        super(activity, R.style.lanveria_kefu_dialog);
        this.listener = callBack;
        this.activity = activity;
    }

    private void populateWheel() {

        // 填充意见类型滚轮
        typeWheel.setData(buildTypeList());
    }

    /**
     * 生成一个type列表
     */
    private ArrayList<String> buildTypeList() {

        // Wheel positions follow this order, type1 at index 0 through type5 at index 4; the
        // EXCEPTION hint is not added, so the wheel never offers it.
        String type1 = activity.getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type1);
        String type2 = activity.getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type2);
        String type3 = activity.getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type3);
        String type4 = activity.getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type4);
        String type5 = activity.getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type5);

        ArrayList<String> tempList = new ArrayList<String>();
        tempList.add(type1);
        tempList.add(type2);
        tempList.add(type3);
        tempList.add(type4);
        tempList.add(type5);

        return tempList;
    }

    private void setupViews() {
        // 设置dialog的宽高和弹出位置
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.windowAnimations = R.style.lanveria_kefu_timer_picker;

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        // Tapping outside cancels without calling the listener, because only the OK button reports
        // a choice.
        setCanceledOnTouchOutside(true);// 设置弹窗以外点击后对话框销毁
        typeWheel = (WheelView) findViewById(R.id.lanveria_kefu_dialog_inform_type);
        titleView = (TextView) findViewById(R.id.lanveria_kefu_dialog_picker_title);
        okButton = (Button) findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn);
        okButton.setOnClickListener(this);

        titleView.setText(R.string.lanveria_kefu_picker_dialog_comment_type_title);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.lanveria_kefu_dialog_picker_ok_btn) {
            // Passes the displayed label string, not an AdviseType code.
            if (listener != null)
                listener.onTypeSelected(typeWheel.getSelectedText());

            // 销毁对话框
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, since findViewById searches it.
        setContentView(R.layout.lanveria_kefu_dialog_inform_type_picker);

        setupViews();
        populateWheel();
    }

    @Override
    public void show() {

        try {
            // getCurrentFocus returns null when nothing has focus; the exception that follows is
            // caught and printed, and the dialog is still shown.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.show();
    }

    public interface OnTypeSelectedListener {
        /**
         * Receives the label text exactly as shown on the wheel.
         */
        public void onTypeSelected(String type);
    }
}
