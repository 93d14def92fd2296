/*
 * Immutable feed event that can travel in an Intent or a saved Bundle as a Parcelable; its six
 * fields are written and read back in one fixed order.
 */
package ru.melritra.pandect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the car's event feed: eventid1 is its code, eventid2 its subcode, x and y where it
 * happened.
 */
public class Event implements Parcelable {
    /**
     * The Creator the platform uses to rebuild Events, for example the list EventsActivity
     * restores from its saved state.
     */
    public static final Parcelable.Creator<Event> CREATOR = new EventCreator();

    private final int id;
    private final int time;
    private final int code;
    private final int subcode;
    private final double x;
    private final double y;

    public Event(int id, int time, int code, int subcode, double x, double y) {
        this.id = id;
        this.time = time;
        this.code = code;
        this.subcode = subcode;
        this.x = x;
        this.y = y;
    }

    /**
     * Reads id, time, code, subcode, x, y, the order writeToParcel writes them; changing one side
     * alone scrambles every restored event.
     */
    Event(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readDouble(), in.readDouble());
    }

    public int getTime() {
        return time;
    }

    public int getCode() {
        return code;
    }

    public int getSubcode() {
        return subcode;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(time);
        dest.writeInt(code);
        dest.writeInt(subcode);
        dest.writeDouble(x);
        dest.writeDouble(y);
    }
}
