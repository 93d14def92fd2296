package ru.melritra.pandect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the command buttons: page 0 holds engine and protection, page 1 preheater and trunk.
 * Its views are handed to the "CAR" MainFragment, which binds them.
 */
public class EventFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int position = getArguments().getInt("item_position");
        View view = inflater.inflate(position == 0 ? R.layout.page_engine : R.layout.page_preheater, container, false);
        MainFragment car = (MainFragment) getFragmentManager().findFragmentByTag("CAR");
        car.bindPageViews(view, position);
        return view;
    }
}
