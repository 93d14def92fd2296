/*
 * Watches touches on a list. When the gesture detector reports a gesture over a child view, it
 * closes the activity's drawers and passes that child's adapter position to selectDrawerItem.
 */
package ru.melritra.pandect;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
{
    final MainActivity activity;
    final GestureDetector detector;

    RecyclerTouchListener(final MainActivity activity, final GestureDetector detector)
    {
        this.activity = activity;
        this.detector = detector;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
    {

        boolean status = false;
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because && short-circuits, the detector only receives events that land on a child;
        // touches on empty space never reach it.
        if (child != null && this.detector.onTouchEvent(e))
        {
            this.activity.drawerLayout.closeDrawers();
            this.activity.selectDrawerItem(rv.getChildAdapterPosition(child));
            // Returning true takes over the gesture, so the RecyclerView stops its own handling of
            // it.
            status = true;
        }

        return status;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e)
    {
    }
}
