/*
 * Holds the settings of one scheduled acquisition and passes them between Android components as a
 * Parcelable. Setters fill the fields one by one. writeToParcel then writes them in a fixed order,
 * and the Parcel constructor reads them back in that same order. The source list is handled by
 * each Source's own parcel code through Source.CREATOR.
 */
package info.telvavo.pluxapi.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One schedule kept by the device: when it starts (epoch seconds), how long it lasts (seconds),
 * how often and how far apart it repeats, and what it acquires.
 */
public class AcquisitionScheduled implements Parcelable {

    private long startTime;
    private long duration;
    private int nRepeats;
    private long repeatPeriod;
    private float baseFreq;
    private int nSensors;
    /**
     * Starts as an empty list, so toString and writeToParcel work before setSources is called.
     * setSources stores the caller's list itself, so later changes to that list show here.
     */
    private List<Source> sources = new ArrayList<>();

    public AcquisitionScheduled() {
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setnRepeats(int nRepeats) {
        this.nRepeats = nRepeats;
    }

    public void setRepeatPeriod(long repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
    }

    public void setBaseFreq(float baseFreq) {
        this.baseFreq = baseFreq;
    }

    public int getnSensors() {
        return nSensors;
    }

    public void setnSensors(int nSensors) {
        this.nSensors = nSensors;
    }

    public void setSources(List<Source> sources) {
        this.sources = sources;
    }

    @Override
    public String toString() {
        // The sources part comes from the list's toString, which prints each Source through its
        // own toString.
        return "start: " + startTime + "; duration: " + duration + "; nRepeats: " + nRepeats + "; repeatPeriod: " + repeatPeriod
                + "; baseFreq: " + baseFreq + "; nSensors: " + nSensors + "; sources: " + sources;
    }


    /* ###############  Parcelable Implementation ################ */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel holds no field names, so this write order must match the Parcel constructor
        // exactly; swapping two writes would misread every later value.
        dest.writeLong(this.startTime);
        dest.writeLong(this.duration);
        dest.writeInt(this.nRepeats);
        dest.writeLong(this.repeatPeriod);
        dest.writeFloat(this.baseFreq);
        dest.writeInt(this.nSensors);
        dest.writeTypedList(this.sources);
    }

    protected AcquisitionScheduled(Parcel in) {
        this.startTime = in.readLong();
        this.duration = in.readLong();
        this.nRepeats = in.readInt();
        this.repeatPeriod = in.readLong();
        this.baseFreq = in.readFloat();
        this.nSensors = in.readInt();
        // Pairs with writeTypedList above; a null list written there comes back as null here, not
        // as an empty list.
        this.sources = in.createTypedArrayList(Source.CREATOR);
    }

    public static final Parcelable.Creator<AcquisitionScheduled> CREATOR = new Parcelable.Creator<AcquisitionScheduled>() {
        @Override
        public AcquisitionScheduled createFromParcel(Parcel source) {
            return new AcquisitionScheduled(source);
        }

        @Override
        public AcquisitionScheduled[] newArray(int size) {
            return new AcquisitionScheduled[size];
        }
    };
}
