/*
 * A click listener that MenuAdapter attaches to each row's text view, keeping a reference to that
 * adapter.
 */
package ru.melritra.pandect;

import android.view.View;

class RowClickListener implements View.OnClickListener
{
    final MenuAdapter adapter;

    RowClickListener(final MenuAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
    }
}
