package info.telvavo.pluxapi.bioplux;

import android.content.Context;

import info.telvavo.pluxapi.bioplux.utils.Source;

import java.util.List;

/**
 * Base for a device link. It holds the activity context, an optional data callback and the channel
 * count used when decoding frames.
 */
public abstract class BiopluxCommunication {

    protected Context activityContext;
    protected OnBiopluxDataAvailable callback;
    /**
     * Stays at 8 until setNumberOfChannels recounts it from the sources of an acquisition.
     */
    protected int nChannels = 8;

    public BiopluxCommunication(Context activityContext) {
        this.activityContext = activityContext;
    }

    public BiopluxCommunication(Context activityContext, OnBiopluxDataAvailable callback) {
        this.activityContext = activityContext;
        this.callback = callback;
    }

    public abstract void init();

    public abstract void setDataStreamingAlarm();

    /**
     * Send Bluetooth message to start analog sources data acquisition
     *
     * @param freq    Base frequency for data acquisition
     * @param sources Analog sources
     * @return false if error occurred, true otherwise
     * @throws BiopluxException
     */
    public abstract boolean start(float freq, List<Source> sources) throws BiopluxException;

    public abstract boolean addSchedule(long startTime, long duration, int nRepeats, long repeatPeriod, float baseFreq, List<Source> sources)  throws BiopluxException;

    public abstract boolean getSchedules() throws BiopluxException;

    public abstract boolean deleteSchedule(long scheduleId) throws BiopluxException;

    public abstract boolean deleteAllSchedules() throws BiopluxException;

    /**
     * Send Bluetooth message to stop analog sources data acquisition
     *
     * @return false if error occurred, true otherwise
     * @throws BiopluxException
     */
    public abstract boolean stop() throws BiopluxException;

    public abstract boolean connect(String address) throws BiopluxException;

    public abstract void disconnect() throws BiopluxException;

    public abstract void scan();

    public abstract boolean getDescription() throws BiopluxException;

    public abstract boolean getVersion() throws BiopluxException;

    public abstract boolean getBattery() throws BiopluxException;

    public abstract boolean reset() throws BiopluxException;

    public abstract boolean getTime() throws BiopluxException;

    public abstract boolean setTime(long timestamp) throws BiopluxException;

    public abstract boolean update() throws BiopluxException;

    public abstract boolean setParameter(int hwdOptions, int sensitivity, byte[] scaleFactors) throws BiopluxException;

    public abstract void firmwareUpdated() throws BiopluxException;

    /**
     * Send byte array to Bluetooth device
     *
     * @param bytes data to send to Bluetooth device
     * @return false if error occurred, true otherwise
     * @throws BiopluxException
     */
    public abstract boolean sendByteArray(byte[] bytes) throws BiopluxException;

    /**
     * Unregister broadcast receivers
     */
    public abstract void unregisterReceivers();

    /**
     * Counts the set bits in the low 8 bits of each source's channel mask and sums them over all
     * sources. For example, masks 0x03 and 0x81 give 2 + 2 = 4. An empty list gives 0, and mask
     * bits above bit 7 are ignored.
     */
    protected void setNumberOfChannels(List<Source> sources) {
        int channelMask;
        int mask;
        int nChannels = 0;
        for (Source source : sources) {
            channelMask = source.getChannelMask();
            for (int i = 0; i < 8; i++) {
                mask = channelMask & 0x01;
                if (mask == 1) {
                    nChannels++;
                }
                channelMask >>>= 1;
            }
        }
        this.nChannels = nChannels;
    }
}
