/*
 * Groups the running-schedule value with a list of AcquisitionScheduled entries and parcels them
 * as one object. writeTypedList makes each entry write its own fields and sources in turn. The
 * Parcel constructor rebuilds the same nesting through AcquisitionScheduled.CREATOR.
 */
package info.telvavo.pluxapi.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply to GET_SCHEDULES: the schedule that is running and the schedules the device keeps.
 */
public class Schedules implements Parcelable {

    private int runningSchedule;
    /**
     * Begins empty, so an object built with the no-argument constructor still prints and parcels.
     * The setter stores the caller's list itself rather than a copy.
     */
    private List<AcquisitionScheduled> acquisitionScheduledList = new ArrayList<>();

    public Schedules() {
    }

    public void setRunningSchedule(int runningSchedule) {
        this.runningSchedule = runningSchedule;
    }

    public void setAcquisitionScheduledList(List<AcquisitionScheduled> acquisitionScheduledList) {
        this.acquisitionScheduledList = acquisitionScheduledList;
    }

    @Override
    public String toString() {
        return "Running schedule: " + runningSchedule + "; Schedules: " + acquisitionScheduledList;
    }


    /* ###############  Parcelable Implementation ################ */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.runningSchedule);
        dest.writeTypedList(this.acquisitionScheduledList);
    }

    protected Schedules(Parcel in) {
        this.runningSchedule = in.readInt();
        // Must come after the int read above, mirroring the order in writeToParcel.
        this.acquisitionScheduledList = in.createTypedArrayList(AcquisitionScheduled.CREATOR);
    }

    public static final Parcelable.Creator<Schedules> CREATOR = new Parcelable.Creator<Schedules>() {
        @Override
        public Schedules createFromParcel(Parcel source) {
            return new Schedules(source);
        }

        @Override
        public Schedules[] newArray(int size) {
            return new Schedules[size];
        }
    };
}
