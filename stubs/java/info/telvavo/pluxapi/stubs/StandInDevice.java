// A stand-in device, not a real one: the interface of the stand-ins that the app reaches over RFCOMM.
package info.telvavo.pluxapi.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in devices answer one RFCOMM connection in serve(): it reads what the app writes from fromApp and
 * writes the answers to toApp, and blocks until fromApp ends, so it runs on its own thread (one per
 * connection; two transports may be connected at once).
 */
public interface StandInDevice {
    String getName();

    String getAddress();

    void serve(InputStream fromApp, OutputStream toApp) throws IOException;
}
