/*
 * Supplies a two-page pager in which each page is a new EventFragment that receives its index in
 * the item_position argument.
 */
package ru.melritra.pandect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class EventsPagerAdapter extends FragmentPagerAdapter {

    public EventsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * FragmentPagerAdapter calls this only when it has no fragment for an index yet, and i is 0 or
     * 1.
     */
    @Override
    public Fragment getItem(int i) {
        Fragment fragment = new EventFragment();
        Bundle args = new Bundle();
        // The page only needs its own position
        args.putInt("item_position", i);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // Two pages
        return 2;
    }
}
