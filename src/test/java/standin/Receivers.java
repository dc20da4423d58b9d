package standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Starts the receiver stand-in on free loopback ports for a test, and waits on what it saw.
 */
public class Receivers {
    public static Receiver start() throws IOException {
        for (int attempt = 0; ; attempt++) {
            int port;
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
            try {
                return new Receiver(port).start();
            } catch (IOException e) {
                if (attempt > 20) {
                    throw e;
                }
            }
        }
    }

    /** Waits up to five seconds for the condition, failing the test when it stays false. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a command that starts with the given text and returns it. */
    public static String awaitCommand(Receiver receiver, String prefix) throws InterruptedException {
        await("command " + prefix, () -> receiver.commands.stream().anyMatch(c -> c.startsWith(prefix)));
        return receiver.commands.stream().filter(c -> c.startsWith(prefix)).findFirst().get();
    }
}
