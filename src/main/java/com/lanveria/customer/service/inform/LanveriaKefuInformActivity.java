package com.lanveria.customer.service.inform;

import android.support.v4.app.FragmentPagerAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.LanveriaKefuTabIndectorAdapter;
import com.lanveria.customer.service.utils.TabIds;

/**
 * 举报页面: a new report first, the report history second.
 */
public class LanveriaKefuInformActivity extends BaseComponentActivity {

    @Override
    protected FragmentPagerAdapter createPagerAdapter() {
        String label1 = getResources().getString(R.string.lanveria_kefu_inform);
        String label2 = getResources().getString(R.string.lanveria_kefu_inform_history);
        return new LanveriaKefuTabIndectorAdapter(getSupportFragmentManager(), new String[] { label1, label2 },
                TabIds.INFORM);
    }

    /**
     * Shows or hides the dot on the history tab of the screen.
     */
    public void updateUnreadHint(LanveriaKefuInformActivity activity, boolean shown) {
        activity.setUnreadCount(shown ? -1 : 0);
    }

    /**
     * The label of the report type that needs a screenshot.
     */
    public String getScreenshotRequiredType() {
        return InformTypeResolver.OFFENSIVE_PROFILE.toString();
    }
}
