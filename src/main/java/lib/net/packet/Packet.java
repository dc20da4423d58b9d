/*
 * Holds one packet's payload bytes; getData returns the same array, not a copy.
 */
package lib.net.packet;

/**
 * One framed packet's payload.
 */
public class Packet {
    private final byte[] data;

    public Packet(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
