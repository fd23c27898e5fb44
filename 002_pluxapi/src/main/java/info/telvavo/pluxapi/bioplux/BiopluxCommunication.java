/*
 * Base class for a device link: subclasses supply the transport through the abstract commands,
 * while this class keeps the link state, the command awaiting a reply and a stream watchdog. Every
 * state change goes through setState, which stores the state and broadcasts an Intent carrying the
 * device address and the state id. When a CommandReplyString reply arrives, testCommandReply uses
 * the pending command to move to ACQUISITION_OK after START or to CONNECTED after END. After START
 * it may also arm the watchdog, which polls lastSampleTimeStamp on a Timer thread and calls
 * connectionLost once samples stop for three seconds while connected.
 */
package info.telvavo.pluxapi.bioplux;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import info.telvavo.pluxapi.Constants;
import info.telvavo.pluxapi.bioplux.utils.CommandReplyString;
import info.telvavo.pluxapi.bioplux.utils.Source;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BiopluxCommunication {

    protected final String TAG = this.getClass().getSimpleName();

    protected Context activityContext;

    protected BluetoothDevice bluetoothDevice;
    protected String bluetoothDeviceAddress = "00:00:00:00:00:00";

    protected OnBiopluxDataAvailable callback;

    /**
     * Command whose reply is awaited. testCommandReply reads it to pick the next state and then
     * clears it, so it must be set before the reply can arrive.
     */
    protected Bioplux command;

    /**
     * Read without null checks by isConnected and isInAcquisition, so it needs a value before
     * either of them is called.
     */
    protected Constants.States currentState;

    protected CommandDecoder commandDecoder = new CommandDecoder();

    protected boolean isBiopluxFrameEnabled = true;

    /**
     * Decides whether a reply to START arms the stream watchdog through startDataStreamTimer.
     */
    protected boolean isDataStreamingAlarmSet = true;
    /**
     * Clock time in milliseconds of the last sample, compared by the watchdog against the current
     * time. If it is not advanced as samples arrive, the next check after three seconds reports a
     * lost connection.
     */
    protected long lastSampleTimeStamp;

    protected int frequencyDivisor = -1;

    protected int previousSeq = 0;
    protected boolean isUpdateFirmwareOn = false;

    protected Timer dataStreamTimer;
    protected TimerTask dataStreamTimerTask;

    protected final int WAIT_TIME_1SECONDS = 1000;
    protected final int WAIT_TIME_3SECONDS = 3000;
    protected final int WAIT_TIME_5SECONDS = 5000;

    /**
     * Starts at 8 and is replaced by setNumberOfChannels with the number of set mask bits across
     * all sources.
     */
    protected int nChannels = 8;

    /**
     * Provide callback as attribute.
     *
     * @param activityContext
     */
    public BiopluxCommunication(Context activityContext) {
        this.activityContext = activityContext;
        this.callback = null;
    }

    /**
     * Callback as an argument of the constructor.
     *
     * @param callback
     */
    public BiopluxCommunication(Context activityContext, OnBiopluxDataAvailable callback) {
        this.activityContext = activityContext;
        this.callback = callback;
    }


    /* ############ Abstract Methods #################### */


    public abstract void init();


    public abstract void setDataStreamingAlarm(boolean isOn);

    // Start
    public abstract boolean start(float baseFreq, List<Source> sources) throws BiopluxException;

    // Schedule
    public abstract boolean addSchedule(long startTime, long duration, int nRepeats, long repeatPeriod,
                                        float baseFreq, List<Source> sources) throws BiopluxException;

    public abstract boolean getSchedules() throws BiopluxException;

    public abstract boolean deleteSchedule(long indexSchedule) throws BiopluxException;

    public abstract boolean deleteAllSchedules() throws BiopluxException;


    // Other Commands
    public abstract boolean stop() throws BiopluxException;

    public abstract boolean connect(final String bluetoothDeviceAddress) throws BiopluxException;

    public abstract void disconnect() throws BiopluxException;

    public abstract boolean getDescription() throws BiopluxException;

    public abstract boolean getVersion() throws BiopluxException;

    public abstract boolean getBattery() throws BiopluxException;

    public abstract boolean reset() throws BiopluxException;

    public abstract boolean getTime() throws BiopluxException;

    public abstract boolean setTime(long currentTimInMillis) throws BiopluxException;

    public abstract boolean update() throws BiopluxException;

    public abstract boolean setParameter(int port, int address, byte[] payload) throws BiopluxException;

    public abstract void firmwareUpdated() throws BiopluxException;

    public abstract boolean sendByteArray(byte[] command) throws BiopluxException;

    public abstract void unregisterReceivers();

    public abstract void connectionLost();


    /* ################### State Methods ################### */


    protected synchronized Constants.States getState() {
        return currentState;
    }

    /**
     * Synchronized with getState so readers on other threads see the new value. The broadcast lets
     * listeners tell devices apart by the address extra and read the state as its numeric id.
     */
    protected synchronized void setState(Constants.States state) {
        this.currentState = state;

        final Intent newIntent = new Intent("info.telvavo.pluxapi.ACTION_STATE_CHANGED");
        newIntent.putExtra("info.telvavo.pluxapi.IDENTIFIER", bluetoothDeviceAddress);
        newIntent.putExtra("info.telvavo.pluxapi.EXTRA_STATE_CHANGED", state.getId());
        activityContext.sendBroadcast(newIntent);
    }

    /**
     * Counts the set bits in each source's 8-bit channel mask and sums them, so masks 0x03 and
     * 0x81 give 2 + 2 = 4. An empty list gives 0.
     */
    protected void setNumberOfChannels(List<Source> sources) {
        int newNChannels = 0;
        for (Source source : sources) {
            byte channelMask = source.getChannelMask();

            for (int i = 0; i < 8; i++) {
                if ((channelMask & 0x01) == 0x01) {
                    newNChannels++;
                }
                // The byte is widened with sign extension before the unsigned shift, so fill bits
                // copy bit 7. Across the eight passes, bit 0 still shows the original bits 0 to 7
                // in turn, so the count is exact.
                channelMask = (byte) (channelMask >>> 1);
            }
        }
        nChannels = newNChannels;
    }

    /**
     * Only a CommandReplyString reply can change state. Any reply, of whatever type, clears the
     * pending command afterwards, so one reply is matched to at most one command.
     */
    protected void testCommandReply(Parcelable commandReply) {
        // Command reply received
        if (commandReply.getClass().equals(CommandReplyString.class)) {
            if (command != null) {
                // A reply to START puts the link in ACQUISITION_OK. The watchdog is armed only
                // when isDataStreamingAlarmSet is true.
                if (command.equals(Bioplux.START)) { // Start Command
                    setState(Constants.States.ACQUISITION_OK);
                    if (isDataStreamingAlarmSet) {
                        startDataStreamTimer();
                    }
                } else if (command != null && command.equals(Bioplux.END)) { // Stop Command
                    setState(Constants.States.CONNECTED);
                }
            }
        }

        //last command -> reset
        command = null;
    }

    /**
     * Every state other than LISTEN, DISCONNECTED and NO_CONNECTION counts as connected,
     * ACQUISITION_OK included.
     */
    protected boolean isConnected() {
        if (!currentState.equals(Constants.States.LISTEN) && !currentState.equals(Constants.States.DISCONNECTED) && !currentState.equals(Constants.States.NO_CONNECTION)) {
            return true;
        }
        return false;
    }

    protected boolean isInAcquisition() {
        return currentState.equals(Constants.States.ACQUISITION_OK);
    }


    /* ################### Monitor data stream Methods ################### */


    public void startDataStreamTimer() {
        // Cancels any running watchdog first, so repeated starts leave this instance with at most
        // one Timer.
        stopDataStreamTimerTask();
        // A cancelled Timer cannot schedule again, so a new one is made each time.
        dataStreamTimer = new Timer();

        // A TimerTask can be scheduled only once, so a fresh task is built for every new Timer.
        initializeTimerTask();

        // The first check comes after 5 s and then every 3 s. Started at t, checks run at t+5000,
        // t+8000 and so on.
        dataStreamTimer.schedule(dataStreamTimerTask,
                /*initial delay*/
                WAIT_TIME_5SECONDS,
                /*period*/
                WAIT_TIME_3SECONDS);
    }

    public void stopDataStreamTimerTask() {
        if (dataStreamTimer != null) {
            // Cancelling stops future runs while a run already in progress completes, which lets
            // the task cancel its own Timer.
            dataStreamTimer.cancel();
            dataStreamTimer = null;
        }
    }

    public void initializeTimerTask() {
        dataStreamTimerTask = new TimerTask() {
            public void run() {

                // Example: with the last sample at 10000 and a check at 13500, the gap is 3500,
                // not below 3000, so streaming is judged stopped.
                final long deltaTime = Calendar.getInstance().getTimeInMillis() - lastSampleTimeStamp;
                final boolean isDataStreaming = deltaTime < WAIT_TIME_3SECONDS;
                // Loss is reported only while connected, so a link already in LISTEN, DISCONNECTED
                // or NO_CONNECTION raises nothing.
                if (!isDataStreaming && isConnected()) {
                    Log.e(TAG, "No Data Streaming - " + deltaTime);
                    // Runs on the Timer's own thread, not on the thread that started the watchdog.
                    connectionLost();
                    // Stops the watchdog after the first report, so connectionLost is not called
                    // again every 3 s.
                    stopDataStreamTimerTask();
                }

            }
        };
    }
}
