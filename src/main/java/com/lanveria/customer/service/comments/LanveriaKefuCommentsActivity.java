/*
 * Feedback screen whose only code supplies its pager adapter: two tabs titled with the two comment
 * tip strings, with TabIds.COMMENTS passed to the shared tab adapter.
 */
package com.lanveria.customer.service.comments;

import android.support.v4.app.FragmentPagerAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.LanveriaKefuTabIndectorAdapter;
import com.lanveria.customer.service.utils.TabIds;

/**
 * 提交意见页面
 *
 */
public class LanveriaKefuCommentsActivity extends BaseComponentActivity {

    @Override
    protected FragmentPagerAdapter createPagerAdapter() {

        String label1 = getResources().getString(R.string.lanveria_kefu_comment_tips1);
        String label2 = getResources().getString(R.string.lanveria_kefu_comment_tips2);
        // Titles are read fresh from resources on each call, and the array order is the tab order,
        // so label1 titles the first tab.
        return new LanveriaKefuTabIndectorAdapter(getSupportFragmentManager(), new String[] { label1, label2 }, TabIds.COMMENTS);
    }
}
