/*
 * Turns data-frame messages into a sequence number plus per-channel samples. The serial decoders
 * check a trailing CRC-8 over all preceding bytes, and the BLE decoder has no check byte. A CRC
 * mismatch is marked by -1, while any exception raised during decoding, such as too many channels
 * for nChannels or an odd byte count, is rethrown as BiopluxException DECODE_INVALID_DATA.
 */
package info.telvavo.pluxapi.bioplux;

import android.annotation.TargetApi;
import android.os.Build;

import info.telvavo.pluxapi.bioplux.utils.BiopluxFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Defines a list of Decoders.
 */
public class BiopluxFrameDecoder {
    private static final String TAG = BiopluxFrameDecoder.class.getSimpleName();

    /**
     * Sample width used by all three decoders. Nothing in this class assigns it, so the 16-bit
     * paths run while it holds 16.
     */
    private static int nBits = 16;

    /**
     * Layout: two sequence bytes, a payload length byte, two little-endian bytes per channel, then
     * the CRC. Example: a payload length of 4 reads two channels from bytes 3 to 6.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static BiopluxFrame decode(String identifier, int nChannels, byte[] bytes) throws IOException, BiopluxException {
        BiopluxFrame frame = new BiopluxFrame(identifier);
        try {
            byte byteCRC = bytes[bytes.length - 1];
            byte[] arrayCRC = Arrays.copyOfRange(bytes, 0, bytes.length - 1);
            if (Byte.compare(byteCRC, BiopluxCRC.getCrc8(arrayCRC)) == 0) {
                frame.setSequence(mergeSeqBytes(bytes[0], bytes[1]));
                int[] analogData;
                int pos = 0;
                int bytesBeforeChannels = 3;
                int channelsBytesPosition = (bytes[2] & 0xFF) + bytesBeforeChannels;
                if (nBits == 16) {
                    analogData = new int[nChannels];
                    // The channel count comes from the payload length byte. If that byte implies
                    // more than nChannels channels, the index overflows and the call throws
                    // BiopluxException.
                    for (int i = bytesBeforeChannels; i < channelsBytesPosition; i = i + 2) {
                        analogData[pos] = mergeBytes(bytes[i], bytes[i + 1]);
                        pos++;
                    }
                } else {
                    analogData = new int[nChannels];
                    for (int i = bytesBeforeChannels; i < nChannels; i++) {
                        analogData[pos] = bytes[i];
                        pos++;
                    }
                }
                frame.setAnalogData(analogData);
            }else {
                // On a CRC mismatch the sequence is set to -1 and no analog data is attached, so
                // callers should check for -1 before reading samples.
                frame.setSequence(-1);
            }
        }catch (Exception e){
            throw (new BiopluxException(BiopluxErrorTypes.DECODE_INVALID_DATA));
        }
        return frame;
    }

    /**
     * Returns an array of nChannels+1, with the sequence at index 0 and the samples after it. On a
     * CRC mismatch it returns the single-element array {-1}.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int[] decode(int nChannels, byte[] bytes) throws IOException, BiopluxException {
        int[] frame = new int[(nChannels + 1)];

        try {
            byte byteCRC = bytes[bytes.length - 1];
            byte[] arrayCRC = Arrays.copyOfRange(bytes, 0, bytes.length - 1);
            if (Byte.compare(byteCRC, BiopluxCRC.getCrc8(arrayCRC)) == 0) {
                frame[0] = (mergeSeqBytes(bytes[0], bytes[1]));
                int[] analogData;
                int pos = 0;
                int bytesBeforeChannels = 3;
                int channelsBytesPosition = (bytes[2] & 0xFF) + bytesBeforeChannels;
                if (nBits == 16) {
                    analogData = new int[nChannels];
                    for (int i = bytesBeforeChannels; i < channelsBytesPosition; i = i + 2) {
                        analogData[pos] = mergeBytes(bytes[i], bytes[i + 1]);
                        pos++;
                    }
                } else {
                    analogData = new int[nChannels];
                    for (int i = bytesBeforeChannels; i < nChannels; i++) {
                        analogData[pos] = bytes[i];
                        pos++;
                    }
                }
                System.arraycopy(analogData, 0, frame, 1, analogData.length);
            }else {
                frame = new int[]{-1};
            }
        }catch (Exception e){
            throw (new BiopluxException(BiopluxErrorTypes.DECODE_INVALID_DATA));
        }
        return frame;
    }


    /**
     * BLE frames have no length byte or CRC, so every byte after the two sequence bytes is read as
     * channel pairs. An odd remainder throws BiopluxException.
     */
    public static BiopluxFrame decodeBLE(String identifier, int nChannels, byte[] bytes) throws IOException, BiopluxException {
        BiopluxFrame frame = new BiopluxFrame(identifier);
        try {
            frame.setSequence(mergeSeqBytes(bytes[0], bytes[1]));
            int[] analogData;
            int pos = 0;
            int bytesBeforeChannels = 2;
            int channelsBytesPosition = bytes.length;
            if (nBits == 16) {
                analogData = new int[nChannels];
                for (int i = bytesBeforeChannels; i < channelsBytesPosition; i = i + 2) {
                    analogData[pos] = mergeBytes(bytes[i], bytes[i + 1]);
                    pos++;
                }
            } else {
                analogData = new int[nChannels];
                for (int i = bytesBeforeChannels; i < nChannels; i++) {
                    analogData[pos] = bytes[i];
                    pos++;
                }
            }
            frame.setAnalogData(analogData);
        }catch (Exception e){
            throw (new BiopluxException(BiopluxErrorTypes.DECODE_INVALID_DATA));
        }
        return frame;
    }

    /**
     * @param b1 the first byte
     * @param b2 the second byte
     * @return the integer (short)
     */
    public static int mergeSeqBytes(byte b1, byte b2) {
        // Clears the top bit of the high byte, keeping the result in 0 to 32767. Example: 81 02
        // gives 0x0102, which is 258.
        byte[] array = new byte[]{b1, b2};
        array[0] &= (byte) ~(1 << 7);
        ByteBuffer bytebuffer = ByteBuffer.wrap(array);
        bytebuffer.order(ByteOrder.BIG_ENDIAN);
        return bytebuffer.getShort();
    }

    /**
     * @param b1 the first byte
     * @param b2 the second byte
     * @return the integer value
     */
    public static int mergeBytes(byte b1, byte b2) {
        // Little-endian and unsigned: b1 is the low byte. Example: 34 12 gives 0x1234, which is
        // 4660, and results range from 0 to 65535.
        return b1 & 0xFF | ((b2 << 8) & 0xFFFF);
    }

    /**
     * @param b1 the first byte
     * @param b2 the second byte
     * @return the integer value
     */
    public static int mergeBytesInverted(byte b1, byte b2) {
        // Same as mergeBytes with the roles swapped, so b1 is the high byte and 12 34 gives 4660.
        return b2 & 0xFF | ((b1 << 8) & 0xFFFF);
    }
}
