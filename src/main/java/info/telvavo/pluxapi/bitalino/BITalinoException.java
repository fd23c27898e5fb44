package info.telvavo.pluxapi.bitalino;

/**
 * Thrown when a value can't be sent to the device or the device can't take the command now.
 */
public class BITalinoException extends Exception {

    public BITalinoException(String message) {
        super(message);
    }
}
