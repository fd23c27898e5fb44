package info.telvavo.pluxapi.bioplux;

/**
 * Thrown by the transports and decoders. The message is the description of its error type.
 */
public class BiopluxException extends Exception {

    private final BiopluxErrorTypes errorType;

    public BiopluxException(BiopluxErrorTypes errorType) {
        super(errorType.getDescription());
        this.errorType = errorType;
    }

    public BiopluxErrorTypes getErrorType() {
        return errorType;
    }
}
