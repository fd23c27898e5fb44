/*
 * Splits a raw byte stream from a device into separate messages, and decodes command replies and
 * schedule listings into Parcelable or Schedules objects. parseReceivedData sorts each message by
 * its first byte through getTypeOfCommand and takes its length from a length byte. It keeps any
 * trailing partial message in incompleteByteArray, which the next call prepends, so chunks must be
 * passed in stream order and one instance should serve one stream. The decode methods each take
 * one complete reply, drop the framing and trailing check byte, and choose a result by payload
 * size.
 */
package info.telvavo.pluxapi.bioplux;

import android.os.Parcelable;
import android.util.Log;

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

    private static final byte COMMAND_REPLY_BYTE = 0x00;
    private static final byte COMMAND_ERROR_BYTE = 0x01;

    private static final String TAG = CommandDecoder.class.getSimpleName();

    public enum CommandType {
        COMMAND_REPLY(COMMAND_REPLY_BYTE),
        COMMAND_ERROR(COMMAND_ERROR_BYTE),
        EVENTS(2),
        DATA_FRAMES(3);

        private int id;

        CommandType(int id) {
            this.id = id;
        }

        /**
         * Scans every constant and returns the one whose id matches, or null for any id outside 0
         * to 3; getTypeOfCommand does not use these ids.
         */
        public static CommandType fromFirstByte(int id) {
            CommandType returnCommandType = null;

            for (CommandType firstByteElement : CommandType.values()) {
                if (firstByteElement.id == id) {
                    returnCommandType = firstByteElement;
                }
            }

            return returnCommandType;
        }
    }

    public enum EventType {
        SENSOR_ID_CHANGE((byte) 2),
        DIGITAL_INPUT_CHANGE((byte) 3),
        SCHEDULE_CHANGE((byte) 4),
        CLOCK_SYNCHRONIZATION((byte) 5),
        I_2_C_EVENT((byte) 6),
        GESTURE_FEATURES_EVENT((byte) 7),
        DISCONNECT((byte) 8),
        ON_BODY_EVENT((byte) 9),
        BATTERY_LEVEL_EVENT((byte) 10),
        TEST((byte) 112);

        private byte firstByte;

        EventType(byte firstByte) {
            this.firstByte = firstByte;
        }

        /**
         * Returns the constant whose byte matches, or null when none does, for example for 1 or
         * 11.
         */
        public static EventType fromFirstByte(byte firstByte) {
            EventType returnType = null;

            for (EventType eventTypeElement : EventType.values()) {
                if (eventTypeElement.firstByte == firstByte) {
                    returnType = eventTypeElement;
                }
            }

            return returnType;
        }
    }

    public enum DisconnectEventType {
        DISCONNECT_TIMEOUT((byte) 1),
        DISCONNECT_BUTTON((byte) 2),
        DISCONNECT_CMD((byte) 3),
        DISCONNECT_DISCHARGED_BAT((byte) 4),
        DISCONNECT_USB((byte) 5),
        DISCONNECT_CHARGER_PLUGGED((byte) 6);

        private byte firstByte;

        DisconnectEventType(byte firstByte) {
            this.firstByte = firstByte;
        }

        public static DisconnectEventType fromFirstByte(byte firstByte) {
            DisconnectEventType returnType = null;

            for (DisconnectEventType disconnectEventTypeElement : DisconnectEventType.values()) {
                if (disconnectEventTypeElement.firstByte == firstByte) {
                    returnType = disconnectEventTypeElement;
                }
            }

            return returnType;
        }
    }

    /**
     * Tail of a message that was cut off at the end of the previous chunk; it is null when the
     * previous chunk ended on a message boundary.
     */
    private byte[] incompleteByteArray;

    /**
     * Java bytes are signed, so only 0x02 to 0x7F count as events, and every byte from 0x80 to
     * 0xFF is negative and is classed as a data frame. For example, 0x85 reads as -123 and yields
     * DATA_FRAMES.
     */
    public CommandType getTypeOfCommand(byte firstByte) {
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

    /**
     * Returns up to 1000 messages in arrival order. Slots with no message stay null, including a
     * slot whose message was incomplete, so callers must skip nulls. Only the first bytes of
     * buffer are read.
     */
    public byte[][] parseReceivedData(byte[] buffer, int bytes) {
        byte[][] receivedData = new byte[1000][];

        int i = 0;
        int j = 0;

        byte[] realBuffer = new byte[bytes];
        System.arraycopy(buffer, 0, realBuffer, 0, bytes);

        byte[] dataArray;

        // Prepends the tail that was held back from the last call, so a message split across two
        // chunks is rebuilt before scanning starts.
        if (incompleteByteArray != null) {
            dataArray = new byte[incompleteByteArray.length + realBuffer.length];
            System.arraycopy(incompleteByteArray,0,dataArray,0,incompleteByteArray.length);
            System.arraycopy(realBuffer,0,dataArray,incompleteByteArray.length,realBuffer.length);

            incompleteByteArray = null;
        } else {
            dataArray = realBuffer;
        }

        while (i < dataArray.length) {
            // Once all 1000 slots are used, the unread rest is carried over to the next call
            // instead of being dropped.
            if (j >= receivedData.length) {
                incompleteByteArray = Arrays.copyOfRange(dataArray, i, dataArray.length);
                break;
            }

            CommandType commandType = getTypeOfCommand(dataArray[i]);
            int length;

            if (commandType == CommandType.DATA_FRAMES) {
                int payloadLength;

                // If the length byte has not yet arrived, the length falls back to 4, which always
                // runs past the end, so the fragment is carried over.
                if ((i + 2) >= dataArray.length) {
                    payloadLength = 0;
                } else {
                    payloadLength = dataArray[i + 2] & 0xFF;
                }

                //PAYLOAD + Sequence Number + Payload Length + CRC
                length = payloadLength + 4;
            } else {
                int payloadLength;

                // Replies, errors and events keep their length at index 1. Example: 00 00 CRC has
                // payload 0 and length 3. A lone first byte gives length 3, which cannot fit, so
                // it is carried over.
                if ((i + 1) >= dataArray.length) {
                    payloadLength = 0;
                } else {
                    payloadLength = dataArray[i + 1] & 0xFF;
                }

                //PAYLOAD + First Byte + Payload Length + CRC
                length = payloadLength + 3;
            }

            // A message that runs past the end is saved whole from its first byte. Because i then
            // passes the end, the loop also stops.
            if ((i + length) > dataArray.length) {
                incompleteByteArray = Arrays.copyOfRange(dataArray, i, dataArray.length);
            } else {
                receivedData[j] = Arrays.copyOfRange(dataArray, i, i+length);

                incompleteByteArray = null;
            }

            i = i + length;
            j++;
        }

        return receivedData;
    }

    /**
     * Expects a type byte, a length byte, the payload and a check byte. The result depends only on
     * the payload size, so any 2-byte payload is read as a battery level and any 6-byte payload as
     * device info. It returns null for null or short input and for unmatched sizes.
     */
    public Parcelable decodeCommandReply(String mBluetoothDeviceAddress, byte[] commandReply) {
        Parcelable parcelable = null;

        if (commandReply == null || commandReply.length < 3) {
            return parcelable;
        }

        byte[] sData = new byte[(commandReply.length - 3)];
        for (int n = 2; n < (commandReply.length - 1); n++) {
            sData[n - 2] = commandReply[n];
        }

        Log.d(TAG, "sData: " + Arrays.toString(sData));

        if (sData.length == 0) {
            Log.d(TAG, "OK");
            parcelable = new CommandReplyString("OK");
        } else if (sData.length == 2) {
            EventData eventData = new EventData(
                    mBluetoothDeviceAddress,
                    "info.telvavo.pluxapi.BATTERY_EVENT");

            // Gives a 12-bit little-endian value that uses only the low nibble of the second byte.
            // Example: 34 12 gives 0x234, which is 564. The maximum of 4095 fits in a short, so
            // the cast keeps the value positive.
            int batteryLevel = (short)(((sData[1] & 0x0F) << 8) | (sData[0] & 0xFF));
            eventData.setBatteryLevel(batteryLevel);

            parcelable = eventData;
        } else if (sData.length == 4) {
            // Builds two-digit uppercase hex for each byte followed by a space, including a
            // trailing space, for example "0A 1B 2C 3D ".
            String hex = "";
            for (byte a : sData) {
                hex = hex + String.format("%02X ", a);
            }
            parcelable = new CommandReplyString(hex);
        } else if (sData.length == 6) {
            // The first two bytes go to the PluxDevice constructor. Firmware and hardware versions
            // are each read big-endian and signed through mergeBytes.
            PluxDevice pluxDevice = new PluxDevice(sData[0],sData[1]);
            pluxDevice.setFirmwareVersion(mergeBytes(sData[2], sData[3]));
            pluxDevice.setHardwareVersion(mergeBytes(sData[4], sData[5]));
            parcelable = pluxDevice;
        } else if ((commandReply[1] & 0xFF) > 0) {
            byte[] dData = new byte[(commandReply[1] & 0xFF)];
            for (int d = 2; d < (commandReply.length - 1) && (d - 2) < dData.length; d++) {
                dData[d - 2] = commandReply[d];
            }
            parcelable = new CommandReplyString("Description: " + new String(dData, StandardCharsets.UTF_8));
        }

        return parcelable;
    }

    /**
     * BLE replies have no length byte: the payload runs from index 1 to the byte before the last.
     * The size branches work as in decodeCommandReply, and the description is simply that same
     * payload read as UTF-8.
     */
    public Parcelable decodeCommandReplyBLE(String mBluetoothDeviceAddress, byte[] commandReply) {
        Parcelable parcelable = null;
        Log.d(TAG, "decodeCommandReplyBLE");
        if (commandReply == null || commandReply.length < 2) {
            return parcelable;
        }
        byte[] sData = new byte[(commandReply.length - 2)];
        for (int n = 1; n < (commandReply.length - 1); n++) {
            sData[n - 1] = commandReply[n];
        }

        Log.d(TAG, "sData: " + Arrays.toString(sData));

        if (sData.length == 0) {
            Log.d(TAG, "OK");
            parcelable = new CommandReplyString("OK");
        } else if (sData.length == 2) {
            EventData eventData = new EventData(
                    mBluetoothDeviceAddress,
                    "info.telvavo.pluxapi.BATTERY_EVENT");

            int batteryLevel = (short)(((sData[1] & 0x0F) << 8) | (sData[0] & 0xFF));
            eventData.setBatteryLevel(batteryLevel);

            parcelable = eventData;
        } else if (sData.length == 4) {
            String hex = "";
            for (byte a : sData) {
                hex = hex + String.format("%02X ", a);
            }
            parcelable = new CommandReplyString(hex);
        } else if (sData.length == 6) {
            PluxDevice pluxDevice = new PluxDevice(sData[0],sData[1]);
            pluxDevice.setFirmwareVersion(mergeBytes(sData[2], sData[3]));
            pluxDevice.setHardwareVersion(mergeBytes(sData[4], sData[5]));
            parcelable = pluxDevice;
        } else if (sData.length > 0) {
            byte[] dData = new byte[sData.length];
            for (int d = 1; d < (commandReply.length - 1) && (d - 1) < dData.length; d++) {
                dData[d - 1] = commandReply[d];
            }
            parcelable = new CommandReplyString("Description: " + new String(dData, StandardCharsets.UTF_8));
        }

        return parcelable;
    }

    /**
     * Expects the type byte, the length byte, the running schedule index, and then at most one
     * schedule record, which is the only one this method reads. It does not check for a null
     * reply.
     */
    public Schedules decodeGetSchedules(byte[] commandReply) {
        Schedules schedules = new Schedules();
        List<AcquisitionScheduled> acquisitionScheduledList;

        int pos = 2;
        acquisitionScheduledList = new ArrayList<>();
        if (commandReply.length <= pos) {
            schedules.setAcquisitionScheduledList(acquisitionScheduledList);
            return schedules;
        }
        int payloadLength = commandReply[1] & 0xFF;
        schedules.setRunningSchedule(commandReply[pos]&0xFF); pos++;
        // A schedule needs 19 header bytes after the index, so the reply must be at least 22 bytes
        // long. Otherwise the list is returned empty.
        if (payloadLength > 1 && commandReply.length >= pos + 19) //More than Running schedule index byte
        {
            AcquisitionScheduled acquisitionScheduled = new AcquisitionScheduled();

            // Start Time
            acquisitionScheduled.setStartTime((commandReply[pos] & 0xFF)|
                    ((commandReply[pos+1]<<8) & 0xFFFF)|
                    ((commandReply[pos+2]<<16) & 0x00FFFFFF)|
                    ((commandReply[pos+3]<<24) & 0xFFFFFFFF));
            // Duration
            acquisitionScheduled.setDuration((commandReply[pos+4] & 0xFF)|
                    ((commandReply[pos+5]<<8) & 0xFFFF)|
                    ((commandReply[pos+6]<<16) & 0x00FFFFFF)|
                    ((commandReply[pos+7]<<24) & 0xFFFFFFFF));
            // nRepeats
            acquisitionScheduled.setnRepeats((commandReply[pos+8] & 0xFF)|
                    ((commandReply[pos+9]<<8) & 0xFFFF));
            // Repeat period
            acquisitionScheduled.setRepeatPeriod((commandReply[pos+10] & 0xFF)|
                    ((commandReply[pos+11]<<8) & 0xFFFF)|
                    ((commandReply[pos+12]<<16) & 0x00FFFFFF)|
                    ((commandReply[pos+13]<<24) & 0xFFFFFFFF));
            // Base Frequency
            acquisitionScheduled.setBaseFreq(Float.intBitsToFloat((commandReply[pos+14] & 0xFF)|
                    ((commandReply[pos+15]<<8) & 0xFFFF)|
                    ((commandReply[pos+16]<<16) & 0x00FFFFFF)|
                    ((commandReply[pos+17]<<24) & 0xFFFFFFFF)));
            // n Sensors
            acquisitionScheduled.setnSensors(commandReply[pos+18] & 0xFF);
            pos = pos + 19;

            List<Source> sources = new ArrayList<>();
            // Each source takes 8 bytes, of which only the first 4 are read. The loop stops at
            // nSensors or when fewer than 4 bytes remain, so a truncated reply yields fewer
            // sources.
            for(int i=0; i < acquisitionScheduled.getnSensors() && pos + 4 <= commandReply.length;i++){
                int port = commandReply[pos] & 0x0F;
                int nBits;
                // Bit 7 of the source's first byte selects 16-bit samples, and the low nibble
                // holds the port. Example: 0x83 gives port 3 with 16 bits.
                if (((commandReply[pos] & 0x80) >> 7) == 1) {
                    nBits = 16;
                }else{
                    nBits = 8;
                }

                // Frequency divisor, read as a 16-bit little-endian unsigned value; for example,
                // E8 03 gives 1000.
                int freqDivisor = (commandReply[pos+1] & 0xFF)|
                        ((commandReply[pos+2]<<8) & 0xFFFF);
                byte channelMask = commandReply[pos+3];
                pos = pos + 8;

                sources.add(i, new Source(port,nBits,channelMask,freqDivisor));
            }

            acquisitionScheduled.setSources(sources);
            acquisitionScheduledList.add(acquisitionScheduled);
        }
        schedules.setAcquisitionScheduledList(acquisitionScheduledList);

        return schedules;
    }

    /**
     * Reads b1 as the high byte of a signed big-endian short. Example: 01 02 gives 258, and FF FE
     * gives -2. This is unlike BiopluxFrameDecoder.mergeBytes, which is little-endian and
     * unsigned.
     */
    public static int mergeBytes(byte b1, byte b2) {
        byte[] array = new byte[]{b1, b2};

        ByteBuffer bytebuffer = ByteBuffer.wrap(array);
        bytebuffer.order(ByteOrder.BIG_ENDIAN);

        return bytebuffer.getShort();
    }

}
