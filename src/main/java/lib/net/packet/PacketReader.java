package lib.net.packet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads big-endian values from a packet's payload in order.
 */
public class PacketReader {
    private final DataInputStream in;

    public PacketReader(Packet packet) {
        in = new DataInputStream(new ByteArrayInputStream(packet.getData()));
    }

    /**
     * -1 when the payload has no int left.
     */
    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            return -1;
        }
    }
}
