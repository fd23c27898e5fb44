/*
 * Holds one decoded frame so it can travel in an Intent: writeToParcel writes identifier,
 * sequence, digital and analog in that order, and the Parcel constructor, reached through CREATOR,
 * reads them back in the same order.
 */
package info.telvavo.pluxapi.bitalino;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One decoded frame: the 4-bit sequence, the digital I1 I2 O1 O2 and the active analog channels in
 * ascending channel order.
 */
public class BITalinoFrame implements Parcelable {

    private final String identifier;
    private final int sequence;
    private final int[] digital;
    private final int[] analog;

    /**
     * Keeps the given arrays themselves, not copies, so later changes by the caller show in this
     * frame.
     */
    public BITalinoFrame(String identifier, int sequence, int[] digital, int[] analog) {
        this.identifier = identifier;
        this.sequence = sequence;
        this.digital = digital;
        this.analog = analog;
    }

    @Override
    public String toString() {
        // For example "[AA:BB] seq: 3; digital: [0, 1, 0, 0]; analog: [512]".
        return "[" + identifier + "] seq: " + sequence + "; digital: " + Arrays.toString(digital) + "; analog: " + Arrays.toString(analog);
    }


    /* ###############  Parcelable Implementation ################ */

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeInt(this.sequence);
        dest.writeIntArray(this.digital);
        dest.writeIntArray(this.analog);
    }

    /**
     * Reads must follow the write order exactly; swapping two reads would mix up the fields.
     */
    protected BITalinoFrame(Parcel in) {
        this.identifier = in.readString();
        this.sequence = in.readInt();
        this.digital = in.createIntArray();
        this.analog = in.createIntArray();
    }

    public static final Parcelable.Creator<BITalinoFrame> CREATOR = new Parcelable.Creator<BITalinoFrame>() {
        @Override
        public BITalinoFrame createFromParcel(Parcel source) {
            return new BITalinoFrame(source);
        }

        @Override
        public BITalinoFrame[] newArray(int size) {
            return new BITalinoFrame[size];
        }
    };
}
