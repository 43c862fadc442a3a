// Stand-in host (not part of the game): a bare game client. Logs in to a stand-in server with an offline-mode
// UUID, announces the channels it can receive, runs a 20-ticks-a-second "Render thread" that handles what
// arrives, and reads console lines from standard input: `/<command>` sends a chat command, `tp <x> <y> <z>
// [dimension]` moves, `players` lists the players, `quit` leaves. Chat (SYSTEM) and action-bar (OVERLAY) text
// is printed to standard output.
// Usage: standin.host.ClientMain <name> <host:port> [gameDir]
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import standin.net.ClientNetwork;
import standin.net.Frame;
import standin.net.PlayerEntry;

public class ClientMain implements ClientNetwork.Listener {
    protected final String name;
    protected final Path gameDir;
    protected final Consumer<String> out;
    /** Work for the render thread (network callbacks hop here). */
    protected final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Channels the server said it receives. */
    protected final Set<String> serverChannels = ConcurrentHashMap.newKeySet();
    protected volatile List<PlayerEntry> players = List.of();
    protected volatile String dimension = "minecraft:overworld";
    protected volatile boolean running = true;
    protected ClientNetwork network;

    public ClientMain(String name, Path gameDir, Consumer<String> out) {
        this.name = name;
        this.gameDir = gameDir.toAbsolutePath();
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ClientMain <name> <host:port> [gameDir]");
            System.exit(2);
        }
        ClientMain client = new ClientMain(args[0], Path.of(args.length > 2 ? args[2] : "."), System.out::println);
        client.connect(args[1]);
        client.runConsoleAndLoop(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Connects to "host:port" and announces the channels this client receives. */
    public void connect(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        String host = address.substring(0, colon);
        int port = Integer.parseInt(address.substring(colon + 1));
        network = new ClientNetwork(host, port, name, Frame.offlineUuid(name), this);
        network.sendChannels(receiveChannels());
        out.accept("Connected to " + address + " as " + name);
    }

    /** The channels this client has receivers for; the bare client has none. */
    protected List<String> receiveChannels() { return List.of(); }

    /** Reads console lines on a thread and runs the render loop until `quit` or disconnect. */
    public void runConsoleAndLoop(BufferedReader in) {
        Thread console = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line.trim();
                    tasks.add(() -> handleLine(command));
                }
            } catch (IOException ignored) {
            }
            tasks.add(this::quit);
        }, "Client console handler");
        console.setDaemon(true);
        console.start();
        Thread.currentThread().setName("Render thread");
        long next = System.nanoTime();
        while (running) {
            Runnable task;
            while ((task = tasks.poll()) != null) task.run();
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L);
                } catch (InterruptedException e) {
                    running = false;
                }
            } else if (wait < -1_000_000_000L) {
                next = System.nanoTime();
            }
        }
    }

    /** One client tick; the bare client has nothing to do. */
    protected void tick() {
    }

    /** One console line, on the render thread. Returns false for an unknown line. */
    protected boolean handleLine(String line) {
        if (line.isEmpty()) return true;
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            network.sendCommand(line.substring(1));
        } else if (words[0].equals("tp") && (words.length == 4 || words.length == 5)) {
            if (words.length == 5) dimension = words[4].contains(":") ? words[4] : "minecraft:" + words[4];
            network.sendMove(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), dimension);
        } else if (words[0].equals("players")) {
            for (PlayerEntry p : players) {
                out.accept("[PLAYER] " + p.name() + " " + p.x() + " " + p.y() + " " + p.z() + " " + p.dimension());
            }
        } else if (words[0].equals("quit")) {
            quit();
        } else {
            out.accept("Unknown input: " + line);
            return false;
        }
        return true;
    }

    protected void quit() {
        if (!running) return;
        running = false;
        network.leave();
        out.accept("Left the server");
    }

    // ── Stand-in network, on the network thread ──

    @Override
    public void onChannels(List<String> channels) { serverChannels.addAll(channels); }

    @Override
    public void onPayload(String channel, byte[] data) {
        tasks.add(() -> out.accept("[PAYLOAD] " + channel + " (" + data.length + " bytes)"));
    }

    @Override
    public void onSystem(String text) { tasks.add(() -> out.accept("[CHAT] " + text)); }

    @Override
    public void onOverlay(String text) { tasks.add(() -> out.accept("[OVERLAY] " + text)); }

    @Override
    public void onPlayers(List<PlayerEntry> list) { players = new ArrayList<>(list); }

    @Override
    public void onDisconnect() {
        tasks.add(() -> {
            if (running) out.accept("Disconnected");
            running = false;
        });
    }
}
