/*
 * Manages one Bluetooth LE link to a biosignal acquisition device and turns what it receives into
 * app-wide broadcasts. connect opens a GATT connection, and the callback then discovers services
 * and writes the client configuration descriptors for the commands and frames characteristics.
 * Once the commands descriptor is written, version and battery requests are sent; start, stop and
 * the other command methods write through the stored commands characteristic, so they only work
 * after discovery has set it. Every incoming value passes through broadcastUpdate, which decodes
 * sample frames, events or command replies and sends them as intents or to the optional callback.
 * AlarmManager alarms keyed by log id are delivered to LogAlarmReceiver, which connect registers
 * and close unregisters; it emits log texts and runs a one-second data watchdog that can trigger a
 * full reconnect.
 */
package info.telvavo.pluxapi.bioplux.ble;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import info.telvavo.pluxapi.CommandArguments;
import info.telvavo.pluxapi.CommandProperties;
import info.telvavo.pluxapi.Constants;
import info.telvavo.pluxapi.PluxDevice;
import info.telvavo.pluxapi.bioplux.Bioplux;
import info.telvavo.pluxapi.bioplux.BiopluxDisconnectEvents;
import info.telvavo.pluxapi.bioplux.BiopluxException;
import info.telvavo.pluxapi.bioplux.BiopluxFrameDecoder;
import info.telvavo.pluxapi.bioplux.CommandDecoder;
import info.telvavo.pluxapi.bioplux.CommandError;
import info.telvavo.pluxapi.bioplux.OnBiopluxDataAvailable;
import info.telvavo.pluxapi.bioplux.utils.BiopluxFrame;
import info.telvavo.pluxapi.bioplux.utils.EventData;
import info.telvavo.pluxapi.bioplux.utils.Source;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The connection flags below are read and written from the GATT callback, the alarm receiver and
 * caller threads, and only getState and setState are synchronized.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceService {

    /**
     * Used for system services, broadcasts, receiver registration and alarms.
     */
    private final Context activityContext;
    /**
     * Also handed each decoded frame, when given.
     */
    private final OnBiopluxDataAvailable callback;

    /**
     * Replaced on every connect call, and sent as the IDENTIFIER extra on broadcasts and in logs.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null before the first connect and after close; writeCharacteristic and
     * setCharacteristicNotification check it before use.
     */
    private BluetoothGatt mBluetoothGatt;

    private static final String TAG = DeviceService.class.getSimpleName();
    /**
     * Defaults to 8 until start recounts it from the source channel masks; both frame decoders
     * receive it.
     */
    private int nChannels = 8;

    private static final UUID UUID_COMMANDS = UUID.fromString(PluxGattAttributes.COMMANDS);
    private static final UUID UUID_FRAMES = UUID.fromString(PluxGattAttributes.FRAMES);

    /**
     * Holds the last decoded frame and is overwritten on each decoded value.
     */
    private BiopluxFrame frame;

    /**
     * Sequence number of the previous frame, used only for the gap check in broadcastUpdate.
     */
    private int previousSeq = 0;

    // STATE MACHINE
    private Constants.States currentState = Constants.States.NO_CONNECTION;

    /**
     * Set when the frames descriptor write succeeds and cleared on disconnect or reconnect; the
     * LOG_READY alarm reads it.
     */
    private boolean isReady = false;
    private boolean isConnected = false;
    /**
     * Starts true and is cleared only by the watchdog after a second without frames; each decoded
     * frame sets it again.
     */
    private boolean isDataStreaming = true;
    private boolean isCommandsEnabled = false;
    private boolean isFramesEnabled = false;
    private boolean isServiceDiscovered = false;

    /**
     * Wall-clock milliseconds of the last decoded frame; while still 0, the first watchdog tick
     * sees a huge gap and treats the stream as stalled.
     */
    private long lastSampleTimeStamp;
    /**
     * Assigned by start only while still zero.
     */
    private long initialTimeStamp = 0;

    /**
     * Set when the watchdog detects a stall; the frames descriptor callback turns it into a
     * reconnect duration and resets it to 0.
     */
    private long initialReconnectTimeStamp;

    //LOGS ID
    private static final int LOG_CONNECTED = 0;
    /**
     * These ids, starting at LOG_CONNECTED, are the switch cases in LogAlarmReceiver and also the
     * PendingIntent request codes.
     */
    private static final int LOG_DISCONNECTED = 1;
    private static final int LOG_READY = 2;
    private static final int LOG_DATA_STREAM = 3;
    private static final int LOG_SEARCH_SERVICES = 4;
    private static final int LOG_ENABLE_COMMANDS = 5;
    private static final int LOG_ENABLE_FRAMES = 6;
    private static final int LOG_START = 7;
    private static final int LOG_STOP = 8;

    /**
     * Sent as the action extra by the no-argument setLogAlarm and logged by the
     * LOG_ENABLE_COMMANDS case if commands are still not enabled.
     */
    private static final String commandsAction = "COMMANDS - Error on notification enable";

    /**
     * Delays in milliseconds added to the current wall-clock time when alarms are set.
     */
    private static final int NOW = 0;
    private static final int WAIT_TIME_1SECONDS = 1000;
    private static final int WAIT_TIME_2SECONDS = 2000;

    /**
     * The receiver is registered for this action in connect, and every alarm intent carries it.
     */
    private static final String LOG_ALARM = "info.telvavo.api.bioplux.ble.DeviceService.LogAlarm";

    /**
     * Assigned only in setCharacteristicNotification; until then, every command write would be
     * given a null characteristic.
     */
    private BluetoothGattCharacteristic characteristicCommands;

    /**
     * Taken from the first source in start; it is the sequence step the gap check expects between
     * frames.
     */
    private int freqDivisor;

    /**
     * Builds a service that only broadcasts frames, with no direct callback.
     */
    public DeviceService(Context applicationContext) {
        this(applicationContext, null);
    }

    /**
     * The result of initialize is ignored here; if it fails, the adapter stays null and connect
     * returns false.
     */
    public DeviceService(Context applicationContext, OnBiopluxDataAvailable callback) {
        activityContext = applicationContext;
        this.callback = callback;
        this.initialize();
    }

    /**
     * Synchronized with setState, so callers see the latest state written from any thread.
     */
    public synchronized Constants.States getState() {
        return currentState;
    }

    private boolean isUpdateFirmwareOn = false;

    /**
     * Records the state and announces it as ACTION_STATE_CHANGED, with the device address and the
     * state's numeric id as extras.
     */
    private synchronized void setState(Constants.States nextState) {
        Log.d(TAG,"setState() " + nextState + " -> " + nextState.name());
        this.currentState = nextState;

        Intent stateIntent = new Intent("info.telvavo.pluxapi.ACTION_STATE_CHANGED");
        stateIntent.putExtra("info.telvavo.pluxapi.IDENTIFIER", this.mBluetoothDeviceAddress);
        stateIntent.putExtra("info.telvavo.pluxapi.EXTRA_STATE_CHANGED", nextState.getId());
        activityContext.sendBroadcast(stateIntent);
    }

    /**
     * Announces that service discovery finished for this device address.
     */
    private void broadcastUpdate() {
        final Intent intent = new Intent("info.telvavo.pluxapi.ACTION_GATT_SERVICES_DISCOVERED");
        intent.putExtra("info.telvavo.pluxapi.IDENTIFIER", this.mBluetoothDeviceAddress);
        activityContext.sendBroadcast(intent);
    }

    /**
     * Routes a value by characteristic UUID: frames are decoded directly; on commands, bit 7 of
     * the first byte separates frames from events and replies; any other characteristic is only
     * hex-logged.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent("info.telvavo.pluxapi.ACTION_DATA_AVAILABLE");
        intent.setPackage(activityContext.getPackageName());

        if (UUID_FRAMES.equals(characteristic.getUuid())) {

            final byte[] data = characteristic.getValue();
            // Null or empty values are dropped without touching the sequence or timestamp state.
            if (data != null && data.length > 0) {
                try {
                    // A decode failure returns early, so lastSampleTimeStamp is not refreshed and
                    // the watchdog counts the value as missing.
                    frame = BiopluxFrameDecoder.decode(this.mBluetoothDeviceAddress,nChannels,data);
                } catch (IOException | BiopluxException e) {
                    e.printStackTrace();
                    return;
                }
                intent.putExtra("info.telvavo.pluxapi.EXTRA_DATA", frame);
                activityContext.sendBroadcast(intent);
                // The direct callback runs on the thread that delivered the GATT callback, after
                // the broadcast is sent.
                if (callback != null) callback.onBiopluxDataAvailable(frame);

                // Logs the step only when it is neither freqDivisor, nor zero, nor of magnitude
                // 32518; for example, with freqDivisor 1, previous 10 and new 13, it logs "Seq:
                // 3".
                if (frame.getSequence()-previousSeq != freqDivisor && previousSeq-frame.getSequence() !=0 && !(Math.abs(previousSeq-frame.getSequence()) == 32518)) {
                    int nSeq = frame.getSequence()-previousSeq;
                    Log.e(TAG,"Seq: "+nSeq);
                }

                // These updates feed the LOG_DATA_STREAM watchdog, which compares the current time
                // against this stamp.
                this.lastSampleTimeStamp = Calendar.getInstance().getTimeInMillis();
                this.isDataStreaming = true;
                this.previousSeq = frame.getSequence();
            }

        } else if (UUID_COMMANDS.equals(characteristic.getUuid())) {

            final byte[] data = characteristic.getValue();

            if (data != null && data.length > 0) {
                // Extracts bit 7: for a first byte of 0x81 (signed -127), the arithmetic shift
                // gives -1 and masking gives 1; for 0x0A it gives 0.
                int cfFlag = (data[0] >> 7) & 0x01;

                if(cfFlag == 1) {
                    if (data.length > 0 && data != null) {
                        try {
                            // Frames arriving on the commands characteristic use decodeBLE rather
                            // than decode, but update the same sequence and timestamp state.
                            frame = BiopluxFrameDecoder.decodeBLE(this.mBluetoothDeviceAddress, nChannels, data);
                        } catch (IOException | BiopluxException e) {
                            e.printStackTrace();
                            return;
                        }
                        intent.putExtra("info.telvavo.pluxapi.EXTRA_DATA", frame);
                        activityContext.sendBroadcast(intent);
                        if (callback != null) callback.onBiopluxDataAvailable(frame);

                        if (frame.getSequence() - previousSeq != freqDivisor && previousSeq - frame.getSequence() != 0 && !(Math.abs(previousSeq - frame.getSequence()) == 32518)) {
                            int nSeq = frame.getSequence() - previousSeq;
                            Log.e(TAG, "Seq: " + nSeq);
                        }

                        this.lastSampleTimeStamp = Calendar.getInstance().getTimeInMillis();
                        this.isDataStreaming = true;
                        this.previousSeq = frame.getSequence();
                    }
                } else {
                    // With bit 7 clear, the first byte is 0 to 127 here; 2 and above is an event
                    // code, while 0 and 1 fall through to replies.
                    if (data[0] >= 2) {
                        if (data.length > 0 && data != null) {
                            EventData eventData = null;

                            // Each entry keeps a trailing space from the format, so the
                            // comparisons below strip whitespace first.
                            String[] sData = new String[data.length];
                            for (int n = 0; n < data.length; n++)
                                sData[n] = String.format(("%02X "), data[n]);

                            // Code 08 is a disconnect event, and its reason is looked up from the
                            // second byte's hex text.
                            if (sData[0].replaceAll("\\s", "").equals("08")) {
                                eventData = new EventData(this.mBluetoothDeviceAddress, "info.telvavo.pluxapi.DISCONNECT_EVENT");

                                Log.d(TAG,"Disconnect - " + BiopluxDisconnectEvents.fromValue(sData[1]).getDescription());
                                eventData.setDisconnectEvent(BiopluxDisconnectEvents.fromValue(sData[1]).getDescription());
                            }

                            // Code 09 reports on-body state: a second byte of 00 gives 0, and any
                            // other value gives 1.
                            if (sData[0].replaceAll("\\s", "").equals("09")) {
                                eventData = new EventData(this.mBluetoothDeviceAddress, "info.telvavo.pluxapi.ON_BODY_EVENT");

                                int onBody;
                                if (sData[1].replaceAll("\\s", "").equals("00")) {
                                    onBody = 0;
                                } else
                                    onBody = 1;

                                Log.d(TAG,"onBody: " + onBody);
                                eventData.setOnBody(onBody);
                            }

                            // Code 0A carries a battery level merged from bytes 1 and 2.
                            if (sData[0].replaceAll("\\s", "").equals("0A")) {
                                eventData = new EventData(this.mBluetoothDeviceAddress, "info.telvavo.pluxapi.BATTERY_EVENT");

                                int batteryLevel = CommandDecoder.mergeBytes(data[1], data[2]);
                                eventData.setBatteryLevel(batteryLevel);
                            }

                            // For event codes other than 08, 09 and 0A, this intent is still sent,
                            // with a null event extra.
                            Intent eventIntent = new Intent("info.telvavo.pluxapi.ACTION_EVENT_AVAILABLE");
                            eventIntent.putExtra("info.telvavo.pluxapi.EXTRA_EVENT", eventData);
                            activityContext.sendBroadcast(eventIntent);
                        }
                    } else {
                        // Other Commands
                        if (data.length > 0 && data != null) {

                            // Replies longer than three bytes drop the first byte; a remaining
                            // payload of exactly six bytes is read as a device version.
                            if (data.length > 3) {
                                byte[] sData = new byte[data.length - 1];
                                System.arraycopy(data, 1, sData, 0, data.length - 1);

                                String hex = "";
                                for (byte aSData : sData) {
                                    hex += aSData + " ";
                                }

                                if (sData.length == 6) {
                                    // Bytes 0 and 1 build the device, bytes 2–3 give the firmware
                                    // version and bytes 4–5 the hardware version, each pair merged
                                    // by CommandDecoder.
                                    PluxDevice pluxDevice = new PluxDevice(sData[0], sData[1]);

                                    pluxDevice.setFirmwareVersion(CommandDecoder.mergeBytes(sData[2], sData[3]));
                                    pluxDevice.setHardwareVersion(CommandDecoder.mergeBytes(sData[4], sData[5]));

                                    Intent intentVersion = new Intent("info.telvavo.pluxapi.ACTION_DEVICE");
                                    intentVersion.putExtra("info.telvavo.pluxapi.IDENTIFIER", this.mBluetoothDeviceAddress);
                                    intentVersion.putExtra("info.telvavo.pluxapi.PLUX_DEVICE", pluxDevice);
                                    activityContext.sendBroadcast(intentVersion);
                                } else {
                                    // Payloads of any other length are decoded as UTF-8 text and
                                    // only logged.
                                    byte[] dData = new byte[data.length - 1];
                                    System.arraycopy(data, 1, dData, 0, data.length - 1);
                                    Log.d(TAG,"Description: " + new String(dData, StandardCharsets.UTF_8));
                                }
                            } else {
                                // Replies of three bytes or fewer: 01 logs the error code found in
                                // the third byte, and 00 is a reply that, at exactly three bytes,
                                // carries a battery level.
                                String[] sData = new String[data.length];
                                for (int n = 0; n < data.length; n++)
                                    sData[n] = String.format(("%02X "), data[n]);

                                if (sData[0].replaceAll("\\s", "").equals("01")) {
                                    Log.d(TAG,"Command Error: " + CommandError.getByCommandAnswer(data[2]));
                                }
                                if (sData[0].replaceAll("\\s", "").equals("00")) {
                                    String replay = "";
                                    for (String sDatum : sData) replay += sDatum + " ";

                                    Log.d(TAG,"Command Replay: " + replay);
                                    if (sData.length == 3) {
                                        // For a reply 00 xx yy, bytes xx and yy are merged into
                                        // the level and broadcast as a battery event, like code
                                        // 0A.
                                        int batteryLevel = CommandDecoder.mergeBytes(data[1], data[2]);
                                        Log.d(TAG,"batteryLevel: " + batteryLevel);

                                        EventData eventData = new EventData(this.mBluetoothDeviceAddress, "info.telvavo.pluxapi.BATTERY_EVENT");

                                        eventData.setBatteryLevel(batteryLevel);

                                        Intent eventIntent = new Intent("info.telvavo.pluxapi.ACTION_EVENT_AVAILABLE");
                                        eventIntent.putExtra("info.telvavo.pluxapi.EXTRA_EVENT", eventData);
                                        activityContext.sendBroadcast(eventIntent);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        } else {
            // Values from other characteristics are only hex-logged; for example, {0x01, 0xA0}
            // logs "01 A0 ".
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                Log.d(TAG,stringBuilder.toString());
            }
        }
    }

    /**
     * Caches the manager once but reads the adapter again on each call; it returns false if either
     * is unavailable.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) activityContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Registers the alarm receiver, then either reuses the existing GATT handle or opens a new
     * one; in both cases the state becomes CONNECTING, and the real connection is reported later
     * through mGattCallback.
     */
    public boolean connect(final String address) {

        // Android 13 and later take an export flag, and RECEIVER_NOT_EXPORTED limits delivery to
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activityContext.registerReceiver(LogAlarmReceiver, new IntentFilter(LOG_ALARM), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activityContext.registerReceiver(LogAlarmReceiver, new IntentFilter(LOG_ALARM));
        }

        // Stored before the checks, so logs and broadcasts carry it even on failure; with a
        // non-null address, the equality test below holds, and reuse depends only on whether a
        // GATT handle exists.
        mBluetoothDeviceAddress = address;

        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.d(TAG, mBluetoothDeviceAddress + " - Trying to use an existing mBluetoothGatt for connection.");
            // BluetoothGatt.connect reconnects the existing handle and returns whether the request
            // was accepted, not whether a link is up.
            if (mBluetoothGatt.connect()) {
                Log.d(TAG, mBluetoothDeviceAddress + " - Connected.");
                this.setState(Constants.States.CONNECTING);
                return true;
            } else {
                Log.d(TAG, mBluetoothDeviceAddress + " - Failed to connect.");
                return false;
            }
        }

        // The new connection uses autoConnect, so the system connects when the device becomes
        // reachable; results go to mGattCallback.
        final BluetoothDevice devicePlux = mBluetoothAdapter.getRemoteDevice(address);
        if (devicePlux == null) {
            Log.w(TAG, mBluetoothDeviceAddress + " - Device not found.  Unable to connect.");
            return false;
        }
        // Connects with autoConnect enabled.
        mBluetoothGatt = devicePlux.connectGatt(this.activityContext, true, mGattCallback);
        Log.d(TAG, mBluetoothDeviceAddress + " - Trying to create a new connection.");
        this.setState(Constants.States.CONNECTING);
        return true;

    }

    /**
     * Requests the disconnect, blocks the calling thread for 500 ms, and then releases the handle
     * through close.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.disconnect();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.close();
    }


    /**
     * Nulls the handle, so later writes fail and the next connect opens a new connection; the
     * receiver is unregistered only when a handle existed.
     */
    private void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;

        Log.d(TAG, mBluetoothDeviceAddress + " - Close mBluetoothGatt.");

        activityContext.unregisterReceiver(LogAlarmReceiver);
    }

    /**
     * Drives the connection sequence: connected, then services discovered, then descriptors
     * written; readiness and command traffic follow from these callbacks.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, discovery starts and three alarms are queued: the connected log now, the
            // discovery check after one second, and the ready check after two seconds.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(Constants.States.CONNECTED);
                Log.i(TAG, mBluetoothDeviceAddress + " - Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, mBluetoothDeviceAddress + " - Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
                setLogAlarm(LOG_SEARCH_SERVICES,WAIT_TIME_1SECONDS);
                setLogAlarm(LOG_CONNECTED,NOW);
                isConnected = true;
                //ready
                setLogAlarm(LOG_READY,WAIT_TIME_2SECONDS);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The handle is kept here, so a later connect call takes the reuse path.
                setState(Constants.States.DISCONNECTED);

                Log.i(TAG, mBluetoothDeviceAddress + " - Disconnected from GATT server.");
                isConnected = false;
                isReady = false;
                setLogAlarm(LOG_DISCONNECTED,NOW);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery sets the flag and goes on to enable notifications; other
            // statuses are just logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isServiceDiscovered = true;
                broadcastUpdate();

                // getSupportedGattServices returns null without a handle, and
                // setupCharacteristicNotifications returns early on null.
                setupCharacteristicNotifications(getSupportedGattServices());
            } else {
                Log.w(TAG, mBluetoothDeviceAddress + " - onServicesDiscovered received: " + status);
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Successful reads go through the same dispatch as notifications.
                broadcastUpdate(characteristic);
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(characteristic);
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, mBluetoothDeviceAddress + " - characteristic write success");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor results decide readiness: commands enabled leads to version and battery
            // requests, and frames enabled marks the device ready.
            Log.i(TAG, mBluetoothDeviceAddress + " - onDescriptorWrite  - " + descriptor.getUuid() + " status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (descriptor.getCharacteristic().getUuid().equals(UUID.fromString(PluxGattAttributes.COMMANDS))) {
                    //receive commands
                    isCommandsEnabled = true;

                    // The replies come back as indications on the commands characteristic: version
                    // as the six-byte payload branch and battery as the three-byte 00 reply.
                    version();

                    try {
                        // Android's GATT client handles one operation at a time, so the battery
                        // write could be refused if it were issued while the version write is
                        // still pending.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    battery();
                } else if (descriptor.getCharacteristic().getUuid().equals(UUID.fromString(PluxGattAttributes.FRAMES))) {
                    //receive frames
                    Log.i(TAG, mBluetoothDeviceAddress + " - FRAMES " + status);

                    // Example: a stall detected at 10000 ms and frames re-enabled at 16500 ms give
                    // 6500 ms; integer division by 1000 yields 6, so "6 s" is logged.
                    if (initialReconnectTimeStamp != 0) {
                        long finalReconnectTimeStamp = Calendar.getInstance().getTimeInMillis();
                        long deltaReconnect = finalReconnectTimeStamp - initialReconnectTimeStamp;

                        Log.d(TAG, "[" + mBluetoothDeviceAddress + "] Reconnect Time: " + Math.round((deltaReconnect / 1000)) + " s");
                        initialReconnectTimeStamp = 0;
                    }

                    // The LOG_READY alarm, set two seconds after connection, reports ready or not
                    // ready from this flag.
                    isReady = true;

                    isFramesEnabled = true;
                }

            } else {
                // Status codes 133 and 132 get the labels written in their log lines; all others
                // log only the number.
                switch (status) {
                    case 133:
                        Log.e(TAG, "descriptor write error " + status + " -> GATT_ERROR");
                        break;

                    case 132:
                        Log.e(TAG, "descriptor write error " + status + " -> GATT_BUSY");
                        break;

                    default:
                        Log.e(TAG, "descriptor write error " + status);
                        break;
                }
            }
        }
    };

    /**
     * For each service matching DataS, only the first characteristic is passed on, and a commands
     * check alarm is set one second later.
     */
    private void setupCharacteristicNotifications(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        Log.d(TAG, "gattServices: " + gattServices.size());
        for (BluetoothGattService gattService : gattServices) {

            if(gattService.getUuid().equals(UUID.fromString(PluxGattAttributes.DataS))) {
                List<BluetoothGattCharacteristic> pluxCharacteristics = gattService.getCharacteristics();

                BluetoothGattCharacteristic pluxBluetoothGattCharacteristic = pluxCharacteristics.get(0);

                setCharacteristicNotification(pluxBluetoothGattCharacteristic);

                setLogAlarm();
            }
        }

    }

    /**
     * Turns on local notification delivery and writes the client configuration descriptor:
     * indications for commands, notifications for frames. The write result arrives in
     * onDescriptorWrite.
     */
    private void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        if (UUID_COMMANDS.equals(characteristic.getUuid())) {
            //receive commands
            characteristicCommands = characteristic;
            mBluetoothGatt.setCharacteristicNotification(characteristicCommands, true);

            BluetoothGattDescriptor descriptorCommands = characteristicCommands.getDescriptor(UUID.fromString(PluxGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptorCommands.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptorCommands);
        }
        if (UUID_FRAMES.equals(characteristic.getUuid())) {
            //receive frame
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);

            BluetoothGattDescriptor descriptorFrames = characteristic.getDescriptor(UUID.fromString(PluxGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptorFrames.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptorFrames);

        }
    }

    /**
     * Returns null when there is no GATT handle.
     */
    private List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Handles every LOG_ALARM broadcast: it rebuilds the same PendingIntent so the id's alarm can
     * be set or cancelled, chooses a log text by id, and sends ACTION_LOG_AVAILABLE when the text
     * is not empty.
     */
    private final BroadcastReceiver LogAlarmReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("id",0);
            String action = "";

            if (intent.hasExtra("action")) {
                action = intent.getStringExtra("action");
            }

            Intent logIntent = new Intent(LOG_ALARM);
            logIntent.setPackage(activityContext.getPackageName());
            logIntent.putExtra("id",id);

            if (!action.equals("")) {
                logIntent.putExtra("action",action);
            }

            // PendingIntent matching ignores extras, so action, package and request code alone
            // identify the alarm this rebuilt intent refers to.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activityContext, id, logIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) activityContext.getSystemService(Context.ALARM_SERVICE);

            String payLoad = "";

            switch (id) {
                case LOG_CONNECTED:
                    payLoad = "[" + mBluetoothDeviceAddress + "] Connected";
                    break;
                case LOG_DISCONNECTED:
                    payLoad = "[" + mBluetoothDeviceAddress + "] Disconnected";
                    break;
                case LOG_READY:
                    // If the device is not ready, the not-ready text is logged once, since the
                    // alarm was set one-shot and is not rescheduled here.
                    if (!isReady) {
                        payLoad = "[" + mBluetoothDeviceAddress + "] Device Not Ready";
                    }
                    else {
                        payLoad = "[" + mBluetoothDeviceAddress + "] Device Ready";
                        alarmManager.cancel(pendingIntent);
                    }
                    break;
                case LOG_DATA_STREAM:
                    // Watchdog example: last frame at 5000 ms and tick at 6200 ms gives 1200 ≥
                    // 1000, so streaming is cleared and the stall time recorded; a 400 ms gap
                    // keeps streaming and reschedules one second later.
                    long deltaTime = Calendar.getInstance().getTimeInMillis() - lastSampleTimeStamp;
                    if (deltaTime >= WAIT_TIME_1SECONDS) {
                        isDataStreaming = false;
                        initialReconnectTimeStamp = Calendar.getInstance().getTimeInMillis();
                    }
                    if(!isDataStreaming && isConnected){
                        payLoad = "[" + mBluetoothDeviceAddress + "] No Data Streaming";
                        //TRY RECONNECT HERE
                        reconnect();
                        alarmManager.cancel(pendingIntent);

                    } else if(isDataStreaming){
                        long triggerTime = Calendar.getInstance().getTimeInMillis() + WAIT_TIME_1SECONDS;
                        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                    } else {
                        alarmManager.cancel(pendingIntent);
                    }
                    break;
                case LOG_SEARCH_SERVICES:
                    // The payload is set only when the discovery flag is still false one second
                    // after connection.
                    if(!isServiceDiscovered) {
                        payLoad = "[" + mBluetoothDeviceAddress + "] Services Searched with success";
                    }
                    break;
                case LOG_ENABLE_COMMANDS:
                    //check if commands are enabled
                    if(!isCommandsEnabled) {
                        // The text comes from the action extra, which only the no-argument
                        // setLogAlarm supplies.
                        payLoad = "[" + mBluetoothDeviceAddress + "] " + action;
                    }
                    break;
                case LOG_ENABLE_FRAMES:
                    //check if frames are enabled
                    if(!isFramesEnabled) {
                        payLoad = "[" + mBluetoothDeviceAddress + "] " + action;
                    }
                    break;
                case LOG_START:
                    payLoad = "[" + mBluetoothDeviceAddress + "] Acquisition Started";
                    break;
                case LOG_STOP:
                    payLoad = "[" + mBluetoothDeviceAddress + "] Acquisition Stopped";
                    break;
            }

            if(!payLoad.equals("")) {
                Intent i = new Intent("info.telvavo.pluxapi.ACTION_LOG_AVAILABLE");
                i.putExtra("info.telvavo.pluxapi.EXTRA_LOG", payLoad);
                activityContext.sendBroadcast(i);
            }
        }
    };

    /**
     * Returns false when there is no handle, or the platform's result of queueing the write; the
     * outcome is logged in onCharacteristicWrite.
     */
    private boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] msg) {

        if(mBluetoothGatt == null){
            Log.e(TAG,"lost connection");
            return false;
        }

        characteristic.setValue(msg);

        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Start acquisition
     * @param baseFreq - base Freq
     * @param selectedSources - entries
     * @return boolean
     */
    public boolean start(float baseFreq, List<Source> selectedSources) {

        // Starts acquisition: it sets the divisor and channel count, arms the watchdog and start
        // log one second ahead, builds the START command, and writes it in two parts.
        if (initialTimeStamp == 0) {
            initialTimeStamp = Calendar.getInstance().getTimeInMillis();
        }
        this.setState(Constants.States.ACQUISITION_TRYING);

        // selectedSources must be non-empty, since get(0) throws on an empty list.
        freqDivisor = selectedSources.get(0).getFreqDivisor();

        setLogAlarm(LOG_DATA_STREAM,WAIT_TIME_1SECONDS);
        setLogAlarm(LOG_START,WAIT_TIME_1SECONDS);

        CommandArguments commandArguments = new CommandArguments();
        commandArguments.setBaseFreq(baseFreq);
        commandArguments.setSources(selectedSources);

        // The count must be updated before frames arrive, because both decoders are given
        // nChannels.
        setNumberOfChannels(selectedSources);

        CommandProperties commandProperties = Bioplux.START.getCommand(commandArguments);

        String commandHex = "";
        for(byte bt : commandProperties.command) {
            commandHex += String.format("%02X ", bt);
        }

        System.out.println(commandHex);

        // Commands longer than 20 bytes are split into the first 20 bytes and the remainder; for
        // example, 26 bytes become 20 and 6.
        byte[][] msg = new byte[2][];

        if(commandProperties.command.length > 20)
            msg = parseByteArray(commandProperties.command);

        this.setState(Constants.States.ACQUISITION_OK);

        // the start command is sent in two parts
        writeCharacteristic(characteristicCommands,msg[0]);
        // The pause separates the two writes on the commands characteristic, because the GATT
        // client handles one operation at a time.
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        writeCharacteristic(characteristicCommands,msg[1]);

        return true;

    }

    /**
     * Stop acquisition
     * @return boolean
     */
    public boolean stop() {

        // The stop log is queued immediately; false is returned only when the END command could
        // not be queued.
        setLogAlarm(LOG_STOP,NOW);

        this.setState(Constants.States.ACQUISITION_STOPPING);

        CommandArguments commandArguments = new CommandArguments();
        byte[] msg = Bioplux.END.getCommand(commandArguments).command;

        if (!writeCharacteristic(characteristicCommands,msg)) {
            Log.e(TAG,"Error trying to stop acquisition");
            return false;
        }

        return true;

    }

    /**
     * Get device description
     * @return boolean
     */
    public boolean description () {
        // The reply arrives on the commands characteristic and is handled in broadcastUpdate's
        // replies branch.
        CommandArguments commandArguments = new CommandArguments();
        byte[] msg = Bioplux.DESCRIPTION.getCommand(commandArguments).command;
        return writeCharacteristic(characteristicCommands,msg);

    }

    /**
     * Get device version
     * @return boolean
     */
    public boolean version () {
        // A reply whose payload after the first byte is six bytes is broadcast as ACTION_DEVICE.
        CommandArguments commandArguments = new CommandArguments();
        byte[] msg = Bioplux.VERSION.getCommand(commandArguments).command;
        return writeCharacteristic(characteristicCommands,msg);

    }

    /**
     * Get device battery
     * @return boolean
     */
    public boolean battery (){
        // A three-byte reply starting with 00 is broadcast as a battery event.
        CommandArguments commandArguments = new CommandArguments();
        byte[] msg = Bioplux.BATTERY.getCommand(commandArguments).command;
        return writeCharacteristic(characteristicCommands,msg);

    }

    /**
     * Device reset
     * @return boolean
     */
    public boolean reset (){
        // Like the other command methods, this needs characteristicCommands to be set by discovery
        // first.
        CommandArguments commandArguments = new CommandArguments();
        byte[] msg = Bioplux.RESET.getCommand(commandArguments).command;
        return writeCharacteristic(characteristicCommands,msg);

    }

    /**
     * Only inputs longer than 20 bytes are split; shorter ones return both entries null.
     */
    private byte[][] parseByteArray(byte[] command) {

        byte[][] msg = new byte[2][];

        if(command.length > 20) {
            msg[0] = Arrays.copyOfRange(command,0,20);
            msg[1] = Arrays.copyOfRange(command,20,command.length);
        }

        return msg;

    }


    /**
     * The id doubles as the PendingIntent request code, so each log id has at most one pending
     * alarm. waitTime is in milliseconds, as the WAIT_TIME_ constants are.
     */
    private void setLogAlarm(int id, int waitTime){
        // Setting an alarm for an equal PendingIntent replaces the earlier one; the trigger is
        // wall-clock based, for example now + 1000 ms for WAIT_TIME_1SECONDS.
        Intent logIntent = new Intent(LOG_ALARM);
        logIntent.setPackage(activityContext.getPackageName());
        logIntent.putExtra("id",id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activityContext, id, logIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activityContext.getSystemService(Context.ALARM_SERVICE);
        long triggerTime = Calendar.getInstance().getTimeInMillis() + waitTime;
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    /**
     * Schedules the LOG_ENABLE_COMMANDS check one second ahead, with commandsAction as its text;
     * it shares the request-code slot with any id-5 alarm.
     */
    private void setLogAlarm(){
        Intent logIntent = new Intent(LOG_ALARM);
        logIntent.setPackage(activityContext.getPackageName());
        logIntent.putExtra("id",LOG_ENABLE_COMMANDS);
        logIntent.putExtra("action",commandsAction);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activityContext, LOG_ENABLE_COMMANDS, logIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activityContext.getSystemService(Context.ALARM_SERVICE);
        long triggerTime = Calendar.getInstance().getTimeInMillis() + WAIT_TIME_1SECONDS;
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    /**
     * Resets every connection flag, with streaming set true so the watchdog starts afresh, then
     * disconnects, waits two seconds and connects again; close has already nulled the handle, so
     * connect opens a new one.
     */
    private void reconnect() {
        // tries to reconnect
        Log.d(TAG,"Reconnect");
        isReady = false;
        isConnected = false;
        isDataStreaming = true;

        isCommandsEnabled = false;
        isFramesEnabled = false;
        isServiceDiscovered = false;

        disconnect();
        try {
            Thread.sleep(WAIT_TIME_2SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        connect(mBluetoothDeviceAddress);
    }

    /**
     * Counts set bits in the low eight bits of each source's channel mask and sums them; for
     * example, masks 0x03 and 0x81 give 2 + 2 = 4.
     */
    private void setNumberOfChannels(List<Source> sources) {

        int nChannels = 0;

        for (Source source : sources) {
            byte channelMask = source.getChannelMask();

            for (int i = 0; i < 8; i++){
                if ((channelMask&1) == 1 ) { nChannels++;  }
                // Each loop tests only bit 0 and runs exactly eight times, so all eight mask bits
                // are counted even for negative bytes.
                channelMask = (byte) (channelMask >>> 1);
            }
        }

        this.nChannels = nChannels;

    }
}
