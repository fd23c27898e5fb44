// A stand-in for a bioplux BLE device, not the device.
package info.telvavo.pluxapi.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import info.telvavo.pluxapi.bioplux.BiopluxCRC;
import info.telvavo.pluxapi.bioplux.ble.PluxGattAttributes;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * A GATT peripheral on Robolectric's Bluetooth shadows at one address: it offers the DataS service
 * with COMMANDS and FRAMES and takes what the app writes to COMMANDS as commands (0xAA, length,
 * payload, CRC-8; START comes in two writes). It answers on COMMANDS as DeviceService reads it:
 * replies as 0x00 and the payload, events by their code, and data frames with bit 7 of the first
 * byte set, the sequence advancing by the frequency divisor and the sample of channel c being
 * sequence * (c + 1), cut to 16 bits.
 */
public class StandInBiopluxBle implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final UUID COMMANDS = UUID.fromString(PluxGattAttributes.COMMANDS);
    public static final int BATTERY_LEVEL = 3200; // of 4095

    private final String address;
    private final BluetoothGattService service = new BluetoothGattService(UUID.fromString(PluxGattAttributes.DataS),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private Thread streamer;

    public StandInBiopluxBle(String address) {
        this.address = address;
        for (String uuid : new String[]{PluxGattAttributes.COMMANDS, PluxGattAttributes.FRAMES}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(PluxGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        device.setGattConnectionInterceptor(this);
    }

    /**
     * Sits between the app's GATT client and its callback to see what the app writes; the link
     * comes up once connectGatt has handed the BluetoothGatt to the app.
     */
    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) stream(0, 0, 0);
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                if (COMMANDS.equals(characteristic.getUuid())) written(characteristic.getValue());
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** The wearer puts the device on (true) or takes it off. */
    public void setOnBody(boolean onBody) {
        notifyApp(new byte[]{0x09, (byte) (onBody ? 1 : 0)});
    }

    /** The device tells its battery level by itself. */
    public void sendBatteryEvent() {
        notifyApp(new byte[]{0x0A, (byte) (BATTERY_LEVEL >> 8), (byte) BATTERY_LEVEL});
    }

    private void written(byte[] value) {
        written.write(value, 0, value.length);
        byte[] b = written.toByteArray();
        if (b.length < 2 || b.length < (b[1] & 0xFF) + 3) return; // the rest comes in the next write
        written.reset();
        byte[] p = Arrays.copyOfRange(b, 2, b.length - 1);
        if (b[0] != (byte) 0xAA || b[b.length - 1] != BiopluxCRC.getCrc8(p) || p.length < 2) return;
        ByteBuffer args = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        switch (p[0] << 8 | p[1]) {
            case 0x0300: // VERSION: BIOPLUX1, firmware 2, hardware 1
                notifyApp(new byte[]{0x00, 1, 1, 0, 2, 0, 1});
                break;
            case 0x0301: // DESCRIPTION
                byte[] text = ("bioplux BLE stand-in " + address).getBytes(StandardCharsets.UTF_8);
                ByteBuffer reply = ByteBuffer.allocate(text.length + 1).put((byte) 0x00).put(text);
                notifyApp(reply.array());
                break;
            case 0x0400: // BATTERY
                notifyApp(new byte[]{0x00, (byte) (BATTERY_LEVEL >> 8), (byte) BATTERY_LEVEL});
                break;
            case 0x0701: // START: the first source's divisor and the channels of all masks
                int nChannels = 0;
                for (int i = 24; i < p.length; i += 8) nChannels += Integer.bitCount(p[i] & 0xFF);
                stream(args.getFloat(16), (p[22] & 0xFF) | (p[23] & 0xFF) << 8, nChannels);
                break;
            case 0x0900: // END
                stream(0, 0, 0);
                break;
        }
    }

    /**
     * Stops the frames, then, given a divisor, streams at baseFreq over it.
     */
    private synchronized void stream(float baseFreq, int divisor, int nChannels) {
        if (streamer != null) {
            streamer.interrupt();
            try {
                streamer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            streamer = null;
        }
        if (divisor == 0) return;
        streamer = new Thread(() -> {
            long begin = System.nanoTime();
            try {
                for (int n = 0; !Thread.currentThread().isInterrupted(); n++) {
                    long wait = (long) (begin + n * 1e9 * divisor / baseFreq - System.nanoTime()) / 1_000_000;
                    if (wait > 0) Thread.sleep(wait);
                    int seq = n * divisor & 0x7FFF;
                    ByteBuffer frame = ByteBuffer.allocate(2 + 2 * nChannels).order(ByteOrder.LITTLE_ENDIAN);
                    frame.put((byte) (seq >> 8 | 0x80)).put((byte) seq);
                    for (int c = 0; c < nChannels; c++) frame.putShort((short) (seq * (c + 1)));
                    notifyApp(frame.array());
                }
            } catch (InterruptedException e) {
                // END, or the link is gone.
            }
        }, "bioplux BLE stand-in frames");
        streamer.setDaemon(true);
        streamer.start();
    }

    /** The device sends this value on COMMANDS. */
    public void notifyApp(byte[] value) {
        // A characteristic of its own for each notification, as values from the air arrive apart.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(COMMANDS, 0, 0);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }
}
