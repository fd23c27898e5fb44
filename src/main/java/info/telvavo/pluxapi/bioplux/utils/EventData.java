/*
 * Describes one device event and moves it between Android components as a Parcelable. The
 * constructor sets the device identifier and event description, and a caller then sets whichever
 * value field applies. Fields left unset keep 0 or null. writeToParcel and the Parcel constructor
 * handle the five fields in the same order.
 */
package info.telvavo.pluxapi.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event of the device named by identifier. eventDescription tells which of the values is set:
 * the on-body state, the battery level or the disconnect reason.
 */
public class EventData implements Parcelable {

    /**
     * These fields are public, so callers can read or change them directly as well as through the
     * setters.
     */
    public String identifier;
    public String eventDescription;
    public int onBody;
    public int batteryLevel;
    public String disconnectEvent;

    public EventData(String identifier, String eventDescription) {
        this.identifier = identifier;
        this.eventDescription = eventDescription;
    }

    public void setOnBody(int onBody) {
        this.onBody = onBody;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setDisconnectEvent(String disconnectEvent) {
        this.disconnectEvent = disconnectEvent;
    }

    @Override
    public String toString() {
        // Prints all three values whatever the event, so unset ones appear as 0 or null.
        return "[" + identifier + "] " + eventDescription + "; onBody: " + onBody + "; batteryLevel: " + batteryLevel + "; disconnectEvent: " + disconnectEvent;
    }


    /* ###############  Parcelable Implementation ################ */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.eventDescription);
        dest.writeInt(this.onBody);
        dest.writeInt(this.batteryLevel);
        // Written last to match the read order in the Parcel constructor. writeString accepts
        // null, so an unset disconnect value comes back as null.
        dest.writeString(this.disconnectEvent);
    }

    protected EventData(Parcel in) {
        this.identifier = in.readString();
        this.eventDescription = in.readString();
        this.onBody = in.readInt();
        this.batteryLevel = in.readInt();
        this.disconnectEvent = in.readString();
    }

    public static final Parcelable.Creator<EventData> CREATOR = new Parcelable.Creator<EventData>() {
        @Override
        public EventData createFromParcel(Parcel source) {
            return new EventData(source);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };
}
