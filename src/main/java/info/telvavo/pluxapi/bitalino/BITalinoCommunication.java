package info.telvavo.pluxapi.bitalino;

import android.content.Context;

import info.telvavo.pluxapi.bitalino.bth.OnBITalinoDataAvailable;

/**
 * Base for a device link. It holds the activity context and the callback that receives the frames.
 */
public abstract class BITalinoCommunication {

    protected Context activityContext;
    protected OnBITalinoDataAvailable callback;

    public BITalinoCommunication(Context activityContext, OnBITalinoDataAvailable callback) {
        this.activityContext = activityContext;
        this.callback = callback;
    }

    public abstract void connect(String address) throws BITalinoException;

    public abstract void disconnect() throws BITalinoException;

    /**
     * Sets the sampling rate and starts the acquisition of the given analog channels.
     *
     * @param analogChannels analog channels, each 0 to 5
     * @param sampleRate     1, 10, 100 or 1000 Hz
     * @throws BITalinoException
     */
    public abstract void start(int[] analogChannels, int sampleRate) throws BITalinoException;

    public abstract void stop() throws BITalinoException;

    /**
     * Asks for the device state; the answer is broadcast as a command reply.
     */
    public abstract void state() throws BITalinoException;

    /**
     * Asks for the firmware version; the answer is broadcast as a command reply.
     */
    public abstract void getVersion() throws BITalinoException;

    /**
     * Sets the battery threshold, 0 to 63.
     */
    public abstract void battery(int value) throws BITalinoException;

    /**
     * Sets the digital outputs O1 and O2, each 0 or 1.
     */
    public abstract void trigger(int[] digitalOutputs) throws BITalinoException;
}
