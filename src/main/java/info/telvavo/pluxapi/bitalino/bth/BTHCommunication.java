package info.telvavo.pluxapi.bitalino.bth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import info.telvavo.pluxapi.Constants;
import info.telvavo.pluxapi.bioplux.utils.CommandReplyString;
import info.telvavo.pluxapi.bitalino.BITalinoCommunication;
import info.telvavo.pluxapi.bitalino.BITalinoException;
import info.telvavo.pluxapi.bitalino.BITalinoFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth Classic transport. One ConnectThread opens the RFCOMM socket, then one ConnectedThread
 * reads it. Commands are single bytes written by the caller's thread. State changes and command
 * replies are sent as broadcasts, and data frames go to the callback.
 */
public class BTHCommunication extends BITalinoCommunication {

    private final String TAG = getClass().getSimpleName();

    private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Address of the current target, set by connect(). It is used in every broadcast.
     */
    public String mBluetoothDeviceAddress = "00:00:00:00:00:00";

    private ConnectThread mConnectThread;
    /**
     * The link is up while this is not null; a reading thread that is no longer this one stops.
     */
    private volatile ConnectedThread mConnectedThread;

    private volatile boolean inAcquisition = false;
    /**
     * Last idle command sent; the bytes that come while idle are its answer (0x07 version text up
     * to '\n', 0x0B 16 state bytes, anything else none).
     */
    private volatile int lastCommand = 0;
    /**
     * Bytes of the current frame or state answer, and how many of them have arrived.
     */
    private volatile byte[] received = new byte[16];
    private volatile int nReceived = 0;
    private final StringBuilder version = new StringBuilder();
    private int nChannels;

    public BTHCommunication(Context activityContext, OnBITalinoDataAvailable callback) {
        super(activityContext, callback);
    }

    /**
     * Every state change is broadcast with the current address and the state's id.
     */
    private void setState(Constants.States state) {
        Log.d(TAG, "setState() " + state.name());

        Intent intent = new Intent("info.telvavo.pluxapi.ACTION_STATE_CHANGED");
        intent.putExtra("info.telvavo.pluxapi.IDENTIFIER", mBluetoothDeviceAddress);
        intent.putExtra("info.telvavo.pluxapi.EXTRA_STATE_CHANGED", state.getId());
        activityContext.sendBroadcast(intent);
    }

    private void sendReply(String reply) {
        Intent intent = new Intent("info.telvavo.pluxapi.ACTION_COMMAND_REPLY");
        intent.putExtra("info.telvavo.pluxapi.IDENTIFIER", mBluetoothDeviceAddress);
        intent.putExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY", new CommandReplyString(reply));
        activityContext.sendBroadcast(intent);
    }

    /**
     * Writes one command byte. Commands marked idle are refused during acquisition, where the
     * device reads every byte but stop and the digital outputs as nothing.
     */
    private void send(int command, boolean idle) throws BITalinoException {
        ConnectedThread connectedThread = mConnectedThread;
        if (connectedThread == null) throw new BITalinoException("Device not connected");
        if (idle) {
            if (inAcquisition) throw new BITalinoException("Device in acquisition mode");
            lastCommand = command;
            received = new byte[16];
            nReceived = 0;
            version.setLength(0);
        }
        try {
            connectedThread.write(command);
        } catch (IOException e) {
            throw new BITalinoException("The communication was lost");
        }
    }

    @Override
    public synchronized void connect(String address) throws BITalinoException {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) throw new BITalinoException("MAC address not valid");

        // Any attempt in progress or established link is torn down before switching target.
        stopThreads();
        mBluetoothDeviceAddress = address;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(Constants.States.CONNECTING);
    }

    @Override
    public void disconnect() throws BITalinoException {
        if (mConnectedThread == null) throw new BITalinoException("Device not connected");
        stopThreads();
        setState(Constants.States.DISCONNECTED);
    }

    @Override
    public void start(int[] analogChannels, int sampleRate) throws BITalinoException {
        int rateCode = Arrays.asList(1, 10, 100, 1000).indexOf(sampleRate);
        if (rateCode < 0) throw new BITalinoException("Sampling rate not valid: " + sampleRate);
        if (analogChannels.length == 0) throw new BITalinoException("No analog channel");
        int mask = 0;
        for (int channel : analogChannels) {
            if (channel < 0 || channel > 5) throw new BITalinoException("Analog channel not valid: " + channel);
            mask |= 1 << channel;
        }

        send(rateCode << 6 | 0x03, true);

        // The frame size is set before the start command, ahead of any frame the reading thread
        // decodes.
        nChannels = Integer.bitCount(mask);
        received = new byte[frameSize(nChannels)];
        nReceived = 0;
        inAcquisition = true;
        send(mask << 2 | 0x01, false);
        setState(Constants.States.ACQUISITION_OK);
    }

    @Override
    public void stop() throws BITalinoException {
        // In idle the byte 0x00 would set the battery threshold to 0, so stop is refused there.
        if (!inAcquisition) throw new BITalinoException("Device not in acquisition mode");
        send(0x00, false);
        inAcquisition = false;
        setState(Constants.States.CONNECTED);
    }

    @Override
    public void state() throws BITalinoException {
        send(0x0B, true);
    }

    @Override
    public void getVersion() throws BITalinoException {
        send(0x07, true);
    }

    @Override
    public void battery(int value) throws BITalinoException {
        if (value < 0 || value > 63) throw new BITalinoException("Battery threshold not valid: " + value);
        send(value << 2, true);
    }

    @Override
    public void trigger(int[] digitalOutputs) throws BITalinoException {
        if (digitalOutputs.length != 2 || (digitalOutputs[0] | digitalOutputs[1]) >>> 1 != 0)
            throw new BITalinoException("Digital outputs not valid: " + Arrays.toString(digitalOutputs));
        send(0xB3 | digitalOutputs[0] << 2 | digitalOutputs[1] << 3, false);
    }

    /**
     * Frame size in bytes for n analog channels: 10 bits for each of the first four, 6 bits for the
     * others, 4 digital bits, 4 sequence bits and the 4-bit CRC.
     */
    static int frameSize(int n) {
        return n <= 4 ? (12 + 10 * n + 7) / 8 : (52 + 6 * (n - 4) + 7) / 8;
    }

    /**
     * CRC-4, polynomial x^4 + x + 1, over all nibbles high nibble first, the low nibble of the last
     * byte (where the CRC travels) taken as 0.
     */
    static int crc4(byte[] bytes) {
        int crc = 0;
        for (int i = 0; i < bytes.length * 2; i++) {
            int nibble = i == bytes.length * 2 - 1 ? 0 : bytes[i / 2] >> (i % 2 == 0 ? 4 : 0) & 0x0F;
            for (int bit = 3; bit >= 0; bit--) {
                crc = crc << 1 | nibble >> bit & 1;
                if ((crc & 0x10) != 0) crc ^= 0x13;
            }
        }
        return crc;
    }

    private static int u(byte[] bytes, int i) {
        return i < 0 ? 0 : bytes[i] & 0xFF;
    }

    /**
     * Decodes one frame of nChannels analog channels; a frame whose CRC doesn't match gives null.
     */
    static BITalinoFrame decode(String identifier, byte[] b, int nChannels) {
        int j = b.length - 1;
        if (crc4(b) != (b[j] & 0x0F)) return null;

        int[] analog = {
                (u(b, j - 1) & 0x0F) << 6 | u(b, j - 2) >> 2,
                (u(b, j - 2) & 0x03) << 8 | u(b, j - 3),
                u(b, j - 4) << 2 | u(b, j - 5) >> 6,
                (u(b, j - 5) & 0x3F) << 4 | u(b, j - 6) >> 4,
                (u(b, j - 6) & 0x0F) << 2 | u(b, j - 7) >> 6,
                u(b, j - 7) & 0x3F};
        int d = u(b, j - 1);
        int[] digital = {d >> 7 & 1, d >> 6 & 1, d >> 5 & 1, d >> 4 & 1};
        return new BITalinoFrame(identifier, u(b, j) >> 4, digital, Arrays.copyOf(analog, nChannels));
    }

    /**
     * Describes the 16 state bytes: A1..A6 and battery little-endian, threshold, then I1 I2 O1 O2
     * and the CRC-4 in the last byte. A state whose CRC doesn't match gives null.
     */
    static String describeState(byte[] b) {
        if (crc4(b) != (b[15] & 0x0F)) return null;

        StringBuilder state = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            state.append("A").append(i + 1).append(": ").append(u(b, 2 * i) | u(b, 2 * i + 1) << 8).append("; ");
        }
        int d = u(b, 15);
        return state + "battery: " + (u(b, 12) | u(b, 13) << 8) + "; threshold: " + u(b, 14)
                + "; I1: " + (d >> 7 & 1) + "; I2: " + (d >> 6 & 1) + "; O1: " + (d >> 5 & 1) + "; O2: " + (d >> 4 & 1);
    }

    /**
     * Handles one received byte: a frame byte during acquisition, otherwise part of the answer to
     * the last idle command.
     */
    private void onByte(byte value) {
        if (inAcquisition) {
            byte[] frameBytes = received;
            frameBytes[nReceived++] = value;
            if (nReceived == frameBytes.length) {
                nReceived = 0;
                BITalinoFrame frame = decode(mBluetoothDeviceAddress, frameBytes, nChannels);
                if (frame == null) Log.e(TAG, "Frame dropped, CRC not valid");
                else callback.onBITalinoDataAvailable(frame);
            }
        } else if (lastCommand == 0x07) {
            if (value == '\n') {
                lastCommand = 0;
                sendReply(version.toString());
            } else {
                version.append((char) value);
            }
        } else if (lastCommand == 0x0B) {
            received[nReceived++] = value;
            if (nReceived == 16) {
                lastCommand = 0;
                String state = describeState(received);
                if (state == null) Log.e(TAG, "State dropped, CRC not valid");
                else sendReply(state);
            }
        }
    }

    /**
     * Stop both threads; the reading thread ends without reporting a lost link.
     */
    private synchronized void stopThreads() {
        inAcquisition = false;
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            ConnectedThread connectedThread = mConnectedThread;
            mConnectedThread = null;
            connectedThread.cancel();
            connectedThread.interrupt();
        }
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     */
    private synchronized void connected(ConnectThread connectThread, BluetoothSocket socket) {
        // A newer connect() has replaced this attempt.
        if (mConnectThread != connectThread) {
            connectThread.cancel();
            return;
        }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(Constants.States.CONNECTED);
    }

    /**
     * Indicate that the connection failed or was lost.
     */
    private synchronized void connectionLost(Thread thread) {
        if (mConnectThread != thread && mConnectedThread != thread) return;
        Log.d(TAG, "connectionLost");
        stopThreads();
        setState(Constants.States.DISCONNECTED);
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            try {
                // Secure RFCOMM socket to the standard Serial Port Profile service.
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
            } catch (IOException e) {
                Log.e(TAG, "Socket create() failed", e);
            }
            mmSocket = tmp;
        }

        @Override
        public void run() {
            setName("ConnectThread" + mBluetoothDeviceAddress);

            // An ongoing discovery slows RFCOMM connects.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            try {
                if (mmSocket == null) throw new IOException("no socket");
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "unable to connect", e);
                cancel();
                connectionLost(this);
                return;
            }
            connected(this, mmSocket);
        }

        public void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It reads all incoming bytes; commands are written through write().
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
        }

        @Override
        public void run() {
            setName("ConnectedThread" + mBluetoothDeviceAddress);

            byte[] buffer = new byte[1024];
            while (mConnectedThread == this) {
                try {
                    int bytes = mmInStream.read(buffer);
                    if (bytes < 0) throw new IOException("end of stream");
                    for (int i = 0; i < bytes; i++) {
                        onByte(buffer[i]);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "disconnected", e);
                    // A deliberate close has already replaced this thread, so only an unexpected
                    // failure is reported.
                    connectionLost(this);
                    break;
                }
            }
        }

        public void write(int command) throws IOException {
            mmOutStream.write(command);
            mmOutStream.flush();
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
