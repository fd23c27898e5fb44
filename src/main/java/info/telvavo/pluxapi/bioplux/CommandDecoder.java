/*
 * Splits the byte stream from a Bioplux device into packets and decodes command replies and
 * schedule lists. The first byte of each packet sets its kind through getTypeOfCommand: 0x00 is a
 * reply, 0x01 an error, 0x02 to 0x7F an event, and bytes with the top bit set are data frames.
 * parseReceivedData is the only stateful part. It keeps an unfinished trailing packet in
 * incompleteByteArray and puts it in front of the next chunk, so one instance must be fed a single
 * stream in arrival order. decodeCommandReply and decodeGetSchedules then turn single complete
 * packets into result objects.
 */
package info.telvavo.pluxapi.bioplux;

import android.os.Parcelable;

import info.telvavo.pluxapi.PluxDevice;
import info.telvavo.pluxapi.bioplux.utils.AcquisitionScheduled;
import info.telvavo.pluxapi.bioplux.utils.CommandReplyString;
import info.telvavo.pluxapi.bioplux.utils.EventData;
import info.telvavo.pluxapi.bioplux.utils.Schedules;
import info.telvavo.pluxapi.bioplux.utils.Source;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandDecoder {

    private static final String TAG = CommandDecoder.class.getSimpleName();

    private static final byte COMMAND_REPLY_BYTE = 0x00;
    private static final byte COMMAND_ERROR_BYTE = 0x01;

    /**
     * Tail of the previous chunk that did not hold a whole packet; null when the last chunk ended
     * on a packet boundary.
     */
    private byte[] incompleteByteArray;

    public enum CommandType {
        COMMAND_REPLY(0x00), COMMAND_ERROR(0x01), EVENTS(0x02), DATA_FRAMES(0x03);

        private int id;

        CommandType(int id) {
            this.id = id;
        }

        /**
         * Scans all constants in turn and returns null when no id matches.
         */
        public static CommandType fromFirstByte(int id) {
            CommandType returnCommandType = null;
            for (CommandType firstByteElement : CommandType.values()) {
                if (firstByteElement.id == id)
                    returnCommandType = firstByteElement;
            }
            return returnCommandType;
        }
    }

    public enum EventType {
        SENSOR_ID_CHANGE((byte) 0x02), DIGITAL_INPUT_CHANGE((byte) 0x03), SCHEDULE_CHANGE((byte) 0x04),
        CLOCK_SYNCHRONIZATION((byte) 0x05), I_2_C_EVENT((byte) 0x06), GESTURE_FEATURES_EVENT((byte) 0x07),
        DISCONNECT((byte) 0x08), ON_BODY_EVENT((byte) 0x09), BATTERY_LEVEL_EVENT((byte) 0x0A),
        TEST((byte) 0x70);

        private byte firstByte;

        EventType(byte firstByte) {
            this.firstByte = firstByte;
        }

        /**
         * Returns null for an unknown byte, so callers must handle a missing event type.
         */
        public static EventType fromFirstByte(byte firstByte) {
            EventType returnType = null;
            for (EventType eventTypeElement : EventType.values()) {
                if (eventTypeElement.firstByte == firstByte)
                    returnType = eventTypeElement;
            }
            return returnType;
        }
    }

    public enum DisconnectEventType {
        DISCONNECT_TIMEOUT((byte) 0x01), DISCONNECT_BUTTON((byte) 0x02), DISCONNECT_CMD((byte) 0x03),
        DISCONNECT_DISCHARGED_BAT((byte) 0x04), DISCONNECT_USB((byte) 0x05), DISCONNECT_CHARGER_PLUGGED((byte) 0x06);

        private byte firstByte;

        DisconnectEventType(byte firstByte) {
            this.firstByte = firstByte;
        }

        public static DisconnectEventType fromFirstByte(byte firstByte) {
            DisconnectEventType returnType = null;
            for (DisconnectEventType disconnectEventTypeElement : DisconnectEventType.values()) {
                if (disconnectEventTypeElement.firstByte == firstByte)
                    returnType = disconnectEventTypeElement;
            }

            return returnType;
        }
    }

    public static CommandType getTypeOfCommand(byte firstByte) {
        CommandType commandType;

        if (Byte.compare(firstByte, COMMAND_REPLY_BYTE) == 0) {
            commandType = CommandType.COMMAND_REPLY;
        } else if (Byte.compare(firstByte, COMMAND_ERROR_BYTE) == 0) {
            commandType = CommandType.COMMAND_ERROR;
        } else if (firstByte > 0x01) {
            commandType = CommandType.EVENTS;
        } else {
            commandType = CommandType.DATA_FRAMES;
        }

        return commandType;
    }

    public byte[][] parseReceivedData(byte[] buffer, int bytes) {

        int i = 0;
        int j = 0;
        // Only the first bytes entries of buffer are valid, and buffer must hold at least that
        // many or arraycopy throws.
        byte[] realBuffer = new byte[bytes];

        // copies bytes into the real buffer
        System.arraycopy(buffer, 0, realBuffer, 0, bytes);

        byte[] dataArray;
        // The held-over tail is put first so that a packet split across two reads is parsed whole.
        if (incompleteByteArray != null) {
            dataArray = new byte[incompleteByteArray.length + realBuffer.length];
            System.arraycopy(incompleteByteArray, 0, dataArray, 0, incompleteByteArray.length);
            System.arraycopy(realBuffer, 0, dataArray, incompleteByteArray.length, realBuffer.length);
            incompleteByteArray = null;
        } else {
            dataArray = realBuffer;
        }

        // every packet takes at least 3 bytes, so this holds all packets in dataArray
        byte[][] receivedData = new byte[Math.max(1000, dataArray.length / 3 + 1)][];

        // Each pass takes one packet. Complete packets fill consecutive slots from index 0, and
        // the loop ends right after an incomplete packet because i then passes the end, so callers
        // read up to the first null slot.
        while (i < dataArray.length) {
            CommandType commandType = getTypeOfCommand(dataArray[i]);

            // data frames carry the payload length in their third byte, other packets in their second
            int packetSize;
            // A data frame has 2 sequence bytes, a length byte, the payload and a CRC, so its size
            // is length + 4; a length byte of 4 gives 8 bytes. Other packets have a type byte, a
            // length byte, the payload and a CRC, so their size is length + 3.
            if (commandType == CommandType.DATA_FRAMES) {
                int payloadLength;
                // If the length byte has not arrived yet, a minimum size is assumed. It always
                // exceeds the bytes that remain, so the tail is held over.
                if (i + 2 >= dataArray.length) {
                    payloadLength = 0;
                } else {
                    payloadLength = dataArray[i + 2] & 0xFF;
                }
                packetSize = payloadLength + 4;
            } else {
                int payloadLength;
                if (i + 1 >= dataArray.length) {
                    payloadLength = 0;
                } else {
                    payloadLength = dataArray[i + 1] & 0xFF;
                }
                packetSize = payloadLength + 3;
            }

            if (i + packetSize > dataArray.length) { // A packet isn't complete
                // The partial packet is kept for the next call, and its slot in receivedData stays
                // null.
                incompleteByteArray = Arrays.copyOfRange(dataArray, i, dataArray.length);
            } else {
                receivedData[j] = Arrays.copyOfRange(dataArray, i, i + packetSize);
                incompleteByteArray = null;
            }

            i += packetSize;
            j++;
        }

        return receivedData;

    }

    public static Parcelable decodeCommandReply(String mBluetoothDeviceAddress, byte[] commandReply) {
        Parcelable returnObj = null;

        // The payload without the type byte, length byte and trailing CRC; commandReply must hold
        // at least 3 bytes.
        byte[] sData = new byte[commandReply.length - 3];
        for (int i = 2; i < commandReply.length - 1; i++)
            sData[i - 2] = commandReply[i];

        // The kind of reply is inferred from payload length alone. 0 means OK, 2 a battery level,
        // 4 raw bytes shown as hex, 6 device and version data, and any other size with a non-zero
        // length byte a text description; otherwise null is returned.
        if (sData.length == 0) {
            returnObj = new CommandReplyString("OK");
        } else if (sData.length == 2) {
            EventData eventData = new EventData(mBluetoothDeviceAddress, "info.telvavo.pluxapi.BATTERY_EVENT");
            // The battery level is 12 bits, low byte first: for 0x34, 0x12 only the low nibble 0x2
            // of the second byte is kept, giving 0x234 = 564.
            int batteryLevel = (short) ((sData[1] & 0X0F) << 8 | (sData[0] & 0XFF));
            eventData.setBatteryLevel(batteryLevel);
            returnObj = eventData;
        } else if (sData.length == 4) {
            String hex = "";
            for (byte b : sData) {
                // Each byte becomes two uppercase hex digits plus a space, for example "0A 1B 2C
                // 3D " with a trailing space.
                hex += String.format("%02X ", b);
            }
            returnObj = new CommandReplyString(hex);
        } else if (sData.length == 6) {
            // The first two payload bytes go to the PluxDevice constructor, and the versions are
            // big-endian pairs read through mergeBytes.
            PluxDevice pluxDevice = new PluxDevice(sData[0], sData[1]);
            pluxDevice.setFirmwareVersion(mergeBytes(sData[2], sData[3]));
            pluxDevice.setHardwareVersion(mergeBytes(sData[4], sData[5]));
            returnObj = pluxDevice;
        } else if ((commandReply[1] & 0xFF) > 0x00) {
            // The array is sized from the length byte, while the copy fills it from byte 2 up to
            // the byte before the CRC, so the length byte must equal the payload size.
            byte[] dData = new byte[commandReply[1] & 0xFF];
            for (int i = 2; i < commandReply.length - 1; i++)
                dData[i - 2] = commandReply[i];

            returnObj = new CommandReplyString("Description: " + new String(dData, StandardCharsets.UTF_8));
        }

        return returnObj;
    }

    public static Schedules decodeGetSchedules(byte[] commandReply) {
        Schedules returnObj = new Schedules();

        // Byte 1 is the payload length, and byte 2 is the id of the running schedule.
        int nData = (commandReply[1] & 0xFF);
        int offset = 2;

        returnObj.setRunningSchedule((commandReply[offset++] & 0xFF));

        List<AcquisitionScheduled> acquisitionScheduledList = new ArrayList<>();
        // At most one schedule is decoded, and only when 19 header bytes follow the
        // running-schedule byte; otherwise the list stays empty.
        if (nData > 1 && commandReply.length >= offset + 19) {
            AcquisitionScheduled acquisitionScheduled = new AcquisitionScheduled();

            // Multi-byte fields are little-endian: start time 4 bytes, duration 4, repeat count 2,
            // repeat period 4, base frequency 4, then one sensor count byte.
            acquisitionScheduled.setStartTime((commandReply[offset] & 0xFF) |
                    ((commandReply[offset + 1] << 8) & 0xFFFF) |
                    ((commandReply[offset + 2] << 16) & 0xFFFFFF) |
                    (commandReply[offset + 3] << 24));

            acquisitionScheduled.setDuration((commandReply[offset + 4] & 0xFF) |
                    ((commandReply[offset + 5] << 8) & 0xFFFF) |
                    ((commandReply[offset + 6] << 16) & 0xFFFFFF) |
                    (commandReply[offset + 7] << 24));

            acquisitionScheduled.setnRepeats((commandReply[offset + 8] & 0xFF) |
                    ((commandReply[offset + 9] << 8) & 0xFFFF));

            acquisitionScheduled.setRepeatPeriod((commandReply[offset + 10] & 0xFF) |
                    ((commandReply[offset + 11] << 8) & 0xFFFF) |
                    ((commandReply[offset + 12] << 16) & 0xFFFFFF) |
                    (commandReply[offset + 13] << 24));

            // The four bytes are reinterpreted as IEEE 754 float bits, so 0x00, 0x00, 0x80, 0x3F
            // give 1.0.
            acquisitionScheduled.setBaseFreq(Float.intBitsToFloat((commandReply[offset + 14] & 0xFF) |
                    ((commandReply[offset + 15] << 8) & 0xFFFF) |
                    ((commandReply[offset + 16] << 16) & 0xFFFFFF) |
                    (commandReply[offset + 17] << 24)));

            acquisitionScheduled.setnSensors(commandReply[offset + 18] & 0xFF);

            offset += 19;

            List<Source> sources = new ArrayList<>();

            for (int i = 0; i < acquisitionScheduled.getnSensors(); i++) {
                // Decoding stops when fewer than four bytes of the next source remain, so a short
                // reply yields fewer sources than nSensors.
                if (offset + 3 >= commandReply.length) {
                    break;
                }
                // The port is the low nibble, and bit 7 selects 16-bit samples, otherwise 8-bit;
                // 0x83 gives port 3 with 16 bits.
                int port = commandReply[offset] & 0x0F;
                int nBits = (commandReply[offset] & 0x80) >> 7 == 1 ? 16 : 8;
                int freqDivisor = (commandReply[offset + 1] & 0xFF) |
                        ((commandReply[offset + 2] << 8) & 0xFFFF);
                byte channelMask = commandReply[offset + 3];

                // Each source entry takes 8 bytes, and the 4 bytes after the channel mask are
                // skipped.
                offset += 8;

                sources.add(i, new Source(port, nBits, channelMask, freqDivisor));
            }

            acquisitionScheduled.setSources(sources);

            acquisitionScheduledList.add(acquisitionScheduled);
        }

        returnObj.setAcquisitionScheduledList(acquisitionScheduledList);

        return returnObj;
    }

    public static int mergeBytes(byte b1, byte b2) {
        byte[] bytes = {b1, b2};
        ByteBuffer bytebuffer = ByteBuffer.wrap(bytes);
        bytebuffer.order(ByteOrder.BIG_ENDIAN);
        // Big-endian signed short: 0x01, 0x02 give 258, and a first byte of 0x80 or more gives a
        // negative value.
        return bytebuffer.getShort();
    }
}
