// An RFCOMM link of the host, a stand-in (Robolectric shadow), not the real thing.
package info.telvavo.pluxapi.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * connect() starts the stand-in's serve() on its own daemon thread, and the socket's streams carry the bytes
 * both ways. Closing the socket ends the stand-in's input; the stand-in's end makes the app's reads fail, as a
 * link that drops does. With no stand-in at the address, connect() fails after a while, as it does for a
 * device out of reach. Robolectric's piped streams are not used: they fail once the thread that wrote last
 * has ended.
 */
@Implements(BluetoothSocket.class)
public class ShadowStandInSocket extends ShadowBluetoothSocket {

    private final Pipe fromApp = new Pipe(false);
    private final Pipe toApp = new Pipe(true);
    private final CountDownLatch closed = new CountDownLatch(1);
    private StandInDevice standIn;

    void attach(StandInDevice standIn) {
        this.standIn = standIn;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (standIn == null) {
            try {
                closed.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        super.connect();
        Thread thread = new Thread(() -> {
            try {
                standIn.serve(fromApp.input, toApp.output);
            } catch (IOException e) {
                // The app closed the link while the stand-in was writing.
            } finally {
                toApp.close(false);
                fromApp.close(true);
            }
        }, standIn.getName());
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return toApp.input;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return fromApp.output;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        closed.countDown();
        toApp.close(true);
        fromApp.close(false);
    }

    /**
     * Bytes one way, from any thread to any thread. Reading at the end gives -1, or, on the app's side,
     * an IOException as a Bluetooth socket does.
     */
    private static final class Pipe {
        private final boolean failAtEnd;
        private byte[] buffer = new byte[4096];
        private int count;
        private boolean ended;

        Pipe(boolean failAtEnd) {
            this.failAtEnd = failAtEnd;
        }

        synchronized void close(boolean discard) {
            ended = true;
            if (discard) {
                count = 0;
            }
            notifyAll();
        }

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (ended) {
                throw new IOException("Broken pipe");
            }
            if (count + len > buffer.length) {
                buffer = Arrays.copyOf(buffer, Math.max(2 * buffer.length, count + len));
            }
            System.arraycopy(b, off, buffer, count, len);
            count += len;
            notifyAll();
        }

        synchronized int read(byte[] b, int off, int len) throws IOException {
            while (count == 0 && !ended) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (count == 0) {
                if (failAtEnd) {
                    throw new IOException("bt socket closed, read return: -1");
                }
                return -1;
            }
            int n = Math.min(len, count);
            System.arraycopy(buffer, 0, b, off, n);
            System.arraycopy(buffer, n, buffer, 0, count - n);
            count -= n;
            return n;
        }

        final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : Pipe.this.read(b, off, len);
            }

            @Override
            public int available() {
                synchronized (Pipe.this) {
                    return count;
                }
            }
        };

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Pipe.this.write(b, off, len);
            }
        };
    }
}
