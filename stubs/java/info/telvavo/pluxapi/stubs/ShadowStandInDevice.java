// A remote Bluetooth device as the host sees it, a stand-in (Robolectric shadow), not the real thing.
package info.telvavo.pluxapi.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Each RFCOMM socket to the device is a new ShadowStandInSocket that reaches the stand-in registered at its
 * address, if any (Robolectric's own shadow hands out one socket shared by every device). With Bluetooth off
 * no socket is made, as on the host.
 */
@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is off");
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowStandInSocket) Shadow.extract(socket)).attach(StandIns.find(device.getAddress()));
        return socket;
    }
}
