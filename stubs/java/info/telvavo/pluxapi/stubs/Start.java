// The host's part, a stand-in for Android (Robolectric), not the real thing.
package info.telvavo.pluxapi.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.telvavo.pluxapi.MainActivity;
import info.telvavo.pluxapi.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens the real MainActivity under Robolectric with the stand-in devices within reach, and takes the user's
 * taps as typed lines: a control's id (connect_button, scanBtn, rBO1, ...) clicks it, "pick N" clicks the
 * Nth row of the device list, "wait S" lets S seconds pass, "#" starts a comment. After each line it prints
 * the new log lines, the labels and the device list. The session ends with the input: the screen is closed as
 * the host closes it when the user leaves it, and the new log lines are printed.
 */
public class Start {

    /**
     * Log lines of one shape (digits aside) printed per step; the rest are counted.
     */
    private static final int SHOWN_ALIKE = 3;

    /**
     * Tags of the host's own log lines, left out.
     */
    private static final Set<String> HOST_TAGS = Set.of("LifecycleMonitor", "OverlayConfig", "BluetoothDevice",
            "BluetoothAdapter");

    public static void main(String[] args) {
        // Robolectric 4.18.1 prints "Intent = ...; Matching wrappers: ..." to stderr for every broadcast.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                line.write(b);
                if (b == '\n') {
                    if (!line.toString().startsWith("Intent = ")) {
                        err.print(line);
                    }
                    line.reset();
                }
            }
        }, true));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {ShadowStandInAdapter.class, ShadowStandInDevice.class, ShadowStandInSocket.class})
    public static class Session {

        private MainActivity activity;
        private int logsShown;

        @Test
        public void session() throws Exception {
            ShadowLog.stream = null;
            StandIns.clear();
            StandIns.register(new StandInBitalino("BITalino-stand-in", "20:16:07:18:00:01"));
            StandIns.register(new StandInBioplux("bioplux-stand-in", "00:07:80:4D:2E:01"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
            ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            pass(300);
            print();

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                String[] words = line.split("\\s+");
                if (words[0].equals("wait") && words.length == 2) {
                    pass((long) (Double.parseDouble(words[1]) * 1000));
                } else if (words[0].equals("pick") && words.length == 2) {
                    pick(Integer.parseInt(words[1]));
                } else {
                    int id = activity.getResources().getIdentifier(words[0], "id", activity.getPackageName());
                    View view = id == 0 ? null : activity.findViewById(id);
                    if (view == null) {
                        System.out.println("no control " + words[0]);
                    } else {
                        view.performClick();
                    }
                }
                pass(300);
                print();
            }
            controller.pause().stop().destroy();
            pass(300);
            print();
        }

        private void pick(int n) {
            ListView list = activity.findViewById(R.id.listView);
            ListAdapter adapter = list.getAdapter();
            if (n < 1 || n > adapter.getCount()) {
                System.out.println("no row " + n);
                return;
            }
            list.performItemClick(adapter.getView(n - 1, null, list), n - 1, adapter.getItemId(n - 1));
        }

        /**
         * Lets ms of real time pass, the main looper's clock keeping up, so that the background threads'
         * broadcasts and the looper's delayed messages are delivered.
         */
        private void pass(long ms) throws InterruptedException {
            long end = System.nanoTime() + ms * 1_000_000;
            do {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } while (System.nanoTime() < end);
        }

        private void print() {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            Map<String, Integer> alike = new LinkedHashMap<>();
            Map<String, String> last = new LinkedHashMap<>();
            for (ShadowLog.LogItem item : logs.subList(Math.min(logsShown, logs.size()), logs.size())) {
                if (HOST_TAGS.contains(item.tag)) {
                    continue;
                }
                String line = item.tag + ": " + item.msg + (item.throwable == null ? "" : " (" + item.throwable + ")");
                String shape = line.replaceAll("\\d+", "#");
                if (alike.merge(shape, 1, Integer::sum) <= SHOWN_ALIKE) {
                    System.out.println("  " + line);
                } else {
                    last.put(shape, line);
                }
            }
            last.forEach((shape, line) -> System.out.println("  ... " + (alike.get(shape) - SHOWN_ALIKE)
                    + " more alike, the last: " + line));
            logsShown = logs.size();
            // The log grows with every frame: it is emptied now and then (a line logged meanwhile may be lost).
            if (logsShown > 50_000) {
                ShadowLog.clear();
                logsShown = 0;
            }

            System.out.println("  [address " + text(R.id.addressTextView) + " | state " + text(R.id.stateTextView)
                    + " | elapsed " + text(R.id.elapsedTimeTextView) + "]");
            ListView list = activity.findViewById(R.id.listView);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                System.out.println("  " + (i + 1) + ". " + ((TextView) row.findViewById(R.id.device_name)).getText()
                        + " " + ((TextView) row.findViewById(R.id.device_address)).getText());
            }
        }

        private String text(int id) {
            return ((TextView) activity.findViewById(id)).getText().toString();
        }
    }
}
