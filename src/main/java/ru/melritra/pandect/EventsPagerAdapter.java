package ru.melritra.pandect;

import android.os.Bundle;
import android.support.v4.app.ad;
import android.support.v4.app.ao;
import android.support.v4.app.t;

/**
 * Pager adapter whose pages are each a fresh EventFragment.
 */
public class EventsPagerAdapter extends ao {

    public EventsPagerAdapter(ad fm) {
        super(fm);
    }

    @Override
    public t a(int i) {
        // A new fragment is built on every call, and none is cached here.
        t fragment = new EventFragment();
        Bundle args = new Bundle();
        // The page only needs its own position
        args.putInt("item_position", i);
        fragment.g(args);
        return fragment;
    }

    @Override
    public int b() {
        // Two pages
        return 2;
    }
}
