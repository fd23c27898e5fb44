/*
 * Wraps a single reply string so it can travel between Android components as a Parcelable, and
 * returns that same string from both its getter and toString.
 */
package info.telvavo.pluxapi.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A command reply given as text.
 */
public class CommandReplyString implements Parcelable {

    private String commandReply;

    public CommandReplyString(String commandReply) {
        this.commandReply = commandReply;
    }

    public String getCommandReply() {
        return commandReply;
    }

    @Override
    public String toString() {
        return commandReply;
    }


    /* ###############  Parcelable Implementation ################ */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.commandReply);
    }

    protected CommandReplyString(Parcel in) {
        // Reads the one string written by writeToParcel; a null reply is written and read back as
        // null.
        this.commandReply = in.readString();
    }

    /**
     * Android finds the unparceling factory through this exact public static field name.
     */
    public static final Parcelable.Creator<CommandReplyString> CREATOR = new Parcelable.Creator<CommandReplyString>() {
        @Override
        public CommandReplyString createFromParcel(Parcel source) {
            return new CommandReplyString(source);
        }

        @Override
        public CommandReplyString[] newArray(int size) {
            return new CommandReplyString[size];
        }
    };
}
