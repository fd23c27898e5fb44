// The host's Bluetooth adapter, a stand-in (Robolectric shadow), not the real thing.
package info.telvavo.pluxapi.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Bluetooth is on, as the user has it. Discovery finds the stand-in devices of StandIns, each under its own
 * name and address, and ends at once.
 */
@Implements(BluetoothAdapter.class)
public class ShadowStandInAdapter extends ShadowBluetoothAdapter {

    {
        setState(BluetoothAdapter.STATE_ON);
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        Context context = RuntimeEnvironment.getApplication();
        for (StandInDevice standIn : StandIns.all()) {
            // getRemoteDevice keeps one BluetoothDevice per address, so the name stays with it.
            BluetoothDevice device = getRemoteDevice(standIn.getAddress());
            ((ShadowBluetoothDevice) Shadow.extract(device)).setName(standIn.getName());
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            found.putExtra(BluetoothDevice.EXTRA_NAME, standIn.getName());
            context.sendBroadcast(found);
        }
        cancelDiscovery();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
