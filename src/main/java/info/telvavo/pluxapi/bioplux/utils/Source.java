/*
 * Holds one source's port, bit resolution, channel mask and frequency divisor, and parcels them
 * for passing between Android components. The values are fixed at construction because there are
 * no setters. writeToParcel and the Parcel constructor handle the four fields in the same order.
 */
package info.telvavo.pluxapi.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One acquisition source: a port, the sample resolution in bits, the mask of its active channels
 * and the divisor of the base frequency it is sampled at.
 */
public class Source implements Parcelable {

    private int port;
    private int nBits;
    /**
     * Stored as a signed byte, so a mask above 0x7F is negative here. For example, 0x80 reads as
     * -128, and masking with 0xFF gives 128.
     */
    private byte channelMask;
    private int freqDivisor;

    public Source(int port, int nBits, byte channelMask, int freqDivisor) {
        this.port = port;
        this.nBits = nBits;
        this.channelMask = channelMask;
        this.freqDivisor = freqDivisor;
    }

    public int getPort() {
        return port;
    }

    public int getnBits() {
        return nBits;
    }

    public byte getChannelMask() {
        return channelMask;
    }

    public int getFreqDivisor() {
        return freqDivisor;
    }

    @Override
    public String toString() {
        // Formats the mask as two hex digits. For a Byte, %X treats a negative value as unsigned,
        // so (byte) 0x80 prints 0x80 rather than -128.
        return "port: " + port + "; nBits: " + nBits + "; channelMask: " + String.format("0x%02X", channelMask) + "; freqDivisor: " + freqDivisor;
    }


    /* ###############  Parcelable Implementation ################ */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.port);
        dest.writeInt(this.nBits);
        dest.writeByte(this.channelMask);
        dest.writeInt(this.freqDivisor);
    }

    protected Source(Parcel in) {
        this.port = in.readInt();
        this.nBits = in.readInt();
        this.channelMask = in.readByte();
        this.freqDivisor = in.readInt();
    }

    public static final Parcelable.Creator<Source> CREATOR = new Parcelable.Creator<Source>() {
        @Override
        public Source createFromParcel(Parcel source) {
            return new Source(source);
        }

        @Override
        public Source[] newArray(int size) {
            return new Source[size];
        }
    };
}
