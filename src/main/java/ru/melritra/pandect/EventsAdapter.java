/*
 * Binds a list of Event objects to rows of a list view, one event_view row per item. For each
 * position it formats the event time through WholeApp and asks EventFormatter for the type text,
 * reason text, icon and alarm flag. It then fills a view holder that is cached in the row's tag. A
 * date header appears only on the first row and where the day differs from the previous item, so
 * same-day events must sit next to each other. Row backgrounds alternate by position parity, with
 * separate colors for alarm events.
 */
package ru.melritra.pandect;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class EventsAdapter extends ArrayAdapter {
    /**
     * Application singleton; getView uses it for formatTime.
     */
    private WholeApp app = WholeApp.getInstance();

    /**
     * The raw ArrayList goes straight to ArrayAdapter, so every element must be an Event, or the
     * casts in getView throw ClassCastException.
     */
    public EventsAdapter(Context context, ArrayList events) {
        super(context, R.layout.event_view, events);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Event event = (Event) getItem(position);

        String date = app.formatTime(event.getTime(), "dd.MM.yyyy", false);
        boolean showDate;

        // Header rule: for rows dated 03.05, 03.05 and 04.05, positions 0 and 2 show the date and
        // position 1 hides it.
        if (position == 0) {
            showDate = true;
        } else {
            Event previous = (Event) getItem(position - 1);
            String previousDate = app.formatTime(previous.getTime(), "dd.MM.yyyy", false);
            showDate = !date.equals(previousDate);
        }

        EventViewHolder holder; // view lookup cache stored in tag

        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for row
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.event_view, parent, false);
            holder = new EventViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.txtEventDate);
            holder.iconView = (ImageView) convertView.findViewById(R.id.imgEventIco);
            holder.timeView = (TextView) convertView.findViewById(R.id.txtEventTime);
            holder.typeView = (TextView) convertView.findViewById(R.id.txtEventType);
            holder.reasonView = (TextView) convertView.findViewById(R.id.txtEventReason);
            convertView.setTag(holder);
        } else {
            // If an existing view is being reused, grab the holder instance out of it
            holder = (EventViewHolder) convertView.getTag();
        }

        String time = app.formatTime(event.getTime(), "HH:mm", false);
        String type = EventFormatter.typeName(event.getCode());
        String reason = EventFormatter.reasonName(event.getCode(), event.getSubcode());
        Drawable icon = EventFormatter.icon(event.getCode(), event.getSubcode());

        // GONE rather than INVISIBLE, so a hidden header takes no space. Both branches set
        // visibility because a recycled row keeps its previous state.
        if (showDate) {
            holder.dateView.setText(date);
            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            holder.dateView.setVisibility(View.GONE);
        }

        holder.iconView.setImageDrawable(icon);
        holder.timeView.setText(time);
        holder.typeView.setText(type);
        holder.reasonView.setText(reason);

        // An empty reason hides its line; both branches are again needed because rows are
        // recycled.
        if (reason.isEmpty()) {
            holder.reasonView.setVisibility(View.GONE);
        } else {
            holder.reasonView.setVisibility(View.VISIBLE);
        }

        Resources res = WholeApp.getInstance().getResources();

        boolean alarm = EventFormatter.isAlarm(event.getCode(), event.getSubcode());
        // Example: an alarm at position 3 gets odd_alarm_event, and a non-alarm event at position
        // 4 gets even_event.
        boolean odd = position % 2 == 1;

        if (alarm && odd) {
            convertView.setBackgroundColor(res.getColor(R.color.odd_alarm_event));
        } else if (alarm) {
            convertView.setBackgroundColor(res.getColor(R.color.even_alarm_event));
        } else if (odd) {
            convertView.setBackgroundColor(res.getColor(R.color.odd_event));
        } else {
            convertView.setBackgroundColor(res.getColor(R.color.even_event));
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
