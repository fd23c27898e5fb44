/*
 * Holds what is known about one device: a product name looked up from the two PID bytes, the
 * merged PID, firmware and hardware versions, and a description. The constructor fills only the
 * name and the identifier, and the other fields are set afterwards through setters. writeToParcel
 * and the Parcel constructor carry all five fields, and CREATOR rebuilds instances through that
 * constructor.
 */
package info.telvavo.pluxapi;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.pluxapi.bioplux.CommandDecoder;

/**
 * Parcelable so it can travel in Intents and Bundles. Firmware and hardware versions stay 0 and
 * description stays null until their setters run.
 */
public class PluxDevice implements Parcelable {

    private String productName;
    private int productIdentifier;
    private int firmwareVersion;
    private int hardwareVersion;
    private String description;

    public PluxDevice(byte majorPID, byte minorPID) {
        // The bytes widen to int with sign, so a PID byte above 0x7F becomes negative and matches
        // no entry. An unlisted PID leaves the product name null.
        PluxDevicesPID pid = PluxDevicesPID.getByPID(majorPID, minorPID);
        this.productName = pid != null ? pid.name() : null;
        // The identifier is set from the raw bytes whether or not the lookup matched.
        this.productIdentifier = CommandDecoder.mergeBytes(majorPID, minorPID);
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(int productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // The description is left out here, and a null product name prints as the text "null".
        return "DEV: " + productName + "; PID: " + productIdentifier + "; FW version: " + firmwareVersion + "; HW version: " + hardwareVersion;
    }


    /* ###############  Parcelable Implementation ################ */

    @Override
    public int describeContents() {
        // Returning 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads fields back by position, so this write order must match it
        // exactly. Adding or reordering a field on one side only shifts values into the wrong
        // fields.
        dest.writeString(this.productName);
        dest.writeInt(this.productIdentifier);
        dest.writeInt(this.firmwareVersion);
        dest.writeInt(this.hardwareVersion);
        dest.writeString(this.description);
    }

    protected PluxDevice(Parcel in) {
        this.productName = in.readString();
        this.productIdentifier = in.readInt();
        this.firmwareVersion = in.readInt();
        this.hardwareVersion = in.readInt();
        this.description = in.readString();
    }

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static, final
     * and named CREATOR.
     */
    public static final Parcelable.Creator<PluxDevice> CREATOR = new Parcelable.Creator<PluxDevice>() {
        @Override
        public PluxDevice createFromParcel(Parcel source) {
            return new PluxDevice(source);
        }

        @Override
        public PluxDevice[] newArray(int size) {
            return new PluxDevice[size];
        }
    };
}
