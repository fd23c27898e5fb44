package info.telvavo.pluxapi.bioplux;

/**
 * Defines a list of Disconnect Events.
 */
public enum BiopluxDisconnectEvents {
    /** Disconnect by timeout event. */
    DISCONNECT_TIMEOUT(1, "DISCONNECT_TIMEOUT"),

    /** Disconnect by pressed button event. */
    DISCONNECT_BUTTON(2, "DISCONNECT_BUTTON"),

    /** Disconnect by sent cmd event. */
    DISCONNECT_CMD(3, "DISCONNECT_CMD"),

    /** Disconnect by discharged battery event. */
    DISCONNECT_DISCHARGED_BAT(4, "DISCONNECT_DISCHARGED_BAT"),

    /** Disconnect by usb event. */
    DISCONNECT_USB(5, "DISCONNECT_USB"),

    /** Device disconnect because a charger has been plugged event. */
    DISCONNECT_CHARGER_PLUGGED(6, "DISCONNECT_CHARGER_PLUGGED");

    private final int value;
    private final String description;

    BiopluxDisconnectEvents(int value, String description) {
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
     * Gets the Disconnect Event by the correspondent value.
     * @param commandReply value received from the device
     * @return the disconnect event.
     */
    public static BiopluxDisconnectEvents fromValue(String commandReply) {

        BiopluxDisconnectEvents biopluxDisconnectEventsObject = null;

        // Spaces are stripped first, so a spaced reply such as "0 3" still parses as 3. A
        // non-numeric string throws NumberFormatException, and a null reply throws
        // NullPointerException.
        int value = Integer.parseInt(commandReply.replaceAll(" ", ""));

        // Values are unique, so at most one constant matches.
        for (BiopluxDisconnectEvents biopluxDisconnectEvents : BiopluxDisconnectEvents.values()) {
            if (value == biopluxDisconnectEvents.getValue()) {
                biopluxDisconnectEventsObject = biopluxDisconnectEvents;
            }
        }
        // Null when the number matches no event, so callers must check before use.
        return biopluxDisconnectEventsObject;
    }

}
