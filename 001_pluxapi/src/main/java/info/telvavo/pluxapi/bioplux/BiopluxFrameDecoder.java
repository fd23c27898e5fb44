/*
 * Decodes raw frame bytes from a Bioplux device into BiopluxFrame objects that hold a sequence
 * number and per-channel analog samples. decode handles frames that carry a payload length byte
 * and a trailing CRC8, which is checked with BiopluxCRC before any field is read. decodeBLE reads
 * frames that carry only the sequence and the samples. Both use mergeSeqBytes for the sequence and
 * mergeBytes for little-endian 16-bit samples, and any failure while reading the buffer becomes a
 * DECODE_INVALID_DATA BiopluxException.
 */
package info.telvavo.pluxapi.bioplux;

import android.annotation.TargetApi;
import android.os.Build;

import info.telvavo.pluxapi.bioplux.utils.BiopluxFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BiopluxFrameDecoder {

    private static final String TAG = BiopluxFrameDecoder.class.getSimpleName();
    /**
     * Sample width in bits; it is private and never reassigned here, so the 16-bit branches below
     * are the ones taken.
     */
    private static int nBits = 16;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static BiopluxFrame decode(String identifier, int nChannels, byte[] buffer)
            throws IOException, BiopluxException {

        BiopluxFrame frame = new BiopluxFrame(identifier);
        int seq;
        int nAnalogData;
        int[] analogData;

        try {

            // check crc8
            byte byteCRC = buffer[buffer.length - 1];
            // The CRC covers every byte except the last one, which holds the received CRC8.
            byte[] arrayCRC = Arrays.copyOfRange(buffer, 0, buffer.length - 1);
            // compare received byte and computed byte
            if (Byte.compare(byteCRC, BiopluxCRC.getCrc8(arrayCRC)) == 0) {
                seq = mergeSeqBytes(buffer[0], buffer[1]);
                frame.setSequence(seq);

                nAnalogData = buffer[2] & 0xFF;
                int count = 0;

                // get analog data
                // frame seq(2 bytes) | analogDataLength(1 byte) | analogData(variable length) | ... | crc8(1 byte)
                int ptr = 2 + 1;
                // End index of the sample bytes. Byte 2 counts sample bytes, not samples: with a
                // count of 4, bytes 3 to 6 give two samples, so analogData needs at least count/2
                // slots.
                int nBytesAnalogData = ptr + nAnalogData;

                if (nBits == 16) {
                    analogData = new int[nChannels];
                    for (int i = ptr; i < nBytesAnalogData; i += 2) {
                        analogData[count] = mergeBytes(buffer[i], buffer[i + 1]);

                        count += 1;
                    }
                } else {
                    analogData = new int[nChannels];
                    for (int i = ptr; i < nChannels; i++) {
                        analogData[count] = buffer[i];
                        count += 1;
                    }
                }

                frame.setAnalogData(analogData);

            } else {
                // A CRC mismatch is reported as sequence -1 with no analog data set, not as an
                // exception.
                frame.setSequence(-1);
            }
        } catch (Exception e) {
            // Any error while reading, such as an index past the end of the buffer, is reported as
            // a decode error.
            throw new BiopluxException(BiopluxErrorTypes.DECODE_INVALID_DATA);
        }

        return frame;
    }

    public static BiopluxFrame decodeBLE(String identifier, int nChannels, byte[] buffer)
            throws IOException, BiopluxException {

        BiopluxFrame frame = new BiopluxFrame(identifier);
        int seq, c = 0;
        int[] analogData;

        try {

            // no crc8, no nDataBytes
            seq = mergeSeqBytes(buffer[c], buffer[c + 1]);
            frame.setSequence(seq);

            // get analog data
            // frame seq(2 bytes) | analogData(variable length)
            int count = 0;
            int ptr = 2;
            // With no length byte, every byte after the two sequence bytes is read as sample data,
            // two bytes per sample.
            int nBytesAnalogData = buffer.length;

            if (nBits == 16) {
                analogData = new int[nChannels];
                for (int i = ptr; i < nBytesAnalogData; i += 2) {
                    analogData[count] = mergeBytes(buffer[i], buffer[i + 1]);

                    count += 1;
                }
            } else {
                analogData = new int[nChannels];
                for (int i = ptr; i < nChannels; i++) {
                    analogData[count] = buffer[i];
                    count += 1;
                }
            }
            frame.setAnalogData(analogData);
        } catch (Exception e) {
            throw new BiopluxException(BiopluxErrorTypes.DECODE_INVALID_DATA);
        }
        return frame;
    }

    public static int mergeSeqBytes(byte b1, byte b2) {
        byte[] seq = {b1, b2};
        // The top bit of the first byte marks the packet type, so it is cleared first; the result
        // then lies in 0 to 32767.
        seq[0] &= ~(0x80); // clear the most significant bit
        ByteBuffer bytebuffer = ByteBuffer.wrap(seq);
        bytebuffer.order(ByteOrder.BIG_ENDIAN);
        return bytebuffer.getShort();
    }

    public static int mergeBytes(byte b1, byte b2) {
        // Little-endian, with b1 as the low byte: b1 = 0x34 and b2 = 0x12 give 0x1234 = 4660.
        return (b1 & 0xFF) | (b2 << 8 & 0xFFFF);
    }

    public static int mergeBytesInverted(byte b1, byte b2) {
        return (b2 & 0xFF) | (b1 << 8 & 0xFFFF);
    }
}
