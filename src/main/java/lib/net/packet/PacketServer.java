package lib.net.packet;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP server on the phone. Each connection sends packets framed as an int length, then the
 * payload; the listener gets each one on the server's background thread.
 */
public class PacketServer {
    public interface PacketListener {
        void onPacketReceived(Packet packet);
    }

    private final int port;
    private final String name;
    private PacketListener listener;
    private volatile ServerSocket server;
    private volatile boolean running;

    public PacketServer(int port, String name) {
        this.port = port;
        this.name = name;
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(this::serve, name).start();
    }

    public void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void serve() {
        try (ServerSocket socket = new ServerSocket(port)) {
            server = socket;
            while (running) {
                try (Socket client = socket.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    while (true) {
                        byte[] payload = new byte[in.readInt()];
                        in.readFully(payload);
                        listener.onPacketReceived(new Packet(payload));
                    }
                } catch (IOException endOfConnection) {
                    // The client closed, or stop() closed the server.
                }
            }
        } catch (IOException e) {
            Log.w(name, "cannot listen on " + port + ": " + e.getMessage());
        }
    }
}
