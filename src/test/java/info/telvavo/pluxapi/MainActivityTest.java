/*
 * Starts the main activity under Robolectric and checks that its list, connect button and address
 * field exist with their first texts.
 */
package info.telvavo.pluxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithItsViews() {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // views are in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.listView));
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.connect_button)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) activity.findViewById(R.id.addressTextView)).getText().toString());
    }
}
