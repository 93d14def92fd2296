/*
 * Parcelable creator for Event: it rebuilds an Event through Event's Parcel constructor and
 * allocates arrays of the requested size, with every slot null.
 */
package ru.melritra.pandect;

import android.os.Parcel;
import android.os.Parcelable;

final class EventCreator implements Parcelable.Creator<Event> {
    @Override
    public Event createFromParcel(Parcel source) {
        return new Event(source);
    }

    @Override
    public Event[] newArray(int size) {
        return new Event[size];
    }
}
