package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galsato.paramicolegio.ciudaddelmar.fragments.events.BaseEventFragment;

import java.util.List;

/**
 * One page per tab of the appointment screen (detail, description and, when there is one, map),
 * in the order of the action bar tabs.
 */
public class EventViewPagerAdapter extends FragmentPagerAdapter {

    private List<BaseEventFragment> fragments;

    public EventViewPagerAdapter(FragmentManager fm, List<BaseEventFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }
}
