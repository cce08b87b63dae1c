package com.lanveria.customer.service.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanveria.customer.service.comments.LanveriaKefuCommentsViewPagerFragment;
import com.lanveria.customer.service.complain.LanveriaKefuComplainViewPagerFragment;
import com.lanveria.customer.service.inform.LanveriaKefuInformViewPagerFragment;
import com.lanveria.customer.service.utils.TabIds;

/**
 * The pages of a feedback screen, one per title: page 0 is the form, page 1 the history. The
 * screen's TabIds picks the fragment class.
 */
public class LanveriaKefuTabIndectorAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    private final TabIds type;

    public LanveriaKefuTabIndectorAdapter(FragmentManager fm, String[] titles, TabIds type) {
        super(fm);
        this.titles = titles;
        this.type = type;
    }

    @Override
    public Fragment getItem(int position) {
        switch (type) {
        case COMMENTS:
            return LanveriaKefuCommentsViewPagerFragment.newInstance(position, 0, this);
        case COMPLAIN:
            return LanveriaKefuComplainViewPagerFragment.newInstance(position, 0);
        default:
            // mode 1: the history rows show the type with the "inform content" label
            return LanveriaKefuInformViewPagerFragment.newInstance(position, 1);
        }
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
