package info.telvavo.pluxapi.bitalino.bth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Locale;

/**
 * Bluetooth Classic discovery. The constructor registers the receiver of found devices;
 * closeScanReceiver() removes it. Each PLUX device found goes out as ACTION_MESSAGE_SCAN.
 */
public class BTHDeviceScan {

    private final Context activityContext;

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Devices of other makers are left out; a device found twice is sent twice.
            if (device != null && testPLUXDevice(device.getName())) {
                Intent scanIntent = new Intent("info.telvavo.pluxapi.ACTION_MESSAGE_SCAN");
                scanIntent.putExtra("info.telvavo.pluxapi.EXTRA_DEVICE_SCAN", device);
                activityContext.sendBroadcast(scanIntent);
            }
        }
    };

    public BTHDeviceScan(Context activityContext) {
        this.activityContext = activityContext;
        activityContext.registerReceiver(mScanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    /**
     * Starts a new discovery, cancelling one that is still running.
     */
    public void doDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    public void closeScanReceiver() {
        activityContext.unregisterReceiver(mScanReceiver);
    }

    /**
     * A PLUX device has "plux" or "bitalino" in its name, in any case. A device without a name is
     * not one.
     */
    public static boolean testPLUXDevice(String name) {
        if (name == null) return false;
        String lowerName = name.toLowerCase(Locale.ROOT);
        return lowerName.contains("plux") || lowerName.contains("bitalino");
    }
}
