/*
 * Checks the Bioplux command builders and decoders against byte arrays built by hand. The helpers
 * payload() and reply() wrap or unwrap the framing the code uses, 0xAA or 0x00, a length byte, the
 * payload and a CRC-8 of the payload alone, so each test compares only payload bytes. frame()
 * builds data frames the same way, and concat() joins arrays for packets split across reads. Each
 * test stands alone, with fresh arguments and decoders.
 */
package info.telvavo.pluxapi.bioplux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import info.telvavo.pluxapi.CommandArguments;
import info.telvavo.pluxapi.CommandProperties;
import info.telvavo.pluxapi.PluxDevice;
import info.telvavo.pluxapi.PluxDevicesPID;
import info.telvavo.pluxapi.bioplux.utils.BiopluxFrame;
import info.telvavo.pluxapi.bioplux.utils.EventData;
import info.telvavo.pluxapi.bioplux.utils.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the command builders and of the reply, schedule and frame decoders.
 */
@RunWith(RobolectricTestRunner.class)
public class BiopluxCodecTest {

    private static final String ID = "00:07:80:4D:2E:01";

    @Test
    public void commandsAreFramedWithLengthAndCrcOfThePayload() {
        byte[] payload = {0x03, 0x00};
        // The CRC-8 covers only the payload, not the 0xAA marker or the length byte.
        assertArrayEquals(new byte[]{(byte) 0xAA, 2, 0x03, 0x00, BiopluxCRC.getCrc8(payload)}, new CommandProperties(payload).command);

        CommandArguments none = new CommandArguments();
        assertArrayEquals(new byte[]{0x03, 0x00}, payload(Bioplux.VERSION, none));
        assertArrayEquals(new byte[]{0x03, 0x01}, payload(Bioplux.DESCRIPTION, none));
        assertArrayEquals(new byte[]{0x04, 0x00}, payload(Bioplux.BATTERY, none));
        assertArrayEquals(new byte[]{0x02, 0x00}, payload(Bioplux.GET_TIME, none));
        assertArrayEquals(new byte[]{0x07, 0x03}, payload(Bioplux.GET_SCHEDULES, none));
        assertArrayEquals(new byte[]{0x09, 0x00}, payload(Bioplux.END, none));
        assertArrayEquals(new byte[]{0x0A}, payload(Bioplux.RESET, none));

        CommandArguments time = new CommandArguments();
        // The extra high bit 0x1 is dropped, so 0x12345678 goes out as 78 56 34 12.
        time.setTime(0x112345678L); // only the low 32 bits, low byte first
        assertArrayEquals(new byte[]{0x02, 0x04, 0x78, 0x56, 0x34, 0x12}, payload(Bioplux.SET_TIME, time));

        CommandArguments blocks = new CommandArguments();
        blocks.setTime(0x10);
        blocks.setStopBlockAddress(0x20);
        // The two values each go out as four bytes, low byte first, after the two command bytes.
        assertArrayEquals(new byte[]{0x0A, 0x0E, 0x10, 0, 0, 0, 0x20, 0, 0, 0}, payload(Bioplux.ERASE_BLOCKS, blocks));
    }

    @Test
    public void startAndAddScheduleLayOutTheirSources() {
        CommandArguments arguments = schedule();
        byte[] add = payload(Bioplux.ADD_SCHEDULE, arguments);
        // The layout is the command, start time, duration (4 bytes), repeats (2 bytes), repeat
        // period (4 bytes), base frequency as a float (1000.0f has bits 0x447A0000, so 00 00 7A
        // 44), then the source count.
        assertArrayEquals(new byte[]{0x07, 0x01, 0x78, 0x56, 0x34, 0x12, 120, 0, 0, 0, 3, 0, 60, 0, 0, 0, 0, 0, 0x7A, 0x44, 2},
                Arrays.copyOf(add, 21));
        // Port and 16-bit flag, divisor low byte first, mask, four zeros; then a trailing zero.
        assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0xFA, 0, 0x01, 0, 0, 0, 0, 0x02, 1, 0, 0x3F, 0, 0, 0, 0, 0},
                Arrays.copyOfRange(add, 21, add.length));

        byte[] start = payload(Bioplux.START, arguments);
        // START fills start time and repeats with zeros and duration with 0xFFFFFFFF, whatever the
        // arguments hold.
        assertArrayEquals(new byte[]{0x07, 0x01, 0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(start, 16));
        // From the base frequency on, START and ADD_SCHEDULE carry the same bytes.
        assertArrayEquals(Arrays.copyOfRange(add, 16, add.length), Arrays.copyOfRange(start, 16, start.length));
    }

    @Test
    public void parseReceivedDataKeepsPacketsCutBetweenReads() {
        CommandDecoder decoder = new CommandDecoder();
        byte[] reply = {0x00, 2, 0x34, 0x12, 0x00};
        byte[] frame = frame(5, 7, 9);

        // With 3 of the reply's 5 bytes nothing is complete yet; the decoder keeps them for the
        // next call.
        assertNull(decoder.parseReceivedData(Arrays.copyOf(reply, 3), 3)[0]);
        byte[] rest = concat(Arrays.copyOfRange(reply, 3, 5), Arrays.copyOf(frame, 2));
        // This call finishes the reply and keeps the 2 frame bytes, so the second slot stays
        // empty.
        byte[][] packets = decoder.parseReceivedData(rest, rest.length);
        assertArrayEquals(reply, packets[0]);
        assertNull(packets[1]);
        byte[] end = Arrays.copyOfRange(frame, 2, frame.length);
        packets = decoder.parseReceivedData(end, end.length);
        assertArrayEquals(frame, packets[0]);
        // frame(5, ...) starts with 0x80, and the set high bit marks a data frame.
        assertEquals(CommandDecoder.CommandType.DATA_FRAMES, CommandDecoder.getTypeOfCommand(packets[0][0]));
        assertEquals(CommandDecoder.CommandType.COMMAND_REPLY, CommandDecoder.getTypeOfCommand(reply[0]));
        assertEquals(CommandDecoder.CommandType.EVENTS, CommandDecoder.getTypeOfCommand((byte) 0x0A));
    }

    @Test
    public void commandRepliesAreTakenByPayloadLength() {
        assertEquals("OK", CommandDecoder.decodeCommandReply(ID, reply()).toString());
        EventData battery = (EventData) CommandDecoder.decodeCommandReply(ID, reply(0x34, 0x12));
        // 0x34, 0x12 read low byte first give 0x1234, and keeping 12 bits leaves 0x234.
        assertEquals(0x234, battery.getBatteryLevel()); // 12 bits, little-endian
        assertEquals("0A 1B 2C 3D ", CommandDecoder.decodeCommandReply(ID, reply(0x0A, 0x1B, 0x2C, 0x3D)).toString());
        // Six bytes are read as three little-endian pairs: PID 0x0101 = 257, firmware 2, hardware
        // 1.
        assertEquals("DEV: BIOPLUX1; PID: 257; FW version: 2; HW version: 1",
                CommandDecoder.decodeCommandReply(ID, reply(1, 1, 0, 2, 0, 1)).toString());
        // An unknown PID still gives a PluxDevice, only without a product name.
        PluxDevice unlisted = (PluxDevice) CommandDecoder.decodeCommandReply(ID, reply(9, 9, 0, 2, 0, 1));
        assertNull(unlisted.getProductName());
        assertEquals(0x0909, unlisted.getProductIdentifier());
        assertEquals("Description: bioplux", CommandDecoder.decodeCommandReply(ID, reply("bioplux".getBytes(StandardCharsets.UTF_8))).toString());
    }

    @Test
    public void getSchedulesReplyGivesTheFirstScheduleAndItsSources() {
        byte[] add = payload(Bioplux.ADD_SCHEDULE, schedule());
        // The body of a schedule list is a running-schedule byte followed by the ADD_SCHEDULE
        // payload without its two command bytes and trailing zero.
        byte[] list = concat(new byte[]{1}, Arrays.copyOfRange(add, 2, add.length - 1));
        // 305419896 is 0x12345678, and nBits comes from the 0x80 port flag.
        assertEquals("Running schedule: 1; Schedules: [start: 305419896; duration: 120; nRepeats: 3; repeatPeriod: 60; "
                        + "baseFreq: 1000.0; nSensors: 2; sources: [port: 1; nBits: 16; channelMask: 0x01; freqDivisor: 250, "
                        + "port: 2; nBits: 8; channelMask: 0x3F; freqDivisor: 1]]",
                CommandDecoder.decodeGetSchedules(reply(list)).toString());
        assertEquals("Running schedule: 0; Schedules: []", CommandDecoder.decodeGetSchedules(reply(0)).toString());
    }

    @Test
    public void framesCarryCrcSequenceAndLittleEndianSamples() throws Exception {
        BiopluxFrame frame = BiopluxFrameDecoder.decode(ID, 2, frame(0x1234, 0xBEEF, 7));
        assertEquals(0x1234, frame.getSequence()); // bit 7 of the first byte marks a frame
        assertArrayEquals(new int[]{0xBEEF, 7}, frame.getAnalogData());

        byte[] damaged = frame(0x1234, 0xBEEF, 7);
        damaged[3] ^= 1;
        // A frame with a bad CRC still decodes, and its sequence is -1.
        assertEquals(-1, BiopluxFrameDecoder.decode(ID, 2, damaged).getSequence());

        // The BLE form has no length byte and no CRC: 0x92 0x34 gives 0x1234 once the marker bit
        // is cleared, and EF BE and 07 00 give the samples.
        BiopluxFrame ble = BiopluxFrameDecoder.decodeBLE(ID, 2, new byte[]{(byte) 0x92, 0x34, (byte) 0xEF, (byte) 0xBE, 7, 0});
        assertEquals(0x1234, ble.getSequence());
        assertArrayEquals(new int[]{0xBEEF, 7}, ble.getAnalogData());
    }

    @Test
    public void lookupsFindTheirConstantsAndReportUnknownValues() {
        assertEquals(PluxDevicesPID.BIOSIGNALSPLUX4CH, PluxDevicesPID.getByPID(2, 2));
        assertNull(PluxDevicesPID.getByPID(2, 3));
        assertEquals(BiopluxErrorTypes.DECODE_INVALID_DATA, BiopluxErrorTypes.fromValue(11));
        // Unknown values give null in every lookup here except CommandError, which throws.
        assertNull(BiopluxErrorTypes.fromValue(13));
        // The disconnect event is matched by its string, so "0 3" matches and "07" doesn't.
        assertEquals(BiopluxDisconnectEvents.DISCONNECT_CMD, BiopluxDisconnectEvents.fromValue("0 3"));
        assertNull(BiopluxDisconnectEvents.fromValue("07"));
        assertEquals(CommandError.EINT_MEMORY, CommandError.getByCommandAnswer((byte) 0x80));
        assertThrows(IllegalArgumentException.class, () -> CommandError.getByCommandAnswer((byte) 0x20));
    }

    private static CommandArguments schedule() {
        CommandArguments arguments = new CommandArguments();
        arguments.setStartTime(0x12345678L);
        arguments.setDuration(120);
        arguments.setNRepeats(3);
        arguments.setRepeatPeriod(60);
        arguments.setBaseFreq(1000);
        // Port 1 has 16-bit samples, mask 0x01 and divisor 250; port 2 has 8-bit samples, mask
        // 0x3F and divisor 1.
        arguments.setSources(List.of(new Source(1, 16, (byte) 0x01, 250), new Source(2, 8, (byte) 0x3F, 1)));
        return arguments;
    }

    /** The payload of a framed command, checking the frame around it. */
    private static byte[] payload(Bioplux command, CommandArguments arguments) {
        byte[] framed = command.getCommand(arguments).command;
        // Dropping the two header bytes and the trailing CRC leaves only the payload.
        byte[] payload = Arrays.copyOfRange(framed, 2, framed.length - 1);
        assertEquals((byte) 0xAA, framed[0]);
        assertEquals(payload.length, framed[1]);
        assertEquals(BiopluxCRC.getCrc8(payload), framed[framed.length - 1]);
        return payload;
    }

    private static byte[] reply(int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) bytes[i] = (byte) payload[i];
        return reply(bytes);
    }

    private static byte[] reply(byte[] payload) {
        // The reply header is 0x00, then the payload length; the CRC-8 covers only the payload.
        return concat(new byte[]{0x00, (byte) payload.length}, concat(payload, new byte[]{BiopluxCRC.getCrc8(payload)}));
    }

    private static byte[] frame(int seq, int... samples) {
        byte[] frame = new byte[3 + 2 * samples.length];
        // The high bit of the first byte marks a data frame, so sequence 0x1234 starts 0x92 0x34.
        frame[0] = (byte) (seq >> 8 | 0x80);
        frame[1] = (byte) seq;
        // The third byte gives the sample bytes, two for each sample.
        frame[2] = (byte) (2 * samples.length);
        for (int i = 0; i < samples.length; i++) {
            frame[3 + 2 * i] = (byte) samples[i];
            frame[4 + 2 * i] = (byte) (samples[i] >> 8);
        }
        // As in commands, the CRC-8 comes last, but here it covers every byte before it, header
        // included.
        return concat(frame, new byte[]{BiopluxCRC.getCrc8(frame)});
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
