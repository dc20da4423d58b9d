package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the TV receiver box, a device that is not rebuilt here. It listens on 127.0.0.1,
 * answers the app's commands (a name line, an argument line and a blank line, all CRLF), keeps the
 * state they set, fetches shared and saved files from the phone's web server, sends its own drawn
 * frames after "TVMirrorStart", counts the phone's mirror and camera frames, and prints each
 * command it gets.
 *
 * Ports: control (default 2012, TCP), control+1 its screen to the phone, control+2 the phone's
 * frames to it (each frame an int length, then a JPEG), 2013 (UDP) discovery.
 * Run: java stubs/receiver/standin/Receiver.java [--port N] [--password P] [--name N] [--sn 0x..]
 * [--pro] [--windows] [--type N] [--width W --height H]. Console: "keyboard open", "keyboard
 * close", "shut" (ends the mirror), "quit".
 */
public class Receiver {
    public static final int DISCOVERY_PORT = 2013;
    public static final int KEYBOARD_PORT = 12305;
    /**
     * Every file opened here gets this same three-minute length. Its position is clock time since
     * Openfile or play, not read from the media as a real player's would be.
     */
    public static final int DURATION_MS = 180000;
    public static final int MAX_VOLUME = 15;

    public final int port;
    String name = "Stand-in Receiver";
    String password = "";
    String sn = "sn=0x200500";
    boolean pro;
    boolean windows;
    int type = 1;
    int width = 1280;
    int height = 720;
    int speakerPort = 25123;

    public volatile int volume = 7;
    public volatile String playingFile;
    private volatile boolean playing;
    private volatile long positionBase;
    private volatile long startedAt;
    private volatile boolean trackEndTold;
    public volatile boolean mirroring;
    volatile String phoneHost;
    volatile int phoneWebPort;
    public final File storage;
    public final Map<String, Integer> saveProgress = new ConcurrentHashMap<>();
    public final Map<String, Integer> fetchedBytes = new ConcurrentHashMap<>();
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final AtomicInteger framesSent = new AtomicInteger();
    public final AtomicInteger framesReceived = new AtomicInteger();
    private final List<java.io.Closeable> open = new CopyOnWriteArrayList<>();
    private final List<Socket> mirrorClients = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    public Receiver(int port) throws IOException {
        this.port = port;
        this.storage = Files.createTempDirectory("receiver-storage").toFile();
    }

    public Receiver password(String password) {
        this.password = password;
        return this;
    }

    public Receiver features(String sn, boolean pro, boolean windows, int type) {
        this.sn = sn;
        this.pro = pro;
        this.windows = windows;
        this.type = type;
        return this;
    }

    private static void print(String line) {
        System.out.println("[receiver] " + line);
    }

    public Receiver start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket control, mirror, sink;
        DatagramSocket discovery = new DatagramSocket(null);
        try {
            open.add(control = new ServerSocket(port, 50, loopback));
            open.add(mirror = new ServerSocket(port + 1, 50, loopback));
            open.add(sink = new ServerSocket(port + 2, 50, loopback));
            open.add(discovery);
            discovery.setReuseAddress(true);
            discovery.bind(new InetSocketAddress(loopback, DISCOVERY_PORT));
        } catch (IOException e) {
            stop();
            throw e;
        }
        accept(control, this::serveControl);
        accept(mirror, this::serveMirror);
        accept(sink, this::serveSink);
        thread(() -> serveDiscovery(discovery));
        print("listening on 127.0.0.1:" + port + " as \"" + name + "\"");
        return this;
    }

    public void stop() {
        running = false;
        for (java.io.Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private interface Handler {
        void serve(Socket socket) throws IOException;
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "receiver");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(ServerSocket server, Handler handler) {
        thread(() -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    thread(() -> {
                        try {
                            handler.serve(socket);
                        } catch (IOException e) {
                            if (running) {
                                print("connection ended: " + e.getMessage());
                            }
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serveDiscovery(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (running) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("discover")) {
                    continue;
                }
                print("discovery from " + request.getAddress().getHostAddress());
                byte[] answer = ("name=" + name + "\nport=" + port + "\nspeaker=" + speakerPort + "\n" + sn + "\n")
                        .getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveControl(Socket socket) throws IOException {
        print("phone connected from " + socket.getInetAddress().getHostAddress());
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        String command;
        while ((command = in.readLine()) != null) {
            if (command.isEmpty()) {
                continue;
            }
            String argument = in.readLine();
            if (argument == null) {
                return;
            }
            argument = argument.trim();
            in.readLine();
            commands.add(command + " " + argument);
            if (!command.equals("heartbeat")) {
                print(command + " " + argument);
            }
            String answer = handle(socket, command, argument);
            if (answer != null) {
                out.write(answer.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
        print("phone disconnected");
    }

    private String handle(Socket socket, String command, String argument) {
        switch (command) {
            case "auth": {
                // "<storage root> <web server port> <name>"
                String[] parts = argument.split(" ");
                phoneHost = socket.getInetAddress().getHostAddress();
                phoneWebPort = Integer.parseInt(parts[parts.length - 2]);
                return sn + " pro=" + (pro ? 1 : 0) + " windows=" + (windows ? 1 : 0) + " type=" + type + "\r\n";
            }
            case "checkPassword":
                return password.isEmpty() || password.equals(argument) ? "ok\r\n" : "fail\r\n";
            case "GETFBINFO":
                return width + "\r\n" + height + "\r\n";
            case "TVMirrorStart":
                mirroring = true;
                return null;
            case "TVMirrorStop":
                mirroring = false;
                closeMirror();
                return null;
            case "Openfile": {
                // "Open <path> <mime>"
                String path = argument.split(" ")[1];
                playingFile = decode(path);
                positionBase = 0;
                startedAt = System.currentTimeMillis();
                playing = true;
                trackEndTold = false;
                thread(() -> fetch(path, null));
                return null;
            }
            case "SaveFile": {
                String path = argument;
                saveProgress.put(decode(path), 0);
                thread(() -> fetch(path, new File(storage, new File(decode(path)).getName())));
                return null;
            }
            case "SaveProgress":
                return saveProgress.getOrDefault(decode(argument), 0) + "\r\n";
            case "MediaControl":
                return mediaControl(argument);
            default:
                return null;
        }
    }

    private static String decode(String path) {
        try {
            return URLDecoder.decode(path, "UTF-8");
        } catch (IOException e) {
            return path;
        }
    }

    private long position() {
        return positionBase + (playing ? System.currentTimeMillis() - startedAt : 0);
    }

    private String mediaControl(String argument) {
        String[] parts = argument.split(" ");
        switch (parts[0]) {
            case "play":
                if (!playing) {
                    startedAt = System.currentTimeMillis();
                    playing = true;
                }
                return null;
            case "pause":
                positionBase = position();
                playing = false;
                return null;
            case "finish":
                playingFile = null;
                playing = false;
                return null;
            case "seekTo":
                positionBase = Math.min(Long.parseLong(parts[1]), DURATION_MS);
                startedAt = System.currentTimeMillis();
                return null;
            case "setVolume":
                volume = Math.max(0, Math.min(MAX_VOLUME, Integer.parseInt(parts[1])));
                return null;
            case "getPlayingInfo": {
                // "duration position volume maxVolume playing"; position -1 when nothing plays,
                // -2 once when the track has just ended.
                long position = position();
                if (playingFile == null) {
                    position = -1;
                } else if (position >= DURATION_MS) {
                    position = trackEndTold ? -1 : -2;
                    trackEndTold = true;
                    playing = false;
                }
                return DURATION_MS + " " + position + " " + volume + " " + MAX_VOLUME + " " + (playing ? 1 : 0) + "\r\n";
            }
            default:
                return null;
        }
    }

    /**
     * GETs the path from the phone's web server; with a target, copies it there and keeps the
     * progress in percent.
     */
    private void fetch(String path, File target) {
        String key = decode(path);
        try {
            URL url = new URL("http://" + phoneHost + ":" + phoneWebPort + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int length = connection.getContentLength();
            int total = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = target == null ? new ByteArrayOutputStream() : new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (target != null && length > 0) {
                        saveProgress.put(key, total * 100 / length);
                    }
                }
            }
            fetchedBytes.put(key, total);
            if (target != null) {
                saveProgress.put(key, 100);
            }
            print("fetched " + total + " bytes of " + key + (target == null ? "" : " into " + target));
        } catch (IOException e) {
            print("fetch of " + key + " failed: " + e);
        }
    }

    /** Ends the mirror from the receiver's side, as its console "shut" does. */
    public void shut() {
        mirroring = false;
        closeMirror();
    }

    private void closeMirror() {
        for (Socket client : mirrorClients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        mirrorClients.clear();
    }

    private void serveMirror(Socket socket) throws IOException {
        mirrorClients.add(socket);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        while (running && !socket.isClosed()) {
            if (mirroring) {
                byte[] frame = drawFrame(framesSent.get());
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
                int sent = framesSent.incrementAndGet();
                if (sent % 10 == 1) {
                    print("sent mirror frame " + sent);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private byte[] drawFrame(int number) throws IOException {
        BufferedImage image = new BufferedImage(width / 2, height / 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 40, 90));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.ORANGE);
        g.fillRect((number * 8) % image.getWidth(), image.getHeight() / 3, 40, 40);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private void serveSink(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            int length = in.readInt();
            byte[] frame = new byte[length];
            in.readFully(frame);
            int count = framesReceived.incrementAndGet();
            print("got frame " + count + " from the phone, " + length + " bytes");
        }
    }

    /**
     * Opens (1536) or closes (any other code) the phone's keyboard: a packet is an int length,
     * then its payload, here one int.
     */
    public void sendKeyboardPacket(int code) throws IOException {
        try (Socket socket = new Socket(phoneHost == null ? "127.0.0.1" : phoneHost, KEYBOARD_PORT)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(4);
            out.writeInt(code);
            out.flush();
        }
        print("sent keyboard packet " + code);
    }

    public static void main(String[] args) throws Exception {
        List<String> list = new ArrayList<>(List.of(args));
        int port = Integer.parseInt(option(list, "--port", "2012"));
        Receiver receiver = new Receiver(port);
        receiver.name = option(list, "--name", receiver.name);
        receiver.password = option(list, "--password", "");
        receiver.sn = "sn=" + option(list, "--sn", "0x200500");
        receiver.type = Integer.parseInt(option(list, "--type", "1"));
        receiver.width = Integer.parseInt(option(list, "--width", "1280"));
        receiver.height = Integer.parseInt(option(list, "--height", "720"));
        receiver.pro = list.contains("--pro");
        receiver.windows = list.contains("--windows");
        receiver.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            switch (line.trim()) {
                case "keyboard open":
                    receiver.sendKeyboardPacket(1536);
                    break;
                case "keyboard close":
                    receiver.sendKeyboardPacket(0);
                    break;
                case "shut":
                    receiver.shut();
                    break;
                case "quit":
                    receiver.stop();
                    return;
                default:
                    print("console: keyboard open | keyboard close | shut | quit");
            }
        }
        // Without a console (input closed), it serves until it is killed.
        Thread.currentThread().join();
    }

    private static String option(List<String> args, String name, String fallback) {
        int at = args.indexOf(name);
        return at >= 0 && at + 1 < args.size() ? args.get(at + 1) : fallback;
    }
}
