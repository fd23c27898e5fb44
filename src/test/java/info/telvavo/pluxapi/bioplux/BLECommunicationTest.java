/*
 * Runs one BLE session end to end against the peer object on Robolectric's GATT shadows, and
 * checks that commands the transport has no BLE counterpart for return false. A receiver on the
 * application context collects every broadcast into received, and await takes them in arrival
 * order, dropping each match and all before it, so each step waits only for what comes after the
 * previous step. Data frames are checked both as broadcasts and through the callback list.
 */
package info.telvavo.pluxapi.bioplux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import info.telvavo.pluxapi.Communication;
import info.telvavo.pluxapi.Constants;
import info.telvavo.pluxapi.PluxDevice;
import info.telvavo.pluxapi.bioplux.utils.BiopluxFrame;
import info.telvavo.pluxapi.bioplux.utils.EventData;
import info.telvavo.pluxapi.bioplux.utils.Source;
import info.telvavo.pluxapi.stubs.StandInBiopluxBle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * The BLE transport, made by the factory, with a stand-in peripheral on Robolectric's GATT shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BLECommunicationTest {

    private static final String ADDRESS = "00:07:80:4D:2E:02";
    /**
     * Synchronized, and locked as a whole in await, so a scan and its prefix removal are not
     * interleaved with an add.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void connectsStartsStopsAndHearsReplies() throws BiopluxException {
        StandInBiopluxBle peer = new StandInBiopluxBle(ADDRESS);
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("info.telvavo.pluxapi.ACTION_DEVICE");
        filter.addAction("info.telvavo.pluxapi.ACTION_EVENT_AVAILABLE");
        filter.addAction("info.telvavo.pluxapi.ACTION_DATA_AVAILABLE");
        filter.addAction("info.telvavo.pluxapi.ACTION_STATE_CHANGED");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        List<BiopluxFrame> frames = Collections.synchronizedList(new ArrayList<>());
        // frames::add is the data callback, and the list is synchronized like received.
        BiopluxCommunication ble = new BiopluxCommunicationFactory().getCommunication(Communication.BLE, context, frames::add);

        // Once the commands indication is on, DeviceService asks for the version and the battery.
        assertTrue(ble.connect(ADDRESS));
        PluxDevice device = await("ACTION_DEVICE").getParcelableExtra("info.telvavo.pluxapi.PLUX_DEVICE");
        assertEquals("DEV: BIOPLUX1; PID: 257; FW version: 2; HW version: 1", device.toString());
        assertEquals(StandInBiopluxBle.BATTERY_LEVEL, event().batteryLevel);

        // Port 1, 16 bits, mask 0x03 and divisor 10: two analog channels, and the asserts below
        // expect sequence numbers in steps of 10.
        assertTrue(ble.start(1000, List.of(new Source(1, 16, (byte) 0x03, 10))));
        Intent data = await("ACTION_DATA_AVAILABLE");
        assertEquals(context.getPackageName(), data.getPackage()); // frames stay in this app
        BiopluxFrame frame = data.getParcelableExtra("info.telvavo.pluxapi.EXTRA_DATA");
        int seq = frame.getSequence();
        assertEquals(0, seq % 10);
        // The peer's values for a frame are its sequence and twice that, e.g. seq 30 gives {30,
        // 60}.
        assertArrayEquals(new int[]{seq, 2 * seq}, frame.getAnalogData());

        assertTrue(ble.stop());
        await("ACTION_STATE_CHANGED"); // ACQUISITION_STOPPING
        // Lets frames already in flight arrive before clearing, then watches 200 ms for any data
        // broadcast after the stop.
        pause(100);
        received.clear();
        pause(200);
        assertTrue(received.stream().noneMatch(intent -> intent.getAction().endsWith("ACTION_DATA_AVAILABLE")));
        assertTrue(frames.stream().anyMatch(f -> f.getSequence() == seq)); // frames also reach the callback
        // A frame cut short fails to decode and is dropped, not sent again as the last good one.
        frames.clear();
        peer.notifyApp(new byte[]{(byte) 0x80, 0x01, 0x05});
        // Waits for the notification's broadcasts to be delivered before checking that none
        // carried data.
        pause(100);
        assertTrue(received.stream().noneMatch(intent -> intent.getAction().endsWith("ACTION_DATA_AVAILABLE")));
        assertTrue(frames.isEmpty());

        // The version reply arrives as another ACTION_DEVICE broadcast.
        assertTrue(ble.getVersion());
        await("ACTION_DEVICE");
        assertTrue(ble.getBattery());
        assertEquals("info.telvavo.pluxapi.BATTERY_EVENT", event().eventDescription);
        peer.setOnBody(true);
        EventData onBody = event();
        assertEquals("info.telvavo.pluxapi.ON_BODY_EVENT", onBody.eventDescription);
        assertEquals(1, onBody.onBody);
        // A battery event the device sends unasked is reported like the answer to getBattery.
        peer.sendBatteryEvent();
        assertEquals(StandInBiopluxBle.BATTERY_LEVEL, event().batteryLevel);

        ble.disconnect();
        Intent state = await("ACTION_STATE_CHANGED");
        // -1 as default makes a missing extra fail the check.
        assertEquals(Constants.States.DISCONNECTED.getId(), state.getIntExtra("info.telvavo.pluxapi.EXTRA_STATE_CHANGED", -1));
    }

    @Test
    public void refusesWhatDeviceServiceHasNoCommandFor() throws BiopluxException {
        // This factory overload takes no callback; no connection is made in this test.
        BiopluxCommunication ble = new BiopluxCommunicationFactory().getCommunication(Communication.BLE, RuntimeEnvironment.getApplication());
        List<Source> sources = List.of(new Source(1, 16, (byte) 1, 1));
        // Each of these returns false at once instead of throwing.
        assertFalse(ble.getTime());
        assertFalse(ble.setTime(1));
        assertFalse(ble.addSchedule(10, 120, 0, 0, 1000, sources));
        assertFalse(ble.getSchedules());
        assertFalse(ble.deleteSchedule(10));
        assertFalse(ble.deleteAllSchedules());
        assertFalse(ble.update());
        assertFalse(ble.setParameter(1, 2, new byte[]{3}));
        assertFalse(ble.sendByteArray(new byte[]{1}));
        // Not connected: nothing to write to.
        assertFalse(ble.getVersion());
    }

    private EventData event() {
        return await("ACTION_EVENT_AVAILABLE").getParcelableExtra("info.telvavo.pluxapi.EXTRA_EVENT");
    }

    /**
     * The first broadcast of this action received since the last one taken, which is dropped with
     * those before it.
     */
    private Intent await(String action) {
        // Gives up after ten seconds with an AssertionError naming the action.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Broadcasts reach the receiver only when the main looper runs, so it is idled on each
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (received) {
                // Matches by suffix, so the short action names passed in find the full ones.
                for (int i = 0; i < received.size(); i++) {
                    if (received.get(i).getAction().endsWith(action)) {
                        Intent intent = received.get(i);
                        received.subList(0, i + 1).clear();
                        return intent;
                    }
                }
            }
            // Sleeps 5 ms between passes to let other threads deliver.
            LockSupport.parkNanos(5_000_000);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Waits while still idling the main looper, so broadcasts keep arriving; a plain sleep would
     * hold them back until the next await.
     */
    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
    }
}
