/*
 * Feeds a FragmentPagerAdapter from a fixed list of pages: getCount is the list size and getItem
 * casts the element at the position to Fragment.
 */
package com.ellavio.nemt_disptach_hospic_premium.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class InitPagerAdapter extends FragmentPagerAdapter {

    /**
     * Any element that is not a Fragment fails the cast in getItem.
     */
    private final List fragments;

    public InitPagerAdapter(FragmentManager fm, List fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
