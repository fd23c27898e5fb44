/*
 * Holds a byte frame to send and the expected reply length. The payload constructor frames the
 * payload as 0xAA, one length byte, the payload and a CRC8 over the payload alone, and leaves
 * returnLength at 0.
 */
package info.telvavo.pluxapi;

import info.telvavo.pluxapi.bioplux.BiopluxCRC;

public class CommandProperties {
    private final String TAG = this.getClass().getSimpleName();

    public byte[] command;
    public int returnLength;


    public CommandProperties(byte[] command, int returnLength) {
        this.command = command;
        this.returnLength = returnLength;
    }

    public CommandProperties(byte[] commandPayLoad) {
        final byte length = (byte) commandPayLoad.length;
        final byte CRC = BiopluxCRC.getCrc8(commandPayLoad);

        // Example: a 2-byte payload p0, p1 yields 5 bytes, {0xAA, 0x02, p0, p1, crc}.
        final byte[] command = new byte[commandPayLoad.length + 3];
        command[0] = (byte) 0xAA;
        command[1] = length;
        for (int i = 0; i < commandPayLoad.length; i++) {
            command[i + 2] = commandPayLoad[i];
        }
        command[command.length - 1] = CRC;

        this.command = command;
    }

}
