package com.lanveria.customer.service.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.model.AppealDomain;
import com.lanveria.customer.service.utils.UnreadMenuManager;
import com.lanveria.customer.service.widget.BadgeView;

/**
 * Base of the feedback screens: a tab strip over a pager showing the pages of createPagerAdapter(),
 * page 0 the form and page 1 the history. It keeps the flag that the history must be loaded again
 * and shows the unread count on the history tab.
 */
public abstract class BaseComponentActivity extends FragmentActivity {

    private static final int HISTORY_PAGE = 1;

    private ViewPager pager;
    private LinearLayout tabs;
    private BadgeView unreadBadge;
    private boolean needRefreshHistory;
    private UnreadMenuManager unreadMenuManager;
    /** The complaint the history hands to the form to be filed again. */
    private AppealDomain reComplainEntry;

    protected abstract FragmentPagerAdapter createPagerAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanveria_kefu_component_activity);
        tabs = (LinearLayout) findViewById(R.id.lanveria_kefu_tabs);
        pager = (ViewPager) findViewById(R.id.lanveria_kefu_pager);
        FragmentPagerAdapter adapter = createPagerAdapter();
        pager.setAdapter(adapter);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(this);
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            tab.setTextColor(getResources().getColorStateList(R.color.lanveria_kefu_tab_text));
            final int page = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        selectTab(0);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++)
            tabs.getChildAt(i).setSelected(i == position);
    }

    /**
     * Listeners are added, not replaced: a screen's form and history pages each register one.
     */
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public void setCurrentPage(int page) {
        pager.setCurrentItem(page);
    }

    public boolean needRefreshHistory() {
        return needRefreshHistory;
    }

    public void setNeedRefreshHistory(boolean needRefresh) {
        needRefreshHistory = needRefresh;
    }

    /**
     * Shows the count on the history tab, -1 a dot; 0 hides it.
     */
    public void setUnreadCount(int count) {
        if (unreadBadge == null) {
            unreadBadge = new BadgeView(this);
            unreadBadge.setTargetView(tabs.getChildAt(HISTORY_PAGE));
        }
        unreadBadge.setBadgeCount(count).setBadgeShown(count != 0);
    }

    public UnreadMenuManager getUnreadMenuManager() {
        if (unreadMenuManager == null)
            unreadMenuManager = new UnreadMenuManager(this);
        return unreadMenuManager;
    }

    public AppealDomain getReComplainEntry() {
        return reComplainEntry;
    }

    public void setReComplainEntry(AppealDomain entry) {
        reComplainEntry = entry;
    }
}
