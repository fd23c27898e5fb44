package info.telvavo.pluxapi.bioplux;

/**
 * Error codes carried in a device error reply. Values from 0x80 upward are stored as negative
 * bytes.
 */
public enum CommandError {

    // CRC is invalid
    CRC_INVALID((byte) 0x00),

    //BAD COMMAND (does not exist)
    EBADCOMMAND((byte) 0x01),

    //NO hardware sensor added to session
    ENOSENSOR((byte) 0x02),

    //Error on read from flash memory
    EREAD((byte) 0x03),

    //Too many schedules
    ENUM_MAX_SCHEDULES((byte) 0x04),

    //Bad start time
    EBAD_START((byte) 0x05),

    //Bad duration time
    EBAD_DURATION((byte) 0x06),

    //Bad NRepeats time
    EBAD_NREPEATS((byte) 0x07),

    //Bad Repeat time
    EBAD_REPEAT((byte) 0x08),

    //Schedule overlaps with another one
    EBAD_CMD_OVERLAP((byte) 0x09),

    //Bad Base Frequency
    EBAD_BASEFREQ((byte) 0x0A),

    //Bad n Sensors
    EBAD_NSENSORS((byte) 0x0B),

    //Bad Divisor
    EBAD_DIVISOR((byte) 0x0C),

    //Bad Channel Mask
    EBAD_CHMASK((byte) 0x0D),

    //Session already running
    ESESSION_RUNNING((byte) 0x0E),

    //Bad type of port
    EBAD_PORT((byte) 0x0F),

    //Bad param index
    EBAD_PARAMINDEX((byte) 0x10),

    //Bad param value
    EBAD_PARAMVAL((byte) 0x11),

    //Bad nBlocks
    EBAD_NBLOCKS((byte) 0x12),

    //Bad class
    EBAD_CLASS((byte) 0x13),

    //Bad serial num
    EBAD_SERIALNUM((byte) 0x14),

    //Bad start address
    EBAD_STARTADDR((byte) 0x15),

    //Bad end address
    EBAD_ENDADDR((byte) 0x16),

    //Bad text size
    EBAD_TEXTSIZE((byte) 0x17),

    //No session to stop
    ESESSION_NOT_RUNNING((byte) 0x18),

    //Time cannot be set while the device is off and with ongoing jobs
    EBAD_TIME((byte) 0x19),

    //Not enough internal memory to add another schedule
    EINT_MEMORY((byte) 0x80),

    //Other error
    OTHER_ERROR((byte) 0xFF);

    /**
     * Compared as a signed byte, so a raw byte from the device matches without conversion.
     */
    private byte answerByte;

    CommandError(byte answerByte) {
        this.answerByte = answerByte;
    }

    /**
     * Unlike the other lookups, this one never returns null. An unknown byte throws
     * IllegalArgumentException, which callers must handle.
     */
    public static CommandError getByCommandAnswer(byte answerByte) {
        for(CommandError item : values()){
            if(Byte.compare(item.answerByte, answerByte) == 0){
                return item;
            }
        }

        throw new IllegalArgumentException("Unable to find the Command " + answerByte);
    }
}
