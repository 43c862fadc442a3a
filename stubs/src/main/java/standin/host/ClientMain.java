// Stand-in host (not part of the game): the game client. Boots the mods the way the Fabric loader does on a client
// (fabric.mod.json's "main" entrypoints, then its "client" entrypoints, on the "Render thread"), joins the server
// named on the command line with an offline-mode UUID, ticks the game (net.minecraft.client.Minecraft) 20 times a
// second, and reads console lines from standard input:
//   /<command>                    sends a chat command
//   key <KEY>                     presses and releases a key (GLFW key names: V, LEFT_ALT, RIGHT_ALT, ...)
//   hold <KEY>, release <KEY>     holds a key down, lets it go
//   tp <x> <y> <z> [dimension]    moves the player (dimension e.g. minecraft:the_nether)
//   players                       lists the server's players
//   quit                          leaves the server and closes the game (the client stopping event)
//   click, type, esc, scroll, screenshot: on the open screen (see ScreenConsole)
// Chat, action-bar and toast text the game would show is printed to standard output.
// Usage: standin.host.ClientMain <name> <host:port> [gameDir]
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import standin.net.Frame;
import standin.net.PlayerEntry;

public class ClientMain {
    protected final String name;
    protected final Path gameDir;
    protected final Consumer<String> out;
    protected final Minecraft minecraft;
    /** Console lines waiting for the render thread. */
    protected final Queue<String> lines = new ConcurrentLinkedQueue<>();
    protected volatile boolean running = true;

    public ClientMain(String name, Path gameDir, Consumer<String> out) throws IOException {
        this.name = name;
        this.gameDir = gameDir.toAbsolutePath();
        this.out = out;
        Files.createDirectories(this.gameDir);
        FabricLoader.getInstance().setGameDir(this.gameDir);
        Files.createDirectories(FabricLoader.getInstance().getConfigDir());
        this.minecraft = new Minecraft(this.gameDir.toFile());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ClientMain <name> <host:port> [gameDir]");
            System.exit(2);
        }
        Thread.currentThread().setName("Render thread");
        ClientMain client = new ClientMain(args[0], Path.of(args.length > 2 ? args[2] : "."), System.out::println);
        client.boot();
        client.connect(args[1]);
        client.runConsoleAndLoop(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    public Minecraft minecraft() { return minecraft; }

    /** Runs every "main" entrypoint, then every "client" entrypoint, as the Fabric loader does on a client. */
    public void boot() {
        try {
            for (String entrypoint : FabricServerMain.entrypoints("main")) {
                ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
            }
            for (String entrypoint : FabricServerMain.entrypoints("client")) {
                ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not run the mods' entrypoints", e);
        }
        out.accept("[client] mods loaded (game dir " + gameDir + ")");
    }

    /** Joins the server at "host:port". */
    public void connect(String address) throws IOException {
        minecraft.connect(address, name, Frame.offlineUuid(name));
    }

    /** Reads console lines on a thread and ticks on this thread until `quit`. */
    public void runConsoleAndLoop(BufferedReader in) {
        Thread console = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line.trim());
                }
            } catch (IOException ignored) {
            }
            lines.add("quit");
        }, "Client console handler");
        console.setDaemon(true);
        console.start();
        TickLoop.run(() -> running, this::tick);
        quit();
    }

    /**
     * One tick: the console lines that came in, the game's tick, then a frame: the HUD while in a world and the open
     * screen (the game draws continuously; fades and animations advance on frames).
     */
    public void tick() {
        String line;
        while (running && (line = lines.poll()) != null) {
            handleLine(line);
        }
        if (running) {
            minecraft.tick();
        }
        if (running && (minecraft.screen != null || minecraft.player != null)) {
            ScreenConsole.frame(minecraft, minecraft.player != null);
        }
    }

    /** One console line, on the render thread. Returns false for an unknown line. */
    public boolean handleLine(String line) {
        if (line.isEmpty()) return true;
        if (ScreenConsole.handle(minecraft, line, out)) return true;
        String[] words = line.split("\\s+");
        ClientPacketListener connection = minecraft.getConnection();
        if (line.startsWith("/")) {
            if (connection != null) connection.sendCommand(line.substring(1));
        } else if ((words[0].equals("key") || words[0].equals("hold") || words[0].equals("release")) && words.length == 2) {
            int key = KeyMapping.keyCode(words[1]);
            if (key < 0) {
                out.accept("Unknown key: " + words[1]);
                return false;
            }
            if (!words[0].equals("release")) KeyMapping.set(key, true);
            if (!words[0].equals("hold")) KeyMapping.set(key, false);
        } else if (words[0].equals("tp") && (words.length == 4 || words.length == 5)) {
            String dimension = words.length == 5
                    ? (words[4].contains(":") ? words[4] : "minecraft:" + words[4])
                    : minecraft.level == null ? "minecraft:overworld" : minecraft.level.dimension().identifier().toString();
            minecraft.teleport(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), dimension);
        } else if (words[0].equals("players") && connection != null) {
            for (PlayerEntry p : connection.playerEntries()) {
                out.accept("[players] " + p.name() + " " + p.x() + " " + p.y() + " " + p.z() + " " + p.dimension());
            }
        } else if (words[0].equals("quit")) {
            quit();
        } else {
            out.accept("Unknown input: " + line);
            return false;
        }
        return true;
    }

    /** Leaves the server and closes the game. */
    public void quit() {
        if (!running) return;
        running = false;
        minecraft.stop();
        out.accept("[client] stopped");
    }
}
