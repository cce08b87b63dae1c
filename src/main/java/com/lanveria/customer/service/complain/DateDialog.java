/*
 * Bottom-anchored dialog of five wheels for picking a year, month, day, hour and minute, returned
 * as a Date through DateSelectedListener when OK is tapped. onCreate sets the layout, bindViews
 * sizes the window and finds the views, then setupWheels builds the adapters and moves each wheel
 * to the current time. A config flag read at construction decides whether year or day comes first;
 * in the day-first layout the year and day wheels swap adapters and titles, so every read of those
 * two wheels branches on that flag. Finishing a scroll on the year-bearing or month wheel rebuilds
 * the day adapter so the day range fits the month.
 */
package com.lanveria.customer.service.complain;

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
import com.lanveria.customer.service.main.Conversation;
import com.lanveria.customer.service.widget.wheel.NumericWheelAdapter;
import com.lanveria.customer.service.widget.wheel.OnWheelScrollListener;
import com.lanveria.customer.service.widget.wheel.WheelView;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间日期选择对话框
 *
 */
public class DateDialog extends AlertDialog implements View.OnClickListener {

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    /**
     * Despite the layout ids, R.id.min holds hourWheel (hourAdapter) and R.id.sec holds
     * minuteWheel (minAdapter).
     */
    private WheelView hourWheel;
    private WheelView minuteWheel;

    private NumericWheelAdapter yearAdapter;
    private NumericWheelAdapter monthAdapter;
    private NumericWheelAdapter dayAdapter;
    private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minAdapter;
    private TextView yearTitle;
    private TextView dayTitle;
    /**
     * Year item 0 is baseYear; items are offsets from it, and currentDate adds it back.
     */
    private final int baseYear = 2004;

    private DateDialog.DateSelectedListener listener;

    private Activity activity;

    private Button okButton;

    private OnWheelScrollListener scrollListener;
    /**
     * When false, yearWheel shows days and dayWheel shows years, along with swapped titles.
     */
    private boolean yearFirst = true;

    public DateDialog(Activity activity, DateSelectedListener callBack) {
        super(activity, R.style.lanveria_kefu_dialog);
        listener = callBack;
        this.activity = activity;
        // Read once here, so a config change only takes effect in a dialog created afterwards.
        yearFirst = Conversation.getActiveInstance().getConfig().isYearFirst();
    }

    private void setupWheels() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added to get 1 to 12.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        // This runs before the month wheel is filled, since it also builds the first day adapter
        // for the current month.
        setupDateWheels(year, month);

        monthAdapter = new NumericWheelAdapter(getContext(), 1, 12, "%02d");
        monthAdapter.setLabel(activity.getString(R.string.lanveria_kefy_time_picker_date_month));
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setCyclic(true);

        // Hours run from 0 to 23 and minutes from 0 to 59, each item its own value.
        hourAdapter = new NumericWheelAdapter(getContext(), 0, 23, "%02d");
        hourAdapter.setLabel(activity.getString(R.string.lanveria_kefy_time_picker_date_hour));
        hourWheel.setViewAdapter(hourAdapter);
        hourWheel.setCyclic(true);

        minAdapter = new NumericWheelAdapter(getContext(), 0, 59, "%02d");
        minAdapter.setLabel(activity.getString(R.string.lanveria_kefy_time_picker_date_min));
        minuteWheel.setViewAdapter(minAdapter);
        minuteWheel.setCyclic(true);

        // 设置可见项目的多少

        yearWheel.setVisibleItems(7);
        monthWheel.setVisibleItems(7);
        dayWheel.setVisibleItems(7);
        hourWheel.setVisibleItems(7);
        minuteWheel.setVisibleItems(7);

        // Whichever wheel holds yearAdapter gets year - baseYear, so year baseYear + 6 lands on
        // item 6; the day-bearing wheel gets day - 1.
        if (yearFirst) {
            yearWheel.setCurrentItem(year - baseYear);
            dayWheel.setCurrentItem(day - 1);
        } else {
            dayWheel.setCurrentItem(year - baseYear);
            yearWheel.setCurrentItem(day - 1);
        }
        // Month items are 0-based, so month 1 sits at item 0.
        monthWheel.setCurrentItem(month - 1);

        hourWheel.setCurrentItem(hour);
        minuteWheel.setCurrentItem(min);

        // After the year or month wheel stops, puts a fresh dayAdapter sized to that month on the
        // day wheel.
        scrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                int month = monthWheel.getCurrentItem() + 1;
                // The year is read from whichever wheel carries yearAdapter.
                int year = (yearFirst ? yearWheel : dayWheel).getCurrentItem() + baseYear;
                updateDayAdapter(year, month, -1);
            }
        };
        (yearFirst ? yearWheel : dayWheel).addScrollingListener(scrollListener);
        monthWheel.addScrollingListener(scrollListener);
    }

    private void setupDateWheels(int year, int month) {
        // No format is given, so years show as plain numbers from baseYear to the current year.
        yearAdapter = new NumericWheelAdapter(getContext(), baseYear, year);
        yearAdapter.setLabel(activity.getString(R.string.lanveria_kefy_time_picker_date_year));
        updateDayAdapter(year, month, -1);
        dayAdapter.setLabel(activity.getString(R.string.lanveria_kefy_time_picker_date_day));
        if (yearFirst) {
            yearWheel.setViewAdapter(yearAdapter);
            dayWheel.setViewAdapter(dayAdapter);
        } else {
            // In the day-first layout the titles are swapped too, so each label matches the
            // adapter under it.
            yearTitle.setText(activity.getString(R.string.lanveria_kefy_time_picker_date_day));
            dayTitle.setText(activity.getString(R.string.lanveria_kefy_time_picker_date_year));
            yearWheel.setViewAdapter(dayAdapter);
            dayWheel.setViewAdapter(yearAdapter);
        }
        yearWheel.setCyclic(true);
        dayWheel.setCyclic(true);
    }

    /**
     * A day of -1 sizes the wheel with daysInMonth; any other value is taken as the last day.
     * Every call in this class passes -1, and each call builds a new adapter and installs it on
     * the day-bearing wheel.
     */
    private void updateDayAdapter(int year, int month, int day) {
        if (day == -1) {
            int dayCount = daysInMonth(year, month);
            dayAdapter = new NumericWheelAdapter(getContext(), 1, dayCount, "%02d");
        } else {
            dayAdapter = new NumericWheelAdapter(getContext(), 1, day, "%02d");
        }
        dayAdapter.setLabel(activity.getString(R.string.lanveria_kefy_time_picker_date_day));
        (yearFirst ? dayWheel : yearWheel).setViewAdapter(dayAdapter);
    }

    /** 获得年月一共有几天 */
    private int daysInMonth(int year, int month) {
        // A year divisible by 4 counts as leap, so month 2 gives 29 days then and 28 otherwise.
        boolean leapYear = year % 4 != 0 ? false : true;
        switch (month) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            return 31;
        case 2:
            if (leapYear) {
                return 29;
            } else {
                return 28;
            }
        default:
            // Reached for months 4, 6, 9 and 11.
            return 30;
        }
    }

    private void bindViews() {

        // 设置dialog的宽高和弹出位置
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.windowAnimations = R.style.lanveria_kefu_timer_picker;

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        setCanceledOnTouchOutside(true);// 设置弹窗以外点击后对话框销毁

        yearTitle = (TextView) findViewById(R.id.lanveria_kefu_wheelview_title_year);
        dayTitle = (TextView) findViewById(R.id.lanveria_kefu_wheelview_title_day);
        yearWheel = (WheelView) findViewById(R.id.year);
        monthWheel = (WheelView) findViewById(R.id.month);
        dayWheel = (WheelView) findViewById(R.id.day);
        // The hour and minute wheels come from the min and sec ids, as the field comment above
        // describes.
        hourWheel = (WheelView) findViewById(R.id.min);
        minuteWheel = (WheelView) findViewById(R.id.sec);
        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
    }

    /**
     * Uses Date(year - 1900, month0, day, hour, minute). The month item is already 0-based, the day
     * item adds 1, and the hour and minute items are their values. Items 20, 2, 14, 13, 30 give
     * 2024-03-15 13:30; seconds are 0.
     */
    private Date currentDate() {

        if (yearFirst) {
            return new Date(yearWheel.getCurrentItem() + baseYear - 1900, monthWheel.getCurrentItem(),
                    dayWheel.getCurrentItem() + 1, hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());
        } else {
            // In the day-first layout dayWheel carries the year item and yearWheel the day item,
            // so the two reads trade places.
            return new Date(dayWheel.getCurrentItem() + baseYear - 1900, monthWheel.getCurrentItem(),
                    yearWheel.getCurrentItem() + 1, hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());
        }
    }

    @Override
    public void onClick(View v) {

        // The date is read and reported before dismissing; without a listener the dialog still
        // closes.
        if (v.getId() == R.id.btn_ok) {
            Date selectedDate = currentDate();
            if (listener != null)
                listener.onDateSet(selectedDate);

            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanveria_kefu_dialog_timer_picker);

        // bindViews must run first, since setupWheels and setupDateWheels use the wheels and
        // titles it finds.
        bindViews();
        setupWheels();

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

    /**
     * 返回日期对象的回调接口
     */
    public interface DateSelectedListener {
        /**
         * Called at most once per OK tap, before the dialog dismisses.
         */
        public void onDateSet(Date date);
    }
}
