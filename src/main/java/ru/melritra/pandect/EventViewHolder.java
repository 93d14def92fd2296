package ru.melritra.pandect;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one event row, cached in the row's tag by EventsAdapter.
 */
class EventViewHolder {
    TextView dateView;
    ImageView iconView;
    TextView timeView;
    TextView typeView;
    TextView reasonView;
}
