// A stand-in for a bioplux device on Bluetooth Classic, not the device.
package info.telvavo.pluxapi.stubs;

import info.telvavo.pluxapi.bioplux.BiopluxCRC;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Takes commands as 0xAA, length, payload, CRC-8 of the payload, and ignores any other byte (the
 * 0x01 keep-alive, a BITalino command) and any command with a bad CRC. Answers 0x00, length,
 * payload, CRC-8 of the payload. START (a schedule starting at 0) streams data frames until END:
 * sequence high byte | 0x80, sequence low byte, length, 16-bit little-endian samples, CRC-8 of all
 * before it. The clock counts on from SET_TIME, the schedules are those ADD_SCHEDULE gave, and
 * the sample of channel c in frame n is n * (c + 1), cut to 16 bits.
 */
public class StandInBioplux implements StandInDevice {

    private static final byte[] VERSION = {1, 1, 0, 2, 0, 1}; // BIOPLUX1, firmware 2, hardware 1
    private static final int BATTERY_LEVEL = 3200; // of 4095

    private final String name;
    private final String address;
    private long clockSetTo = 0;
    private long clockSetAt = System.currentTimeMillis();
    /** Each schedule as ADD_SCHEDULE sent it: 19 bytes, then 8 per source. */
    private final List<byte[]> schedules = new ArrayList<>();

    public StandInBioplux(String name, String address) {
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
        DataInputStream in = new DataInputStream(fromApp);
        Thread streamer = null;
        try {
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b != 0xAA) continue;
                byte[] p = new byte[in.readUnsignedByte()];
                in.readFully(p);
                if (in.readByte() != BiopluxCRC.getCrc8(p) || p.length < 2) continue;
                ByteBuffer args = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
                byte[] reply = {};
                switch (p[0] << 8 | p[1]) {
                    case 0x0300: // VERSION
                        reply = VERSION;
                        break;
                    case 0x0301: // DESCRIPTION
                        reply = (name + " " + address).getBytes(StandardCharsets.UTF_8);
                        break;
                    case 0x0400: // BATTERY: 12 bits, little-endian
                        reply = new byte[]{(byte) BATTERY_LEVEL, (byte) (BATTERY_LEVEL >> 8)};
                        break;
                    case 0x0200: // GET_TIME: seconds, little-endian
                        reply = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) clock()).array();
                        break;
                    case 0x0204: // SET_TIME
                        synchronized (this) {
                            clockSetTo = args.getInt(2) & 0xFFFFFFFFL;
                            clockSetAt = System.currentTimeMillis();
                        }
                        break;
                    case 0x0701: // START when it starts at 0, else ADD_SCHEDULE
                        if (args.getInt(2) == 0) {
                            stop(streamer);
                            reply(toApp, reply);
                            streamer = stream(toApp, args.getFloat(16), Arrays.copyOfRange(p, 21, p.length - 1));
                            continue;
                        }
                        synchronized (this) {
                            schedules.add(Arrays.copyOfRange(p, 2, 21 + 8 * (p[20] & 0xFF)));
                        }
                        break;
                    case 0x0703: // GET_SCHEDULES: none running, then the schedules that fit
                        ByteArrayOutputStream list = new ByteArrayOutputStream();
                        list.write(0);
                        synchronized (this) {
                            for (byte[] schedule : schedules) {
                                if (list.size() + schedule.length <= 255) list.write(schedule);
                            }
                        }
                        reply = list.toByteArray();
                        break;
                    case 0x0704: // DEL_SCHEDULE by its start time
                        synchronized (this) {
                            schedules.removeIf(s -> Arrays.equals(Arrays.copyOf(s, 4), Arrays.copyOfRange(p, 2, 6)));
                        }
                        break;
                    case 0x0705: // DEL_ALL_SCHEDULES
                        synchronized (this) {
                            schedules.clear();
                        }
                        break;
                    case 0x0900: // END
                        stop(streamer);
                        streamer = null;
                        break;
                    default:
                        continue;
                }
                reply(toApp, reply);
            }
        } catch (EOFException e) {
            // The app closed the link in the middle of a command.
        } finally {
            stop(streamer);
        }
    }

    private synchronized long clock() {
        return clockSetTo + (System.currentTimeMillis() - clockSetAt) / 1000;
    }

    private static void reply(OutputStream toApp, byte[] payload) throws IOException {
        byte[] reply = new byte[payload.length + 3];
        reply[1] = (byte) payload.length;
        System.arraycopy(payload, 0, reply, 2, payload.length);
        reply[reply.length - 1] = BiopluxCRC.getCrc8(payload);
        send(toApp, reply);
    }

    private static void send(OutputStream toApp, byte[] bytes) throws IOException {
        synchronized (toApp) {
            toApp.write(bytes);
        }
    }

    private static void stop(Thread streamer) {
        if (streamer == null) return;
        streamer.interrupt();
        try {
            streamer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Streams at baseFreq over the first source's frequency divisor, one sample per channel that
     * the sources' masks select, with the sequence counting from 0.
     */
    private Thread stream(OutputStream toApp, float baseFreq, byte[] sources) {
        int nChannels = 0;
        for (int i = 0; i + 3 < sources.length; i += 8) nChannels += Integer.bitCount(sources[i + 3] & 0xFF);
        int divisor = sources.length < 8 ? 1 : Math.max(1, (sources[1] & 0xFF) | (sources[2] & 0xFF) << 8);
        double rate = baseFreq / divisor;
        int channels = nChannels;
        Thread thread = new Thread(() -> {
            long begin = System.nanoTime();
            int n = 0;
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    ByteArrayOutputStream frames = new ByteArrayOutputStream();
                    for (long due = (long) ((System.nanoTime() - begin) / 1e9 * rate); n <= due; n++) {
                        frames.write(frame(n & 0x7FFF, channels));
                    }
                    send(toApp, frames.toByteArray());
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // END, or the link is gone.
            }
        }, name + " frames");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static byte[] frame(int seq, int nChannels) {
        byte[] frame = new byte[2 * nChannels + 4];
        frame[0] = (byte) (seq >> 8 | 0x80);
        frame[1] = (byte) seq;
        frame[2] = (byte) (2 * nChannels);
        for (int c = 0; c < nChannels; c++) {
            int sample = seq * (c + 1);
            frame[3 + 2 * c] = (byte) sample;
            frame[4 + 2 * c] = (byte) (sample >> 8);
        }
        frame[frame.length - 1] = BiopluxCRC.getCrc8(Arrays.copyOf(frame, frame.length - 1));
        return frame;
    }
}
