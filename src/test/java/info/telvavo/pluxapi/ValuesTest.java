/*
 * Checks small value types under Robolectric: the CRC-8, state lookup by id, device equality by
 * address, and that frames, replies, events and decoded schedules come back unchanged after a
 * Parcel round trip.
 */
package info.telvavo.pluxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.pluxapi.bioplux.BiopluxCRC;
import info.telvavo.pluxapi.bioplux.CommandDecoder;
import info.telvavo.pluxapi.bioplux.utils.BiopluxFrame;
import info.telvavo.pluxapi.bioplux.utils.CommandReplyString;
import info.telvavo.pluxapi.bioplux.utils.EventData;
import info.telvavo.pluxapi.bioplux.utils.Schedules;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

    @Test
    public void crc8MatchesTheCheckValueAndCatchesAFlippedBit() {
        // Pins the result for the usual check string, so any change to polynomial, start value or
        // bit order shows.
        assertEquals((byte) 0xF4, BiopluxCRC.getCrc8("123456789".getBytes(StandardCharsets.US_ASCII)));
        // Empty input must give 0 and not fail.
        assertEquals(0, BiopluxCRC.getCrc8(new byte[0]));
        // Inputs that differ in one bit must not share a CRC.
        assertFalse(BiopluxCRC.getCrc8(new byte[]{0x03, 0x00}) == BiopluxCRC.getCrc8(new byte[]{0x03, 0x01}));
    }

    @Test
    public void statesAreFoundByTheirIdAndUnknownIdsByNone() {
        for (Constants.States state : Constants.States.values()) {
            // Each state's id leads back to that state, so no two states share an id.
            assertEquals(state, Constants.States.getStates(state.getId()));
        }
        assertEquals(Constants.States.LISTEN, Constants.States.getStates(0));
        // An unknown id gives null rather than an exception.
        assertNull(Constants.States.getStates(99));
    }

    @Test
    public void devicesAreTheSameWhenTheirAddressesAre() {
        List<BDevice> list = new ArrayList<>();
        list.add(new BDevice("bioplux", "00:07:80:4D:2E:01"));

        // Equality goes by address alone: a null name still matches, a different address doesn't.
        assertTrue(list.contains(new BDevice(null, "00:07:80:4D:2E:01")));
        assertFalse(list.contains(new BDevice("bioplux", "00:07:80:4D:2E:02")));
    }

    @Test
    public void valuesSentInIntentsSurviveAParcel() {
        BiopluxFrame frame = new BiopluxFrame("AA:BB");
        frame.setSequence(7);
        frame.setAnalogData(new int[]{1, 65535});
        BiopluxFrame frameBack = roundTrip(frame, BiopluxFrame.CREATOR);
        assertEquals("AA:BB", frameBack.getIdentifier());
        assertEquals(7, frameBack.getSequence());
        // Arrays.equals compares contents; assertEquals on two arrays would compare references.
        assertTrue(Arrays.equals(new int[]{1, 65535}, frameBack.getAnalogData()));

        assertEquals("OK", roundTrip(new CommandReplyString("OK"), CommandReplyString.CREATOR).getCommandReply());

        EventData event = new EventData("AA:BB", "info.telvavo.pluxapi.BATTERY_EVENT");
        event.setBatteryLevel(564);
        EventData eventBack = roundTrip(event, EventData.CREATOR);
        assertEquals("info.telvavo.pluxapi.BATTERY_EVENT", eventBack.eventDescription);
        assertEquals(564, eventBack.getBatteryLevel());

        // one schedule starting at 100 s for 120 s at 1000 Hz, with one source: port 1, 16 bits, mask 0x01, divisor 1
        byte[] reply = {0x00, 28, 0x00,
                100, 0, 0, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00, 0x00, 0x7A, 0x44, 1,
                (byte) 0x81, 1, 0, 1, 0, 0, 0, 0, 0};
        // Decodes the reply before the round trip so both sides are compared as text.
        Schedules schedules = CommandDecoder.decodeGetSchedules(reply);
        assertEquals(schedules.toString(), roundTrip(schedules, Schedules.CREATOR).toString());
        assertTrue(schedules.toString().contains("start: 100; duration: 120"));
    }

    /**
     * Writes the value, rewinds the Parcel to its start so the creator reads from the first
     * written field, then recycles the Parcel once the copy is built.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T back = creator.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }
}
