/*
 * Reports every single-tap release as handled, so a GestureDetector built with this listener
 * returns true once a tap completes.
 */
package ru.melritra.pandect;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SingleTapListener extends GestureDetector.SimpleOnGestureListener
{
    final MainActivity activity;

    SingleTapListener(final MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return true;
    }
}
