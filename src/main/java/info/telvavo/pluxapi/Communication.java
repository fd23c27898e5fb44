package info.telvavo.pluxapi;

/**
 * The transports a device can be reached through: Bluetooth Classic and Bluetooth Low Energy.
 */
public enum Communication {
    BTH, BLE
}
