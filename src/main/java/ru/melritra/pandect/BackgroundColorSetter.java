/*
 * Wraps one view's background-color change in a Runnable, so setBackgroundColor happens only when
 * something calls run.
 */
package ru.melritra.pandect;

import android.view.View;

class BackgroundColorSetter implements Runnable {
    final EventsActivity activity;
    final View view;
    final int color;

    BackgroundColorSetter(EventsActivity activity, View view, int color) {
        this.activity = activity;
        this.view = view;
        this.color = color;
    }

    @Override
    public void run() {
        view.setBackgroundColor(color);
    }
}
