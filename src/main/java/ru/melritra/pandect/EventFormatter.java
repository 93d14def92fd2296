package ru.melritra.pandect;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Names and icons of feed events. The event code indexes the event_types array; the subcode of an
 * alarm indexes alarm_reasons. Other events have no reason.
 */
class EventFormatter {
    static final int ALARM = 3;

    private EventFormatter() {}

    private static Resources res() {
        return WholeApp.getInstance().getResources();
    }

    static boolean isAlarm(int code, int subcode) {
        return code == ALARM;
    }

    /**
     * A code without a name gives the plain text with its number.
     */
    static String typeName(int code) {
        String[] names = res().getStringArray(R.array.event_types);
        if (code > 0 && code < names.length) {
            return names[code];
        }
        return res().getString(R.string.UnknownEvent, code);
    }

    /**
     * "" when the pair has no reason.
     */
    static String reasonName(int code, int subcode) {
        String[] reasons = res().getStringArray(R.array.alarm_reasons);
        if (isAlarm(code, subcode) && subcode > 0 && subcode < reasons.length) {
            return reasons[subcode];
        }
        return "";
    }

    static Drawable icon(int code, int subcode) {
        return res().getDrawable(isAlarm(code, subcode) ? R.drawable.ic_alarm_count : R.drawable.ic_action);
    }
}
