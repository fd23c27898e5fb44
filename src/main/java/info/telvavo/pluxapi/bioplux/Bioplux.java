/*
 * Builds the payload of each device command. Each constant turns a CommandArguments into the bytes
 * for one command and hands them to CommandProperties, which adds the start byte, the length and
 * the CRC. Each payload begins with a command id byte, usually followed by a parameter byte.
 * Numbers are written low byte first by taking ByteBuffer's big-endian bytes in reverse; a long
 * keeps only its low 32 bits and an int its low 16 or 8. START and ADD_SCHEDULE share a 21-byte
 * header, followed by 8 bytes per source and a trailing zero.
 */
package info.telvavo.pluxapi.bioplux;

import info.telvavo.pluxapi.CommandArguments;
import info.telvavo.pluxapi.CommandProperties;
import info.telvavo.pluxapi.Device;
import info.telvavo.pluxapi.bioplux.utils.Source;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Each constant overrides getCommand. BiopluxCommunication compares its pending command against
 * START and END when a reply comes in.
 */
public enum Bioplux implements Device<CommandProperties> {

    /**
     * Fixed start, duration, repeat and period fields, so only the base frequency and the sources
     * come from the arguments. testCommandReply sets ACQUISITION_OK when the reply arrives.
     */
    START {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {

            // Header size: id 1 + parameter 1 + start 4 + duration 4 + repeats 2 + period 4 +
            // frequency 4 + sensor count 1 = 21, which is where the first source block goes.
            final int staticPayloadLength = 21;
            int position = staticPayloadLength;
            // Holds the IEEE 754 bits of the float in big-endian order, taken in reverse below.
            // For 1000f the bits are 0x447A0000, sent as 00 00 7A 44.
            final byte[] baseFreqByteArray = ByteBuffer.allocate(4).putFloat(arguments.getBaseFreq()).array();
            final List<Source> sourceList = arguments.getSources();
            // Used both as the sensor count byte and to size the array below.
            final byte nSensors = (byte) sourceList.size();

            byte[] cmd = {
                    (byte) 0x07,        // commandID
                    (byte) 0x01,        // schedule parameter
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // Start Time
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, // Duration (Unlimited)
                    (byte) 0x00, (byte) 0x00, // Nr of Repeats
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // repeat period
                    baseFreqByteArray[3], baseFreqByteArray[2], baseFreqByteArray[1], baseFreqByteArray[0], // Base Freq.
                    nSensors,     // Nr of Sensors
            };

            // Add the extra variable payload (one array of 8 bytes per active sensor)
            final byte[] command = new byte[cmd.length + 8 * nSensors + 1]; // +1 -> trailing byte
            // Example: two sources give 21 + 16 + 1 = 38 payload bytes, which become 41 after
            // framing.
            System.arraycopy(cmd, 0, command, 0, cmd.length);
            for (Source source : sourceList) {
                // Index 3 is the lowest byte of the int and index 2 the next; the upper two are
                // dropped, so divisors above 65535 lose bits.
                final byte[] freqDivisorByteArray = ByteBuffer.allocate(4).putInt(source.getFreqDivisor()).array();
                // Source block: resolution flag in bit 7 and port in bits 0 to 6, then the divisor
                // low byte first, the channel mask and four zero bytes. Port 3 at 16 bits gives
                // 0x83 and at 12 bits 0x03; divisor 10 gives 0A 00.
                final byte[] sourceByteArray = {
                        (byte) (getResolutionBit(source.getnBits()) << 7 & 0xFF | source.getPort() & 0x7F),
                        freqDivisorByteArray[3], freqDivisorByteArray[2],
                        (byte) source.getChannelMask(),
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
                };

                // position advances by 8 per source, so the blocks follow in list order with no
                // gaps.
                System.arraycopy(sourceByteArray, 0, command, position, sourceByteArray.length);
                position = position + sourceByteArray.length;
            }

            // A new array already holds zeros; this writes the trailing byte explicitly.
            command[command.length - 1] = (byte) 0x00;

            return new CommandProperties(command);
        }
    },

    /**
     * Same layout and parameter byte as START, but start time, duration, repeat count and period
     * come from the arguments. A duration of 60 goes out as 3C 00 00 00.
     */
    ADD_SCHEDULE {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {

            final int staticPayloadLength = 21;
            int position = staticPayloadLength;
            // Each array is 8 bytes big-endian; indices 7 down to 4 give the low 32 bits low byte
            // first.
            final byte[] startTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getStartTime()).array();
            final byte[] durationByteArray = ByteBuffer.allocate(8).putLong(arguments.getDuration()).array();
            final byte[] nRepeatsByteArray = ByteBuffer.allocate(4).putInt(arguments.getNRepeats()).array();
            final byte[] repeatPeriodByteArray = ByteBuffer.allocate(8).putLong(arguments.getRepeatPeriod()).array();
            final byte[] baseFreqByteArray = ByteBuffer.allocate(4).putFloat(arguments.getBaseFreq()).array();
            final List<Source> sourceList = arguments.getSources();
            final byte nSensors = (byte) sourceList.size();

            byte[] cmd = {
                    (byte) 0x07,        // commandID
                    (byte) 0x01,        // schedule parameter
                    startTimeByteArray[7], startTimeByteArray[6], startTimeByteArray[5], startTimeByteArray[4], // Start Time
                    durationByteArray[7], durationByteArray[6], durationByteArray[5], durationByteArray[4], // Duration
                    nRepeatsByteArray[3], nRepeatsByteArray[2], // Nr of Repeats
                    repeatPeriodByteArray[7], repeatPeriodByteArray[6], repeatPeriodByteArray[5], repeatPeriodByteArray[4], // repeat period
                    baseFreqByteArray[3], baseFreqByteArray[2], baseFreqByteArray[1], baseFreqByteArray[0], // Base Freq.
                    nSensors,     // Nr of Sensors
            };

            // Add the extra variable payload (one array of 8 bytes per active sensor)
            final byte[] command = new byte[cmd.length + 8 * nSensors + 1]; // +1 -> trailing byte
            System.arraycopy(cmd, 0, command, 0, cmd.length);
            for (Source source : sourceList) {
                final byte[] freqDivisorByteArray = ByteBuffer.allocate(4).putInt(source.getFreqDivisor()).array();
                // Source blocks are built exactly as in START.
                final byte[] sourceByteArray = {
                        (byte) (getResolutionBit(source.getnBits()) << 7 & 0xFF | source.getPort() & 0x7F),
                        freqDivisorByteArray[3], freqDivisorByteArray[2],
                        (byte) source.getChannelMask(),
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
                };

                System.arraycopy(sourceByteArray, 0, command, position, sourceByteArray.length);
                position = position + sourceByteArray.length;
            }

            command[command.length - 1] = (byte) 0x00;

            return new CommandProperties(command);
        }
    },

    /**
     * Two fixed bytes. The arguments are never read, so null is accepted here.
     */
    GET_SCHEDULES {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = {
                    (byte) 0x07,        // commandID
                    (byte) 0x03,        // schedule parameter
            };
            return new CommandProperties(command);
        }
    },

    /**
     * Selects the schedule by the low 32 bits of getStartTime, low byte first.
     */
    DEL_SCHEDULE {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {

            final byte[] startTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getStartTime()).array();

            byte[] command = {
                    (byte) 0x07,        // commandID
                    (byte) 0x04,        // schedule parameter
                    startTimeByteArray[7], startTimeByteArray[6], startTimeByteArray[5], startTimeByteArray[4], // Start Time
            };
            return new CommandProperties(command);
        }
    },

    /**
     * Two fixed bytes, and the arguments are not read.
     */
    DEL_ALL_SCHEDULES {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = {
                    (byte) 0x07,        // commandID
                    (byte) 0x05,        // schedule parameter
            };
            return new CommandProperties(command);
        }
    },

    /**
     * Stop command. testCommandReply moves the state to CONNECTED when its reply arrives.
     */
    END {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = {
                    (byte) 0x09,        // commandID
                    (byte) 0x00,        // parameter
            };
            return new CommandProperties(command);
        }
    },

    /**
     * Shares id 0x03 with VERSION; only the parameter byte, 0x01 here and 0x00 there, tells them
     * apart.
     */
    DESCRIPTION {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = {
                    (byte) 0x03,        // commandID
                    (byte) 0x01,        // parameter
            };
            return new CommandProperties(command);
        }

    },

    /**
     * Two fixed bytes, and the arguments are not read.
     */
    BATTERY {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = {
                    (byte) 0x04,        // commandID
                    (byte) 0x00,        // parameter
            };
            return new CommandProperties(command);
        }

    },

    VERSION {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = {
                    (byte) 0x03,        // commandID
                    (byte) 0x00,        // parameter
            };
            return new CommandProperties(command);
        }

    },

    /**
     * Single-byte payload, so the framed command is 4 bytes: 0xAA, 0x01, 0x0A, CRC. Id 0x0A also
     * opens the memory and block commands below, which add the parameter byte 0x0E.
     */
    RESET {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = {
                    (byte) 0x0A,        // commandID
            };
            return new CommandProperties(command);
        }

    },

    /**
     * Shares id 0x02 with SET_TIME, which uses parameter 0x04.
     */
    GET_TIME {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = {
                    (byte) 0x02,        // commandID
                    (byte) 0x00,        // parameter
            };
            return new CommandProperties(command);
        }

    },

    /**
     * Sends the low 32 bits of getTime low byte first, so 0x0102030405 goes out as 05 04 03 02.
     */
    SET_TIME {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            final byte[] timeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] command = {
                    (byte) 0x02,        // commandID
                    (byte) 0x04,        // parameter
                    timeByteArray[7], timeByteArray[6], timeByteArray[5], timeByteArray[4],
            };
            return new CommandProperties(command);
        }

    },

    /**
     * All three time fields are read from getTime and so carry the same four bytes. The last two
     * bytes are the low 16 bits of getNRepeats, for a 16-byte payload.
     */
    READ_MEMORY {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            final byte[] startTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] firstFrameTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] lastFrameTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] chMaskByteArray = ByteBuffer.allocate(4).putInt(arguments.getNRepeats()).array();

            byte[] command = {
                    (byte) 0x0A,        // commandID
                    (byte) 0x0E,        // parameter
                    startTimeByteArray[7], startTimeByteArray[6], startTimeByteArray[5], startTimeByteArray[4],
                    firstFrameTimeByteArray[7], firstFrameTimeByteArray[6], firstFrameTimeByteArray[5], firstFrameTimeByteArray[4],
                    lastFrameTimeByteArray[7], lastFrameTimeByteArray[6], lastFrameTimeByteArray[5], lastFrameTimeByteArray[4],
                    chMaskByteArray[3], chMaskByteArray[2],
            };
            return new CommandProperties(command);
        }

    },

    /**
     * For the same arguments this produces bytes identical to READ_MEMORY, header included.
     */
    GET_SD_SIZE {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            final byte[] startTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] firstFrameTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] lastFrameTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] chMaskByteArray = ByteBuffer.allocate(4).putInt(arguments.getNRepeats()).array();

            byte[] command = {
                    (byte) 0x0A,        // commandID
                    (byte) 0x0E,        // parameter
                    startTimeByteArray[7], startTimeByteArray[6], startTimeByteArray[5], startTimeByteArray[4],
                    firstFrameTimeByteArray[7], firstFrameTimeByteArray[6], firstFrameTimeByteArray[5], firstFrameTimeByteArray[4],
                    lastFrameTimeByteArray[7], lastFrameTimeByteArray[6], lastFrameTimeByteArray[5], lastFrameTimeByteArray[4],
                    chMaskByteArray[3], chMaskByteArray[2],
            };
            return new CommandProperties(command);
        }

    },

    /**
     * Same 0x0A 0x0E header, then the low 32 bits of getTime and the low 16 bits of getNRepeats, 8
     * bytes in all.
     */
    READ_BLOCKS {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            final byte[] blockStartAddressByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] nBlocksAddressByteArray = ByteBuffer.allocate(4).putInt(arguments.getNRepeats()).array();

            byte[] command = {
                    (byte) 0x0A,        // commandID
                    (byte) 0x0E,        // parameter
                    blockStartAddressByteArray[7], blockStartAddressByteArray[6], blockStartAddressByteArray[5], blockStartAddressByteArray[4],
                    nBlocksAddressByteArray[3], nBlocksAddressByteArray[2],
            };
            return new CommandProperties(command);
        }

    },

    /**
     * Same header, then the low 32 bits of getTime and of getStopBlockAddress, 10 bytes in all.
     */
    ERASE_BLOCKS {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            final byte[] startBlockAddressByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] stopBlockAddressByteArray = ByteBuffer.allocate(8).putLong(arguments.getStopBlockAddress()).array();

            byte[] command = {
                    (byte) 0x0A,        // commandID
                    (byte) 0x0E,        // parameter
                    startBlockAddressByteArray[7], startBlockAddressByteArray[6], startBlockAddressByteArray[5], startBlockAddressByteArray[4],
                    stopBlockAddressByteArray[7], stopBlockAddressByteArray[6], stopBlockAddressByteArray[5], stopBlockAddressByteArray[4],
            };
            return new CommandProperties(command);
        }

    },

    /**
     * For the same arguments this produces the same bytes as READ_MEMORY and GET_SD_SIZE.
     */
    READ_SD_CARD {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            final byte[] startTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] firstFrameTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] lastFrameTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            final byte[] chMaskByteArray = ByteBuffer.allocate(4).putInt(arguments.getNRepeats()).array();

            byte[] command = {
                    (byte) 0x0A,        // commandID
                    (byte) 0x0E,        // parameter
                    startTimeByteArray[7], startTimeByteArray[6], startTimeByteArray[5], startTimeByteArray[4],
                    firstFrameTimeByteArray[7], firstFrameTimeByteArray[6], firstFrameTimeByteArray[5], firstFrameTimeByteArray[4],
                    lastFrameTimeByteArray[7], lastFrameTimeByteArray[6], lastFrameTimeByteArray[5], lastFrameTimeByteArray[4],
                    chMaskByteArray[3], chMaskByteArray[2],
            };
            return new CommandProperties(command);
        }

    },

    /**
     * Id 0x0D with parameter 0x00, and the arguments are not read.
     */
    GET_SD_CARD_SESSIONS {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = {
                    (byte) 0x0D,        // commandID
                    (byte) 0x00,        // parameter
            };
            return new CommandProperties(command);
        }

    },

    /**
     * Id 0x0D with parameter 0x04, then the low 32 bits of getTime low byte first.
     */
    DEL_SD_CARD_SESSION {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            final byte[] startTimeByteArray = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();

            byte[] command = {
                    (byte) 0x0D,        // commandID
                    (byte) 0x04,        // parameter
                    startTimeByteArray[7], startTimeByteArray[6], startTimeByteArray[5], startTimeByteArray[4],
            };
            return new CommandProperties(command);
        }

    },

    /**
     * Port and parameter address are each cut to their lowest byte, then the raw payload follows
     * unchanged. Port 2, address 7 and payload {0x10, 0x20} give 01 05 02 07 10 20.
     */
    SET_PARAMETER {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            final byte[] portByteArray = ByteBuffer.allocate(4).putInt(arguments.getPort()).array();
            final byte[] paramAddByteArray = ByteBuffer.allocate(4).putInt(arguments.getParamAdd()).array();
            final byte[] paramArray = arguments.getParamArray();

            byte[] cmd = {
                    (byte) 0x01,        // commandID
                    (byte) 0x05,        // parameter
                    portByteArray[3], // port
                    paramAddByteArray[3], // parameterAddress
            };

            final byte[] command;
            final int length = paramArray.length;
            // An empty payload sends just the 4-byte header.
            if (length > 0) {
                // Add the extra variable payload
                command = new byte[cmd.length + length];
                System.arraycopy(cmd, 0, command, 0, cmd.length);
                System.arraycopy(paramArray, 0, command, cmd.length, paramArray.length);

            } else {
                command = cmd;
            }

            return new CommandProperties(command);
        }

    },

    /**
     * Two fixed bytes, and the arguments are not read.
     */
    UPDATE {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = {
                    (byte) 0x05,        // commandID
                    (byte) 0x00,        // parameter
            };
            return new CommandProperties(command);
        }

    };

    /**
     * Only a width of 16 sets the flag; any other width, such as 12 or 8, gives 0.
     */
    private static int getResolutionBit(int n_bits) {
        if (n_bits == 16) {
            return 1;
        }
        return 0;
    }
}
