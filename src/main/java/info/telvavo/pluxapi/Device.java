package info.telvavo.pluxapi;

/**
 * A device's command set: each command builds its bytes from the arguments it reads.
 */
public interface Device<T> {
    T getCommand(CommandArguments arguments);
}
