package info.telvavo.pluxapi.bioplux;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines a list of Exceptions.
 */
public enum BiopluxErrorTypes {
    /** BT device not found exception. */
    BT_DEVICE_NOT_CONNECTED(0, "Bluetooth Device not connected"),

    /** Port could not be opened exception. */
    PORT_COULD_NOT_BE_OPENED(1, "The communication port could not be initialized. The provided parameters could not be set."),

    /** Device not in idle (disconnected) exception. */
    DEVICE_NOT_IDLE(2, "Device not in idle mode"),

    /** Device not in acquisition mode exception. */
    DEVICE_NOT_IN_ACQUISITION_MODE(3, "Device not is acquisition mode"),

    /** Device in acquisition mode exception. */
    DEVICE_IN_ACQUISITION_MODE(4, "Device is in acquisition mode"),

    /** Invalid base rate exception. */
    INVALID_BASE_RATE(5, "The Base Rate chose cannot be set in Bioplux. Choose between 1 and 1000"),

    /** Invalid frequency divisor exception. */
    INVALID_FREQUENCY_DIVISOR(6, "The Frequency Divisor chose cannot be set in Bioplux. Choose 1 and the chosen Base Rate"),

    /** Invalid channel mask exception. */
    INVALID_CHANNEL_MASK(7, "The Channel Mask chose cannot be set in Bioplux. Choose 1000,100,10 or 1"),

    /** Invalid sampling rate exception. */
    INVALID_SAMPLING_RATE_NOT(8, "The Sampling Rate chose cannot be set in Bioplux. Choose 1000,100,10 or 1"),

    /** Command Lost Communication exception. */
    LOST_COMMUNICATION(9, "The communication was lost"),

    /** Invalid MAC address exception. */
    INVALID_MAC_ADDRESS(10, "MAC address not valid."),

    /** Decode Invalid Data exception. */
    DECODE_INVALID_DATA(11, "Invalid Data"),

    /** Undefined exception. */
    UNDEFINED(12, "UNDEFINED ERROR");

    /**
     * Lookup table from value to constant. Each value must stay unique, or a later constant would
     * replace an earlier one here.
     */
    private static Map<Integer, BiopluxErrorTypes> map = new HashMap<>();

    private final int value;
    private final String description;

    static {
        for (BiopluxErrorTypes error : BiopluxErrorTypes.values()) {
            map.put(error.getValue(), error);
        }
    }

    BiopluxErrorTypes(int value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * Gets the value.
     * @return the value.
     */
    public int getValue() {
        return value;
    }

    /**
     * Gets the description.
     * @return the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the Exception by the correspondent value.
     * @param value value received from the device
     * @return the error type.
     */
    public static BiopluxErrorTypes fromValue(int value) {
        // Returns null for any value outside 0 to 12.
        return map.get(value);
    }
}
