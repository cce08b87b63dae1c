/*
 * Complaint screen whose only code supplies its pager adapter: a complaint tab followed by a
 * complaint history tab, both titled from string resources, with TabIds.COMPLAIN passed to the
 * shared tab adapter.
 */
package com.lanveria.customer.service.complain;

import android.support.v4.app.FragmentPagerAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.LanveriaKefuTabIndectorAdapter;
import com.lanveria.customer.service.utils.TabIds;

/**
 * 提交申诉界面
 *
 */
public class LanveriaKefuComlainActivity extends BaseComponentActivity {

    @Override
    protected FragmentPagerAdapter createPagerAdapter() {

        String label1 = getResources().getString(R.string.lanveria_kefu_complain);
        String label2 = getResources().getString(R.string.lanveria_kefu_complain_history);

        // The title array order sets the tab order, so the complaint form comes first and its
        // history second.
        return new LanveriaKefuTabIndectorAdapter(getSupportFragmentManager(), new String[] { label1, label2 },
                TabIds.COMPLAIN);
    }
}
