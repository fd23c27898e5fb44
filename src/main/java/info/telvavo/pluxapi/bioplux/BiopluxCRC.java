package info.telvavo.pluxapi.bioplux;

/**
 * CRC-8 of commands and data frames: polynomial 0x07, initial value 0, no reflection and no final
 * xor. "123456789" gives 0xF4.
 */
public class BiopluxCRC {

    public static byte getCrc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
            crc &= 0xFF;
        }
        return (byte) crc;
    }
}
