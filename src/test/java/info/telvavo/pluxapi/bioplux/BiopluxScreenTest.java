package info.telvavo.pluxapi.bioplux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import info.telvavo.pluxapi.MainActivity;
import info.telvavo.pluxapi.R;
import info.telvavo.pluxapi.stubs.ShadowStandInAdapter;
import info.telvavo.pluxapi.stubs.ShadowStandInDevice;
import info.telvavo.pluxapi.stubs.ShadowStandInSocket;
import info.telvavo.pluxapi.stubs.StandInBioplux;
import info.telvavo.pluxapi.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The screen's bioplux buttons, with a stand-in bioplux on the other end of the RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInAdapter.class, ShadowStandInDevice.class, ShadowStandInSocket.class})
public class BiopluxScreenTest {

    private static final String ADDRESS = "00:07:80:4D:2E:01";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void connectToTheChosenDevice() {
        StandIns.clear();
        StandIns.register(new StandInBioplux("bioplux-stand-in", ADDRESS));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click(R.id.scanBtn);
        idle();
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        click(R.id.connect_button);

        // Both transports connect to the chosen address, and the bioplux one asks for the version.
        await(() -> logged("Device " + ADDRESS + ": true") == 2);
        assertEquals("Connected", ((TextView) activity.findViewById(R.id.stateTextView)).getText().toString());
        await(() -> logged("Version: DEV: BIOPLUX1; PID: 257; FW version: 2; HW version: 1") == 1);
    }

    @After
    public void disconnectAndCloseTheScreen() {
        click(R.id.disconnect_button);
        idle();
        controller.pause().stop().destroy();
    }

    @Test
    public void versionReplyStartsAcquisitionAndFramesReachTheCallback() {
        // ACTION_DEVICE starts 1 + 6 channels at 1000 Hz; every 1000th frame is logged.
        await(() -> logged("D1: [" + ADDRESS + "] Seq: 999; Data: [999, 1998, 2997, 3996, 4995, 5994, 6993]") == 1);
    }

    @Test
    public void timeAndSchedulesRoundTrip() {
        await(() -> logged("EXTRA_COMMAND_REPLY: OK") == 1); // START
        click(R.id.stop_button);
        await(() -> logged("EXTRA_COMMAND_REPLY: OK") == 2);

        long before = System.currentTimeMillis() / 1000;
        click(R.id.set_time_button);
        await(() -> logged("EXTRA_COMMAND_REPLY: OK") == 3);
        click(R.id.get_time_button);
        Matcher time = await(Pattern.compile("EXTRA_COMMAND_REPLY: (..) (..) (..) (..) "));
        long deviceTime = Long.parseLong(time.group(4) + time.group(3) + time.group(2) + time.group(1), 16);
        assertTrue(before <= deviceTime && deviceTime <= System.currentTimeMillis() / 1000);

        click(R.id.add_schedule_button);
        await(() -> logged("EXTRA_COMMAND_REPLY: OK") == 4);
        click(R.id.get_schedules_button);
        Matcher schedules = await(Pattern.compile("EXTRA_COMMAND_REPLY: Running schedule: 0; Schedules: \\[start: (\\d+); "
                + "duration: 120; nRepeats: 0; repeatPeriod: 0; baseFreq: 1000.0; nSensors: 4; sources: \\[(.*)]]"));
        long start = Long.parseLong(schedules.group(1));
        assertTrue(before + 10 <= start && start <= System.currentTimeMillis() / 1000 + 10);
        assertEquals("port: 1; nBits: 16; channelMask: 0x01; freqDivisor: 1, port: 2; nBits: 16; channelMask: 0x01; freqDivisor: 1, "
                + "port: 3; nBits: 16; channelMask: 0x01; freqDivisor: 1, port: 4; nBits: 16; channelMask: 0x01; freqDivisor: 1",
                schedules.group(2));
    }

    @Test
    public void connectingAgainWhileConnectedMakesOneNewLink() {
        click(R.id.connect_button);
        await(() -> logged("Version: DEV: BIOPLUX1; PID: 257; FW version: 2; HW version: 1") == 2);
        // The link closed on purpose is not taken for a lost one, so no reconnect cancels the new one.
        assertEquals(0, logged("Device " + ADDRESS + ": false"));
    }

    @Test
    public void connectingTwiceWithBluetoothOffDoesNotCrash() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.connect_button); // no socket can be made
        click(R.id.connect_button); // cancels the attempt that has none
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long logged(String message) {
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(item -> item.msg.equals(message)).count();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            LockSupport.parkNanos(5_000_000);
        }
    }

    private static Matcher await(Pattern pattern) {
        Matcher[] found = new Matcher[1];
        await(() -> (found[0] = ShadowLog.getLogsForTag("MainActivity").stream()
                .map(item -> pattern.matcher(item.msg)).filter(Matcher::matches).findFirst().orElse(null)) != null);
        return found[0];
    }
}
