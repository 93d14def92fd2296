/*
 * Checks the event history screen, the naming of event codes, and the map screen for an event, all
 * against the API server from Host.
 */
package ru.melritra.pandect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndMapTest extends Host {

    static int background(View row) {
        // Throws if a row's background is not a plain colour drawable.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    static long day(Object event) {
        // Integer division of the event time by 86400: times 86399 and 86400 fall on days 0 and 1.
        return ((Event) event).getTime() / 86400;
    }

    @Test
    public void historyListsEventsByDayAndLoadsOlderAtTheEnd() throws Exception {
        saveToken("ivan", "1111");
        EventsActivity events = open(EventsActivity.class, new Intent().putExtra("DEVICE_ID", "1001"));
        // EventsActivity sets a bare ListView as its content, so it is the content frame's only
        // child.
        ListView rows = (ListView) ((ViewGroup) events.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> rows.getCount() == 10);
        // Showing the last row makes onScroll load the next older page, which brings the count to
        // twelve.
        rows.setSelection(9);
        await(() -> rows.getCount() == 12);
        rows.setSelection(0);
        shadowOf(rows).populateItems();
        View first = rows.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.txtEventDate).getVisibility());
        for (int i = 1; i < rows.getChildCount(); i++) {
            // A date header shows only on a row whose day differs from the row above.
            boolean newDay = day(rows.getItemAtPosition(i)) != day(rows.getItemAtPosition(i - 1));
            assertEquals(newDay ? View.VISIBLE : View.GONE, rows.getChildAt(i).findViewById(R.id.txtEventDate).getVisibility());
        }
        assertEquals("Тревога", ((TextView) first.findViewById(R.id.txtEventType)).getText().toString());
        assertEquals("Удар", ((TextView) first.findViewById(R.id.txtEventReason)).getText().toString());
        // Row colours alternate by position, with their own pair for alarms; row 2 below is a
        // non-alarm in the even colour.
        assertEquals(events.getColor(R.color.even_alarm_event), background(first));
        assertEquals(events.getColor(R.color.odd_alarm_event), background(rows.getChildAt(1)));
        View arm = rows.getChildAt(2);
        assertEquals(View.GONE, arm.findViewById(R.id.txtEventReason).getVisibility());
        assertEquals(events.getColor(R.color.even_event), background(arm));

        shadowOf(rows).performItemClick(2);
        assertEquals(events.getColor(R.color.selected_event), background(arm));
        Intent map = shadowOf(events).getNextStartedActivity();
        assertEquals(55.7512, map.getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals(37.6184, map.getDoubleExtra("LONGITUDE", 0), 1e-9);
        assertEquals("Охрана включена", map.getStringExtra("MARKER_TITLE"));
    }

    @Test
    public void eventNamesReasonsAndAlarms() {
        assertEquals("Охрана включена", EventFormatter.typeName(1));
        // A code past the end of event_types falls back to the numbered text.
        assertEquals("Событие 42", EventFormatter.typeName(42));
        assertEquals("Открыта дверь", EventFormatter.reasonName(3, 2));
        // An alarm subcode out of range has no reason, and a non-alarm code never has one.
        assertEquals("", EventFormatter.reasonName(3, 42));
        assertEquals("", EventFormatter.reasonName(1, 2));
        assertTrue(EventFormatter.isAlarm(3, 0));
        assertTrue(!EventFormatter.isAlarm(1, 0));
    }

    static String mapText(MapStatus map) {
        return ((TextView) map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
    }

    @Test
    public void mapShowsTheMarkerOrSaysThereAreNoCoordinates() {
        MapStatus map = open(MapStatus.class, new Intent().putExtra("LATITUDE", 55.75)
                .putExtra("LONGITUDE", 37.61).putExtra("MARKER_TITLE", "Автомобиль"));
        assertEquals("Автомобиль\n55.75, 37.61", mapText(map));

        MapStatus none = open(MapStatus.class, new Intent().putExtra("MARKER_TITLE", "Автомобиль"));
        // Missing coordinates give a toast and an empty map text.
        assertEquals(none.getString(R.string.noXY), toast());
        assertEquals("", mapText(none));
        assertEquals(1, ShadowToast.shownToastCount());
        // Zero latitude and longitude count as no coordinates too, giving a second toast.
        MapStatus zero = open(MapStatus.class, new Intent().putExtra("LATITUDE", 0.0).putExtra("LONGITUDE", 0.0));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("", mapText(zero));
    }
}
