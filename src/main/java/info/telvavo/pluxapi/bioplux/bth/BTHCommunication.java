/*
 * Drives a Bioplux device over a Bluetooth RFCOMM socket. connect(String) calls launch(), which
 * drops any old link and starts a ConnectThread; once the socket opens, connected() hands it to a
 * ConnectedThread that reads, splits and decodes incoming bytes, broadcasting command replies and
 * passing data frames to the callback. Command methods build bytes through the Bioplux command
 * entries and write them on that thread's output stream, most of them refusing when not connected
 * or while currentState is ACQUISITION_OK. Every state change is broadcast with the device
 * address. A watchdog alarm, a failed connect and an unexpected read failure call
 * connectionLost(), which reconnects to the last device.
 */
package info.telvavo.pluxapi.bioplux.bth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import info.telvavo.pluxapi.CommandArguments;
import info.telvavo.pluxapi.CommandProperties;
import info.telvavo.pluxapi.Constants;
import info.telvavo.pluxapi.bioplux.Bioplux;
import info.telvavo.pluxapi.bioplux.BiopluxCommunication;
import info.telvavo.pluxapi.bioplux.BiopluxErrorTypes;
import info.telvavo.pluxapi.bioplux.BiopluxException;
import info.telvavo.pluxapi.bioplux.BiopluxFrameDecoder;
import info.telvavo.pluxapi.bioplux.CommandDecoder;
import info.telvavo.pluxapi.bioplux.OnBiopluxDataAvailable;
import info.telvavo.pluxapi.bioplux.utils.BiopluxFrame;
import info.telvavo.pluxapi.bioplux.utils.CommandReplyString;
import info.telvavo.pluxapi.bioplux.utils.Source;
import info.telvavo.pluxapi.bitalino.bth.BTHDeviceScan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Instance fields are read and written from caller threads, the ConnectThread, the ConnectedThread
 * and the alarm receiver; getState, setState, launch, connect(BluetoothDevice), connected and
 * stopThreads synchronize on this object, plus one block inside ConnectThread.run.
 */
public class BTHCommunication extends BiopluxCommunication {

    private final BluetoothAdapter mAdapter;
    private final OnBiopluxDataAvailable callback;
    /**
     * Assigned by launch() before connecting; it tags every broadcast, names both threads and is
     * compared against incoming pairing requests.
     */
    public String mBluetoothDeviceAddress = "00:00:00:00:00:00";
    /**
     * True from ConnectedThread construction until disconnect(), a teardown in launch() or
     * connect(), or connectionLost(); it keeps the read loop running and is the first gate of most
     * command methods.
     */
    private boolean isConnected = false;
    private boolean inAcquisition = false;
    /**
     * Device of the most recent ConnectThread, set in its constructor; connectionLost() reconnects
     * to it.
     */
    private BluetoothDevice bluetoothDevice;
    private BTHDeviceScan mDeviceScan;
    private final String TAG = getClass().getSimpleName();

    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    private final Context activityContext;

    /**
     * The command methods call equals on this only after isConnected is true, and by then launch()
     * and connect() have already set it.
     */
    private Constants.States currentState;


    /**
     * Used both as the silence limit and rearm interval of the watchdog alarm and as the
     * keep-alive period in the read loop.
     */
    private final int WAIT_TIME_3SECONDS = 3000;
    private final int WAIT_TIME_5SECONDS = 5000;
    private final int WAIT_TIME_1SECONDS = 1000;
    private final int WAIT_TIME_2SECONDS = 2000;


    /**
     * Same action is used by the PendingIntent in setAlarm() and the filter registered in init(),
     * so AlarmReceiver receives its own alarm broadcasts.
     */
    private final String ALARM = "info.telvavo.pluxapi.bioplux.bth.BTHCommunication.ALARM";
    private final String ALARM_ID = "info.telvavo.pluxapi.bioplux.bth.BTHCommunication.ALARM_ID";
    /**
     * Serves both as the PendingIntent request code and as the extra that AlarmReceiver switches
     * on.
     */
    private final int DATA_STREAM_ALARM = 0;

    /**
     * Only the ConnectedThread calls parseReceivedData on this decoder, to split each raw read
     * into separate messages.
     */
    private CommandDecoder commandDecoder = new CommandDecoder();
    // Set when GET_SCHEDULES is written, so the next reply is decoded as the schedule list.
    private volatile boolean isGetSchedulesSent = false;

    /**
     * Set true by every data frame and false by AlarmReceiver once 3000 ms pass without one; the
     * alarm uses it to choose between rearming and reconnecting.
     */
    private boolean isDataStreaming;
    /**
     * Set by setDataStreamingAlarm() and read when a ConnectedThread starts, to decide whether to
     * arm the first watchdog alarm.
     */
    private boolean isDataStreamingAlarmSet;
    /**
     * Wall-clock millis of the latest data frame; AlarmReceiver subtracts it from the current time
     * to measure silence.
     */
    private long lastSampleTimeStamp;

    /**
     * Sequence of the last decoded frame; it starts at 0 and is not reset on reconnect.
     */
    private int previousSeq = 0;


    /**
     * Service record UUID for the RFCOMM socket that ConnectThread creates.
     */
    private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * Watchdog for data flow. It rebuilds a PendingIntent matching the one setAlarm() scheduled
     * (same action, request code and extra) so it can rearm or cancel it. Worked case: a frame
     * arrived 1200 ms ago, so deltaTime is 1200, isDataStreaming stays true and the alarm is set
     * 3000 ms ahead; after 3500 ms of silence isDataStreaming drops to false and, on a connected
     * link, connectionLost() reconnects and the alarm is cancelled.
     */
    private final BroadcastReceiver AlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra(ALARM_ID, 0);
            Intent alarmIntent = new Intent(ALARM);
            alarmIntent.putExtra(ALARM_ID, id);
            // With FLAG_ONE_SHOT a PendingIntent can be sent only once, so the one that just fired
            // is spent and this fresh one is what gets rearmed or cancelled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activityContext, id, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) activityContext.getSystemService(Context.ALARM_SERVICE);

            switch (id) {
                case DATA_STREAM_ALARM:

                    long deltaTime = Calendar.getInstance().getTimeInMillis() - lastSampleTimeStamp;

                    // A gap of 3000 ms or more since the last frame marks streaming as stopped.
                    if(deltaTime >= WAIT_TIME_3SECONDS) {
                        isDataStreaming = false;
                        am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + WAIT_TIME_3SECONDS, pendingIntent);
                    }

                    // Because isDataStreaming starts false and only data frames set it, an alarm
                    // firing on a connected link before any frame has arrived also leads to a
                    // reconnect; with streaming off and no link the alarm is simply cancelled.
                    if(!isDataStreaming && isConnected) {
                        Log.e(TAG, "No Data Streaming - " + deltaTime);


                        connectionLost();
                        am.cancel(pendingIntent);
                    }
                    else if(isDataStreaming) {
                        am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + WAIT_TIME_3SECONDS, pendingIntent);
                    }
                    else
                        am.cancel(pendingIntent);
                    break;
            }
        }
    };


    /**
     * init() registers two receivers on the given context, and unregisterReceivers() is the
     * matching removal.
     */
    public BTHCommunication(Context activityContext, OnBiopluxDataAvailable callBack) {
        super(activityContext);
        isDataStreaming = false;
        isDataStreamingAlarmSet = false;
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        callback = callBack;

        this.activityContext = activityContext;

        init();
    }

    @Override
    public void init() {
        mDeviceScan = new BTHDeviceScan(activityContext);

        // Receives the ALARM broadcasts that setAlarm() and AlarmReceiver schedule.
        activityContext.registerReceiver(AlarmReceiver, new IntentFilter(ALARM));
        IntentFilter pairRequesFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Priority 1000 places this receiver ahead of lower-priority receivers of the
        // pairing-request broadcast.
        pairRequesFilter.setPriority(1000);
        activityContext.registerReceiver(incomingPairRequestReceiver, pairRequesFilter);
    }

    @Override
    public void setDataStreamingAlarm() {
        // Takes effect only for the next ConnectedThread, which reads the flag once when its run()
        // begins.
        isDataStreamingAlarmSet = true;
    }

    /**
     * Undoes both registrations made in init(); AlarmReceiver may already be unregistered by stop().
     */
    @Override
    public void unregisterReceivers() {
        unregisterAlarmReceiver();
        activityContext.unregisterReceiver(incomingPairRequestReceiver);

        if (mDeviceScan != null) mDeviceScan.closeScanReceiver();
    }

    /**
     * AlarmReceiver is registered only by init(), so stop() and unregisterReceivers() may find it already
     * unregistered.
     */
    private void unregisterAlarmReceiver() {
        try {
            activityContext.unregisterReceiver(AlarmReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "AlarmReceiver already unregistered");
        }
    }

    @SuppressWarnings("unused")
    public synchronized Constants.States getState() {
        return currentState;
    }


    /**
     * Broadcasts each change with the device address as identifier and the state's id, so
     * listeners can tell several devices apart.
     */
    private synchronized void setState(Constants.States state) {
        Log.d(TAG, "setState() " + state + " -> " + state.name());
        currentState = state;

        Intent intent = new Intent("info.telvavo.pluxapi.ACTION_STATE_CHANGED");
        intent.putExtra("info.telvavo.pluxapi.IDENTIFIER", mBluetoothDeviceAddress);
        intent.putExtra("info.telvavo.pluxapi.EXTRA_STATE_CHANGED", state.getId());
        activityContext.sendBroadcast(intent);
    }

    /**
     * Runs the same teardown as connect(BluetoothDevice) so a call while connected drops the old
     * link first. LISTEN is broadcast before the address is replaced, so that broadcast still
     * carries the previous address.
     */
    public synchronized void launch(String address) {
        Log.d(TAG, "start");

        if (mConnectThread != null) {
            mConnectThread.cancel();
            if (!mConnectThread.isInterrupted())
                mConnectThread.interrupt();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            isConnected = false;
            mConnectedThread.cancel();
            if (!mConnectedThread.isInterrupted())
                mConnectedThread.interrupt();
            mConnectedThread = null;
        }

        setState(Constants.States.LISTEN);
        mBluetoothDeviceAddress = address;
        // An address that is not a valid colon-separated hex string makes getRemoteDevice throw
        // IllegalArgumentException, after LISTEN has already been broadcast.
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        Log.d(TAG, "Stopping Bluetooth discovery.");
        mAdapter.cancelDiscovery();
        connect(device);
    }


    @Override
    public boolean start(float baseFreq, List<Source> sources) throws BiopluxException {

        CommandArguments argument = new CommandArguments();
        argument.setBaseFreq(baseFreq);
        argument.setSources(sources);

        // Updates nChannels, which the reader passes to BiopluxFrameDecoder.decode for every data
        // frame, before the device can begin sending frames.
        setNumberOfChannels(sources);

        CommandProperties commandProperties = Bioplux.START.getCommand(argument);

        byte[] command = commandProperties.command;
        try {
            // This catch sees a failed write and a null mConnectedThread before any connection.
            // start() has no isConnected check, so both are reported as BT_DEVICE_NOT_CONNECTED.
            mConnectedThread.write(command);
        } catch (Exception e) {
            throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
        }

        setState(Constants.States.ACQUISITION_OK);
        return true;
    }

    @Override
    public boolean addSchedule(long startTime, long duration, int nRepeats, long repeatPeriod, float baseFreq,
                               List<Source> sources) throws BiopluxException {

        if (isConnected) {
            if (!currentState.equals(Constants.States.ACQUISITION_OK)) {

                CommandArguments argument = new CommandArguments();
                argument.setStartTime(startTime);
                argument.setDuration(duration);
                argument.setNRepeats(nRepeats);
                argument.setRepeatPeriod(repeatPeriod);
                argument.setBaseFreq(baseFreq);
                argument.setSources(sources);

                CommandProperties commandProperties = Bioplux.ADD_SCHEDULE.getCommand(argument);

                byte[] command = commandProperties.command;
                try {
                    mConnectedThread.write(command);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
                }
                return true;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_IN_ACQUISITION_MODE);
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }

    @Override
    public boolean getSchedules() throws BiopluxException {
        if (isConnected) {
            if (!currentState.equals(Constants.States.ACQUISITION_OK)) {
                CommandArguments argument = new CommandArguments();

                CommandProperties commandProperties = Bioplux.GET_SCHEDULES.getCommand(argument);

                byte[] command = commandProperties.command;
                // Set before the write, so the reader thread, which may receive the reply as soon
                // as the bytes leave, already decodes it with decodeGetSchedules.
                isGetSchedulesSent = true;
                try {
                    mConnectedThread.write(command);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
                }
                return true;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_IN_ACQUISITION_MODE);
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }


    @Override
    public boolean deleteSchedule(long startTime) throws BiopluxException {
        if (isConnected) {
            if (!currentState.equals(Constants.States.ACQUISITION_OK)) {
                CommandArguments argument = new CommandArguments();

                argument.setStartTime(startTime);

                CommandProperties commandProperties = Bioplux.DEL_SCHEDULE.getCommand(argument);

                byte[] command = commandProperties.command;
                try {
                    mConnectedThread.write(command);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
                }
                return true;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_IN_ACQUISITION_MODE);
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }


    @Override
    public boolean deleteAllSchedules() throws BiopluxException {
        if (isConnected) {
            if (!currentState.equals(Constants.States.ACQUISITION_OK)) {

                CommandArguments argument = new CommandArguments();

                CommandProperties commandProperties = Bioplux.DEL_ALL_SCHEDULES.getCommand(argument);

                byte[] command = commandProperties.command;
                try {
                    mConnectedThread.write(command);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
                }
                return true;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_IN_ACQUISITION_MODE);
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }

    @Override
    public boolean stop() throws BiopluxException {

        if (isConnected) {
            if (currentState.equals(Constants.States.ACQUISITION_OK)) {

                CommandArguments argument = new CommandArguments();
                CommandProperties commandProperties = Bioplux.END.getCommand(argument);

                byte[] command = commandProperties.command;
                try {
                    mConnectedThread.write(command);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
                }

                setState(Constants.States.ACQUISITION_STOPPING);

                unregisterAlarmReceiver();
                return false;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_NOT_IN_ACQUISITION_MODE);
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }


    @Override
    public boolean connect(String address) throws BiopluxException {
        lastSampleTimeStamp = Calendar.getInstance().getTimeInMillis();
        launch(address);
        return true;
    }

    @Override
    public void disconnect() throws BiopluxException {
        if (isConnected) {
            isConnected = false;
            inAcquisition = false;
            setState(Constants.States.DISCONNECTED);
            stopThreads();

        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }

    @Override
    public void scan() {
        // Discovery is delegated to the scanner created in init().
        mDeviceScan.doDiscovery();
    }

    @Override
    public boolean getDescription() throws BiopluxException {
        if (isConnected) {
            if(!currentState.equals(Constants.States.ACQUISITION_OK)) {
                CommandArguments argument = new CommandArguments();
                CommandProperties commandProperties = Bioplux.DESCRIPTION.getCommand(argument);

                byte[] command = commandProperties.command;
                try {
                    mConnectedThread.write(command);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
                }
                return true;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_IN_ACQUISITION_MODE);
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }

    @Override
    public boolean getVersion() throws BiopluxException {

        if (isConnected) {
            if(!currentState.equals(Constants.States.ACQUISITION_OK)) {
                CommandArguments argument = new CommandArguments();

                CommandProperties commandProperties = Bioplux.VERSION.getCommand(argument);

                byte[] command = commandProperties.command;
                try {
                    mConnectedThread.write(command);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
                }
                return true;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_IN_ACQUISITION_MODE);
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }

    @Override
    public boolean getBattery() throws BiopluxException {
        if (isConnected) {

            try {
                CommandArguments argument = new CommandArguments();

                CommandProperties commandProperties = Bioplux.BATTERY.getCommand(argument);

                byte[] command = commandProperties.command;
                mConnectedThread.write(command);

            } catch (Exception e) {
                throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
            }

            return true;
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }

    @Override
    public boolean reset() throws BiopluxException {
        return false;
    }

    @Override
    public boolean getTime() throws BiopluxException {
        if (isConnected) {
            if(!currentState.equals(Constants.States.ACQUISITION_OK)) {
                CommandArguments argument = new CommandArguments();

                CommandProperties commandProperties = Bioplux.GET_TIME.getCommand(argument);
                byte[] command = commandProperties.command;
                try {
                    mConnectedThread.write(command);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
                }
                return true;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_IN_ACQUISITION_MODE);
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }

    @Override
    public boolean setTime(long time) throws BiopluxException {
        if (isConnected) {
            if(!currentState.equals(Constants.States.ACQUISITION_OK)) {
                CommandArguments argument = new CommandArguments();
                argument.setTime(time);
                CommandProperties commandProperties = Bioplux.SET_TIME.getCommand(argument);

                byte[] command = commandProperties.command;
                try {
                    mConnectedThread.write(command);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
                }
                return true;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_IN_ACQUISITION_MODE);
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }

    private boolean isUpdateFirmwareOn = false;

    @Override
    public boolean update() throws BiopluxException {
        if (isConnected) {

            if(!currentState.equals(Constants.States.ACQUISITION_OK)) {
                CommandArguments argument = new CommandArguments();
                CommandProperties commandProperties = Bioplux.UPDATE.getCommand(argument);

                byte[] command = commandProperties.command;
                try {
                    mConnectedThread.write(command);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
                }

                // Set only after the UPDATE bytes were written; from then on the reader maps
                // single-byte reads to update acknowledgements, and a ConnectedThread started
                // while it is set skips the alarm and version request, until firmwareUpdated()
                // clears it.
                isUpdateFirmwareOn = true;

                return true;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_IN_ACQUISITION_MODE);
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }

    @Override
    public boolean setParameter(int port, int paramAdd, byte[] paramArray) throws BiopluxException {
        if (isConnected) {

            CommandArguments argument = new CommandArguments();
            argument.setPort(port);
            argument.setParamAdd(paramAdd);
            argument.setParamArray(paramArray);
            CommandProperties commandProperties = Bioplux.SET_PARAMETER.getCommand(argument);

            byte[] command = commandProperties.command;
            try {
                mConnectedThread.write(command);
            } catch (Exception e) {
                throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
            }
            return true;
        } else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);
    }

    @Override
    public void firmwareUpdated() throws BiopluxException {
        isUpdateFirmwareOn = false;
    }

    @Override
    public boolean sendByteArray(byte[] buffer) throws BiopluxException {
        Log.d(TAG, "sendByteArray");
        if (isConnected) {
            if(!currentState.equals(Constants.States.ACQUISITION_OK)) {
                try {
                    mConnectedThread.write(buffer);
                } catch (Exception e) {
                    throw new BiopluxException(BiopluxErrorTypes.LOST_COMMUNICATION);
                }
                return true;
            } else throw new BiopluxException(BiopluxErrorTypes.DEVICE_IN_ACQUISITION_MODE);
        }
        else throw new BiopluxException(BiopluxErrorTypes.BT_DEVICE_NOT_CONNECTED);

    }


    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     * @see BTHCommunication#ConnectThread
     */
    public synchronized void connect(BluetoothDevice device) {
        Log.d(TAG, "connect to: " + device);

        if (mConnectThread != null) {
            mConnectThread.cancel();
            if (!mConnectThread.isInterrupted())
                mConnectThread.interrupt();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            // isConnected is cleared before the old reader's socket is closed, as the read loop's
            // catch block relies on.
            isConnected = false;
            mConnectedThread.cancel();
            if (!mConnectedThread.isInterrupted())
                mConnectedThread.interrupt();
            mConnectedThread = null;
        }
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(Constants.States.CONNECTING);
    }


    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param socketType The type of socket
     * @see BTHCommunication#ConnectedThread
     */
    private synchronized void connected(BluetoothSocket socket, String socketType) {
        Log.d(TAG, "connected, Socket Type:" + socketType);

        // Cancel the thread that completed the connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            if (!mConnectThread.isInterrupted()){
                mConnectThread.interrupt();
            }
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            if (!mConnectedThread.isInterrupted())
                mConnectedThread.interrupt();
            mConnectedThread = null;
        }

        // The ConnectedThread constructor sets isConnected true before start(), so the loop
        // condition holds when run() begins and command methods accept writes from here on.
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();

        setState(Constants.States.CONNECTED);
    }


    /**
     * Stop all threads.
     *
     * @see BTHCommunication#ConnectThread
     * @see BTHCommunication#ConnectedThread
     *
     */
    private synchronized void stopThreads() {
        Log.d(TAG, "stop");

        if (mConnectThread != null) {
            mConnectThread.cancel();
            if (!mConnectThread.isInterrupted()) {
                mConnectThread.interrupt();
            }
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            if (!mConnectedThread.isInterrupted())
                mConnectedThread.interrupt();
            mConnectedThread = null;
        }
        setState(Constants.States.NO_CONNECTION);
    }


    /**
     * Indicate that the connection was lost, notify the Activities and reconnect
     */
    private void connectionLost() {
        Log.d(TAG, "connectionLost");

        inAcquisition = false;
        isConnected = false;
        setState(Constants.States.DISCONNECTED);
        connect(bluetoothDevice);
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private final String mSocketType;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            // Also records the device in the outer field so connectionLost() can reconnect to it.
            bluetoothDevice = device;
            BluetoothSocket tmp = null;
            mSocketType = "Secure";

            Log.d(TAG, "getBondState -> " + mmDevice.getBondState());

            try {
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
            } catch (IOException e) {
                Log.e(TAG, "Socket Type: " + mSocketType + "create() failed", e);
            }
            // mmSocket is null when socket creation failed, which run() checks before connecting.
            mmSocket = tmp;

        }

        @Override
        public void run() {

            Log.i(TAG, "BEGIN mConnectThread SocketType:" + mSocketType);
            setName("ConnectThread" + mSocketType + mBluetoothDeviceAddress);

            // A discovery started by scan() after launch() is stopped here as well.
            mAdapter.cancelDiscovery();

            try {
                if (mmSocket == null)
                    return;
                // connect() blocks until the socket opens or fails; cancel() from another thread
                // closes the socket, which makes this call throw IOException.
                mmSocket.connect();

            } catch (IOException e) {
                try {
                    if (mmSocket == null) {
                        return;
                    }
                    mmSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() " + mSocketType + " socket during connection failure", e2);
                }
                connectionLost();
                return;
            }

            // Clearing mConnectThread under the lock stops connected() from calling this thread's
            // cancel(), which would close mmSocket just before it is handed to the reader.
            synchronized (BTHCommunication.this) {
                if (mConnectThread != null) {
                    if (!mConnectThread.isInterrupted()) {
                        mConnectThread.interrupt();
                    }
                }
                mConnectThread = null;
            }

            connected(mmSocket, mSocketType);
        }

        public void cancel() {
            // Closing the socket aborts a connect() still blocked in run().
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect " + mSocketType + " socket failed", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private long aliveTime = 0;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            Log.d(TAG, "create ConnectedThread: " + socketType);

            // Set in the constructor, which connected() calls under the lock, so the flag is
            // already true before run() starts.
            isConnected = true;

            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            this.setPriority(MAX_PRIORITY);


            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread" + mBluetoothDeviceAddress);
            setName("ConnectedThread" + mBluetoothDeviceAddress);

            byte[] buffer = new byte[1024];
            int bytes;

            // While a firmware update is in progress a new reader sends no version request and
            // arms no alarm.
            if (!isUpdateFirmwareOn) {

                if(isDataStreamingAlarmSet)
                    setAlarm();

                try {
                    // getVersion() writes through mConnectedThread, which connected() assigned to
                    // this thread before start(), so the request goes out on this socket and its
                    // reply comes back through the loop below.
                    getVersion();
                } catch (BiopluxException e) {
                    e.printStackTrace();
                }
            }

            // The loop ends when isConnected is cleared and the blocked read then returns or
            // fails; cancel() closing the socket is what forces that read to fail.
            while (isConnected) {


                try {

                    // Blocks until data arrives and returns how many bytes were placed at the
                    // start of buffer, at most 1024, or -1 at end of stream.
                    bytes = mmInStream.read(buffer);


                    // In update mode a single-byte read of 17 is broadcast as OK and 34 as ERROR;
                    // other values and longer reads broadcast nothing here, and the same bytes
                    // still go through the decoder below.
                    if (isUpdateFirmwareOn) {
                        if (bytes == 1) {

                            Intent intent = new Intent("info.telvavo.pluxapi.ACTION_COMMAND_REPLY");
                            intent.putExtra("info.telvavo.pluxapi.IDENTIFIER", mBluetoothDeviceAddress);

                            // single-byte firmware update acknowledgement
                            switch (buffer[0]) {
                                case 17:
                                    intent.putExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY", new CommandReplyString("OK"));
                                    activityContext.sendBroadcast(intent);
                                    break;
                                case 34:
                                    intent.putExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY", new CommandReplyString("ERROR"));
                                    activityContext.sendBroadcast(intent);
                                    break;
                            }
                        }

                    }

                    // Keep-alive: aliveTime starts at 0, so the first read triggers it, then at
                    // most once per 3000 ms and only when a read returns, so nothing is sent
                    // during silence. A failed write throws IOException into the catch block
                    // below.
                    if (System.currentTimeMillis() - aliveTime > WAIT_TIME_3SECONDS) {
                        System.gc();
                        write(new byte[] {(byte) 0x01});
                        aliveTime = System.currentTimeMillis();
                    }

                    if (bytes > 0) {

                        // Returns the complete messages found in this read; processing stops at
                        // the first null entry.
                        byte[][] receivedChunks = commandDecoder.parseReceivedData(buffer, bytes);

                        for (byte[] content : receivedChunks) {

                            if (content == null) break;

                            // The first byte of each message selects reply, data frame or event
                            // handling; any other type is ignored.
                            switch (CommandDecoder.getTypeOfCommand(content[0])) {
                                case COMMAND_REPLY:

                                    // A pending GET_SCHEDULES claims the next reply whatever it
                                    // is, and any reply clears the flag, so one reply per request
                                    // is decoded as a schedule list.
                                    Parcelable commandReply = isGetSchedulesSent ? CommandDecoder.decodeGetSchedules(content) : CommandDecoder.decodeCommandReply(mBluetoothDeviceAddress, content);
                                    isGetSchedulesSent = false;

                                    Intent intent = new Intent("info.telvavo.pluxapi.ACTION_COMMAND_REPLY");
                                    intent.putExtra("info.telvavo.pluxapi.IDENTIFIER", mBluetoothDeviceAddress);
                                    intent.putExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY", commandReply);
                                    activityContext.sendBroadcast(intent);

                                    break;
                                case DATA_FRAMES:
                                    BiopluxFrame frame = null;

                                    // Every data frame, whether or not it decodes, refreshes the
                                    // watchdog timestamp and streaming flag.
                                    isDataStreaming = true;
                                    lastSampleTimeStamp = Calendar.getInstance().getTimeInMillis();

                                    try {
                                        frame = BiopluxFrameDecoder.decode(mBluetoothDeviceAddress, nChannels, content);
                                    } catch (IOException | BiopluxException e) {
                                        e.printStackTrace();
                                    }

                                    // A frame that fails to decode is dropped without updating
                                    // previousSeq.
                                    if (frame == null) break;

                                    // Logs a gap unless the sequence advanced by 1, repeated, or
                                    // moved by exactly 0x7FFF either way, which covers a counter
                                    // wrapping from 0x7FFF back to 0. Example: previous 5 and
                                    // current 8 log "lost: 3", while previous 0x7FFF and current 0
                                    // log nothing. The first frame after construction logs unless
                                    // its sequence is 0, 1 or 0x7FFF, since previousSeq starts at
                                    // 0.
                                    if (frame.getSequence() - previousSeq != 1 && previousSeq - frame.getSequence() != 0 && Math.abs(previousSeq - frame.getSequence()) != 0x7FFF) {
                                        int nSeq = frame.getSequence() - previousSeq;
                                        Log.e(TAG, mBluetoothDeviceAddress + " - lost: " + nSeq + " frames");
                                    }

                                    previousSeq = frame.getSequence();

                                    // The callback runs on the reader thread, so slow work there
                                    // delays the next read.
                                    callback.onBiopluxDataAvailable(frame);
                                    break;
                                case EVENTS:
                                    // Events whose first byte maps to no EventType are skipped;
                                    // recognised ones take their payload byte from offset 2.
                                    CommandDecoder.EventType eventType = CommandDecoder.EventType.fromFirstByte(content[0]);
                                    if (eventType != null) {
                                        Log.d(TAG, eventType.name());

                                        int position = 2;

                                        switch (eventType) {
                                            case SCHEDULE_CHANGE:
                                                // Status byte 0 means started, 1 ended and 2 could
                                                // not start; other values are ignored.
                                                switch (content[position] & 0xFF) {
                                                    case 0:
                                                        Log.d(TAG, "started Scheduled session");
                                                        break;
                                                    case 1:
                                                        Log.d(TAG, "Ended Scheduled session");
                                                        break;
                                                    case 2:
                                                        Log.e(TAG, "Scheduled session could not start");
                                                        break;
                                                }
                                                break;
                                            case CLOCK_SYNCHRONIZATION:
                                                int clockId = content[position] & 0xFF;

                                                Log.d(TAG, "clockId: " + clockId);
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "disconnected", e);
                    try {
                        mmSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // Only an unexpected read failure reconnects. disconnect(), launch() and
                    // connect() clear isConnected before they close the socket, so the IOException
                    // caused by a deliberate close ends the loop without calling connectionLost().
                    if (isConnected) {
                        connectionLost();
                    }
                    break;
                }
            }
        }


        /**
         * Runs on the caller's thread and rethrows after logging, so each command method can turn
         * the failure into a BiopluxException.
         */
        public void write(byte[] buffer) throws IOException {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
                throw e;
            }
        }

        /**
         * Closing the socket makes the blocking read in run() throw IOException, which ends the
         * loop.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * Schedules the first watchdog check 5000 ms ahead, giving the device longer than the 3000 ms
     * rearm interval to begin streaming before AlarmReceiver takes over.
     */
    private void setAlarm() {
        int id = DATA_STREAM_ALARM;
        Intent intent = new Intent(ALARM);
        intent.putExtra(ALARM_ID, id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activityContext, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) activityContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + WAIT_TIME_5SECONDS, pendingIntent);

    }


    /**
     * Answers a pairing request only when the device's name passes BTHDeviceScan.testPLUXDevice
     * and its address matches, ignoring case, the one passed to launch(). It sets the PIN from the
     * decimal text of pin encoded as UTF-8 and confirms the pairing; any exception from these
     * calls is printed and otherwise ignored.
     */
    private final BroadcastReceiver incomingPairRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.d(TAG, "bioplux - incomingPairRequestReceiver");
                Log.d(TAG, "BluetoothDevice.ACTION_PAIRING_REQUEST");

                // setPin exists only from API 19 (KITKAT), so older platforms skip the automatic
                // pairing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (mDevice != null && mDevice.getName() != null && BTHDeviceScan.testPLUXDevice(mDevice.getName())
                            && mDevice.getAddress() != null && mDevice.getAddress().equalsIgnoreCase(mBluetoothDeviceAddress)) {
                        try {
                            int pin = 123;

                            Log.d("Bonded", mDevice.getName());

                            byte[] pinBytes = ("" + pin).getBytes("UTF-8");
                            mDevice.setPin(pinBytes);

                            mDevice.setPairingConfirmation(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
}
