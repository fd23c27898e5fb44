package info.telvavo.pluxapi.bioplux.ble;

/**
 * UUIDs of the GATT service that carries commands and frames, and of the standard client
 * characteristic configuration descriptor that turns notifications and indications on.
 */
public class PluxGattAttributes {
    public static final String DataS = "10ec21d7-84c8-4632-bf17-24715dc05606";
    public static final String COMMANDS = "bf9aed75-597b-4188-8ea4-e927fc8117b3";
    public static final String FRAMES = "c46e4d6d-9f06-4c9f-b2d4-3a22e67a67da";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
