// A stand-in for a BITalino device, not the device: it answers the serial protocol over one RFCOMM connection.
package info.telvavo.pluxapi.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Answers each one-byte command from what it was sent: version text, the 16 state bytes, and frames
 * streamed at the asked rate for the asked channels. Outputs and threshold are device state, kept
 * across connections; rate and acquisition belong to the connection. Bytes it doesn't understand,
 * such as the other transport's command frames and keep-alive bytes, are ignored.
 */
public class StandInBitalino implements StandInDevice {

    private static final int[] CRC4_TABLE = {0, 3, 6, 5, 12, 15, 10, 9, 11, 8, 13, 14, 7, 4, 1, 2};
    private static final int[] RATES = {1, 10, 100, 1000};

    private final String name;
    private final String address;
    private final long bornNanos = System.nanoTime();
    private volatile int o1, o2, threshold;

    public StandInBitalino(String name, String address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        int rate = 1000;
        int mask = 0;
        long startNanos = 0;
        long sent = 0;
        while (true) {
            // While streaming, frames due by now go out whenever no command is waiting.
            if (mask != 0 && fromApp.available() == 0) {
                long due = (System.nanoTime() - startNanos) * rate / 1_000_000_000L;
                for (; sent < due; sent++) {
                    toApp.write(frame(mask, sent, seconds(startNanos) + (double) sent / rate));
                }
                toApp.flush();
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            int command = fromApp.read();
            if (command < 0) return;
            if (command == 0xAA) {
                // The other transport's command: length, payload, CRC-8.
                int length = fromApp.read();
                for (int i = 0; i <= length; i++) {
                    if (fromApp.read() < 0) return;
                }
            } else if ((command & 0xF3) == 0xB3) {
                o1 = command >> 2 & 1;
                o2 = command >> 3 & 1;
            } else if (mask != 0) {
                if (command == 0x00) mask = 0;
            } else if ((command & 0x03) == 0x00) {
                threshold = command >> 2;
            } else if ((command & 0x03) == 0x01) {
                // A start without channels is the other transport's keep-alive byte.
                if (command >> 2 != 0) {
                    mask = command >> 2;
                    startNanos = System.nanoTime();
                    sent = 0;
                }
            } else if (command == 0x07) {
                toApp.write("BITalino_v5.2\n".getBytes());
                toApp.flush();
            } else if (command == 0x0B) {
                toApp.write(state());
                toApp.flush();
            } else if ((command & 0x3F) == 0x03) {
                rate = RATES[command >> 6];
            }
        }
    }

    private double seconds(long nanos) {
        return (nanos - bornNanos) / 1e9;
    }

    /**
     * 10-bit sample of channel ch at device time t: a sine of (ch + 1) Hz around mid-scale.
     */
    private static int sample(int ch, double t) {
        return (int) Math.round(511.5 + 511.5 * Math.sin(2 * Math.PI * (ch + 1) * t));
    }

    /**
     * I1 and I2 (unwired, 0), O1, O2 as bits 3..0.
     */
    private int digital() {
        return o1 << 1 | o2;
    }

    private byte[] frame(int mask, long n, double t) {
        int count = Integer.bitCount(mask);
        int[] a = new int[6];
        for (int ch = 0, k = 0; ch < 6; ch++) {
            if ((mask >> ch & 1) != 0) {
                // The fifth and sixth channels of a frame carry 6 bits.
                a[k] = sample(ch, t) >> (k < 4 ? 0 : 4);
                k++;
            }
        }
        int[] fromEnd = {
                (int) (n & 0x0F) << 4,
                digital() << 4 | a[0] >> 6,
                (a[0] & 0x3F) << 2 | a[1] >> 8,
                a[1] & 0xFF,
                a[2] >> 2,
                (a[2] & 0x03) << 6 | a[3] >> 4,
                (a[3] & 0x0F) << 4 | a[4] >> 2,
                (a[4] & 0x03) << 6 | a[5]};
        byte[] b = new byte[count <= 4 ? (12 + 10 * count + 7) / 8 : (52 + 6 * (count - 4) + 7) / 8];
        for (int k = 0; k < b.length; k++) {
            b[b.length - 1 - k] = (byte) fromEnd[k];
        }
        b[b.length - 1] |= crc4(b);
        return b;
    }

    /**
     * A1..A6 now, battery (draining one step each 10 s), threshold, I1 I2 O1 O2 and the CRC-4.
     */
    private byte[] state() {
        double t = seconds(System.nanoTime());
        int battery = Math.max(0, 1000 - (int) (t / 10));
        byte[] s = new byte[16];
        for (int ch = 0; ch < 6; ch++) {
            int value = sample(ch, t);
            s[2 * ch] = (byte) value;
            s[2 * ch + 1] = (byte) (value >> 8);
        }
        s[12] = (byte) battery;
        s[13] = (byte) (battery >> 8);
        s[14] = (byte) threshold;
        s[15] = (byte) (digital() << 4);
        s[15] |= crc4(s);
        return s;
    }

    /**
     * CRC-4 (x^4 + x + 1) a nibble at a time, the last nibble taken as 0.
     */
    private static int crc4(byte[] bytes) {
        int crc = 0;
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & (i == bytes.length - 1 ? 0xF0 : 0xFF);
            crc = CRC4_TABLE[crc] ^ value >> 4;
            crc = CRC4_TABLE[crc] ^ value & 0x0F;
        }
        return crc;
    }
}
