/*
 * Carries one frame of samples, tagged with the device identifier it came from, between Android
 * components as a Parcelable. The identifier is fixed at construction, while the sequence and
 * samples are set afterwards. writeToParcel and the Parcel constructor keep the same field order.
 */
package info.telvavo.pluxapi.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One decoded data frame of the device named by identifier: its sequence number and one sample
 * per active channel.
 */
public class BiopluxFrame implements Parcelable {

    private String identifier;
    private int sequence;
    /**
     * Stays null until setAnalogData is called. The setter and getter share the array itself, so
     * edits through either reference change the frame.
     */
    private int[] analogData;

    public BiopluxFrame(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int[] getAnalogData() {
        return analogData;
    }

    public void setAnalogData(int[] analogData) {
        this.analogData = analogData;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for an unset array, so a fresh frame shows e.g. "[dev]
        // Seq: 0; Data: null".
        return "[" + identifier + "] Seq: " + sequence + "; Data: " + Arrays.toString(analogData);
    }


    /* ###############  Parcelable Implementation ################ */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeInt(this.sequence);
        dest.writeIntArray(this.analogData);
    }

    protected BiopluxFrame(Parcel in) {
        this.identifier = in.readString();
        this.sequence = in.readInt();
        // createIntArray returns null when writeIntArray was given null, so an unset array
        // survives the round trip as null.
        this.analogData = in.createIntArray();
    }

    public static final Parcelable.Creator<BiopluxFrame> CREATOR = new Parcelable.Creator<BiopluxFrame>() {
        @Override
        public BiopluxFrame createFromParcel(Parcel source) {
            return new BiopluxFrame(source);
        }

        @Override
        public BiopluxFrame[] newArray(int size) {
            return new BiopluxFrame[size];
        }
    };
}
