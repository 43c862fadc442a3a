// Stand-in host (not part of the game): a dedicated Fabric game server. Reads fabric.mod.json from the
// classpath and runs its "main" entrypoints like the Fabric loader, builds the command dispatcher (firing
// CommandRegistrationCallback), listens on 127.0.0.1:<port> with the stand-in network, ticks 20 times a second
// on the "Server thread" (tasks, then END_SERVER_TICK), and reads console lines from standard input: host lines
// `op <player>`, `deop <player>`, `stop`, anything else is a console command (operator level 4).
// Usage: standin.host.FabricServerMain <port> [gameDir]
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import standin.net.Connection;
import standin.net.PlayerEntry;
import standin.net.ServerNetwork;

public final class FabricServerMain implements ServerNetwork.Listener {
    /** Ticks a player may take to announce its channels before JOIN fires anyway. */
    private static final int JOIN_WAIT_TICKS = 20;

    private final MinecraftServer server;
    private final Path gameDir;
    private final Map<Connection, ServerGamePacketListenerImpl> handlers = new ConcurrentHashMap<>();
    /** Logged-in players whose JOIN has not fired yet, with the tick it fires at the latest. */
    private final Map<ServerGamePacketListenerImpl, Integer> pendingJoins = new ConcurrentHashMap<>();
    /**
     * Operators are kept in memory only and are lost when the host stops, unlike the real server,
     * which stores them in ops.json.
     */
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running = true;
    private ServerNetwork network;

    private FabricServerMain(Path gameDir, Consumer<String> console) {
        this.gameDir = gameDir;
        this.server = new MinecraftServer(console);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: FabricServerMain <port> [gameDir]");
            System.exit(2);
        }
        Path gameDir = Path.of(args.length > 1 ? args[1] : ".");
        FabricServerMain host = start(Integer.parseInt(args[0]), gameDir, System.out::println);
        Thread consoleThread = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) host.console(line);
            } catch (IOException ignored) {
            }
        }, "Server console handler");
        consoleThread.setDaemon(true);
        consoleThread.start();
        host.awaitStop();
        System.exit(0);
    }

    /** Boots the mods, builds the commands, listens on the port (0 = any free one) and starts ticking. */
    public static FabricServerMain start(int port, Path gameDir, Consumer<String> console) throws IOException {
        FabricServerMain host = new FabricServerMain(gameDir.toAbsolutePath(), console);
        Files.createDirectories(host.gameDir);
        FabricLoader.getInstance().setGameDir(host.gameDir);
        Files.createDirectories(FabricLoader.getInstance().getConfigDir());
        // Only "main" entrypoints run here; on a dedicated server the Fabric loader also runs each
        // "server" entrypoint after them.
        for (String entrypoint : entrypoints("main")) {
            try {
                ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not run entrypoint " + entrypoint, e);
            }
        }
        // This host never fires SERVER_STARTING or SERVER_STARTED, though the Fabric API fires
        // both while a server starts.
        CommandRegistrationCallback.EVENT.invoker().register(host.server.getCommands().getDispatcher(),
                new CommandBuildContext() { }, Commands.CommandSelection.DEDICATED);
        host.network = new ServerNetwork(port, host);
        Thread thread = new Thread(host::run, "Server thread");
        host.server.setServerThread(thread);
        thread.start();
        console.accept("Done! Fabric server listening on 127.0.0.1:" + host.network.port() + " (game dir " + host.gameDir + ")");
        return host;
    }

    /** The class names of one entrypoint kind in every fabric.mod.json on the classpath. */
    static List<String> entrypoints(String kind) throws IOException {
        List<String> classes = new ArrayList<>();
        Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) continue;
                for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                    classes.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                }
            }
        }
        return classes;
    }

    public MinecraftServer server() { return server; }

    public int port() { return network.port(); }

    public Path gameDir() { return gameDir; }

    /** A console line, run on the server thread: `op <player>`, `deop <player>`, `stop`, or a command. */
    public void console(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return;
        server.execute(() -> {
            String[] words = trimmed.split("\\s+");
            if (words[0].equals("stop")) {
                running = false;
            } else if ((words[0].equals("op") || words[0].equals("deop")) && words.length == 2) {
                ServerPlayer player = server.getPlayerList().getPlayerByName(words[1]);
                if (player == null) {
                    say("That player does not exist");
                } else if (words[0].equals("op")) {
                    ops.add(player.getUUID());
                    player.setPermissionLevel(4);
                    say("Made " + words[1] + " a server operator");
                } else {
                    ops.remove(player.getUUID());
                    player.setPermissionLevel(0);
                    say("Made " + words[1] + " no longer a server operator");
                }
            } else {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), trimmed);
            }
        });
    }

    /** Stops the server (SERVER_STOPPING, players disconnected) and waits until it has stopped. */
    public void stop() {
        running = false;
        awaitStop();
    }

    public void awaitStop() {
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void say(String text) {
        server.sendSystemMessage(Component.literal(text));
    }

    private void run() {
        TickLoop.run(() -> running, () -> {
            // START_SERVER_TICK is never fired here; END_SERVER_TICK is the only tick event this
            // host fires.
            server.runAllTasks();
            server.tickServer();
            for (Map.Entry<ServerGamePacketListenerImpl, Integer> pending : pendingJoins.entrySet()) {
                if (server.getTickCount() >= pending.getValue()) join(pending.getKey());
            }
            try {
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            } catch (RuntimeException e) {
                say("[Server thread/ERROR] Tick event failed: " + e);
                e.printStackTrace();
            }
        });
        running = false;
        say("Stopping server");
        server.runAllTasks();
        // Only SERVER_STOPPING fires; the Fabric API also fires SERVER_STOPPED once the server has
        // shut down, and no world is saved here.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerGamePacketListenerImpl handler : handlers.values()) {
            leave(handler);
            handler.disconnect();
        }
        handlers.clear();
        network.close();
        stopped.countDown();
    }

    private void join(ServerGamePacketListenerImpl handler) {
        if (pendingJoins.remove(handler) == null) return;
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, payload -> ServerPlayNetworking.send(handler.player, payload), server);
    }

    private void leave(ServerGamePacketListenerImpl handler) {
        ServerPlayer player = handler.player;
        if (server.getPlayerList().getPlayer(player.getUUID()) != player) return;
        if (pendingJoins.remove(handler) == null) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server);
        }
        server.getPlayerList().remove(player);
        broadcast(player.getName().getString() + " left the game");
        sendPlayerList();
    }

    private void broadcast(String text) {
        say(text);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) player.sendSystemMessage(Component.literal(text));
    }

    private void sendPlayerList() {
        List<PlayerEntry> entries = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            entries.add(new PlayerEntry(p.getUUID(), p.getName().getString(), p.getX(), p.getY(), p.getZ(),
                    p.level().dimension().identifier().toString()));
        }
        for (Map.Entry<Connection, ServerGamePacketListenerImpl> e : handlers.entrySet()) e.getKey().sendPlayers(entries);
    }

    // ── Stand-in network, on network threads: state changes hop to the server thread ──

    @Override
    public void onLogin(Connection c, String name, UUID uuid) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), uuid, name);
        // Every player starts at 0, 64, 0 in the overworld, while the real server places a new
        // player at the world spawn and a returning one at its saved position.
        player.setPos(0, 64, 0);
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(c, player);
        handlers.put(c, handler);
        server.execute(() -> {
            // A second login under a name already online is refused here and the newcomer's
            // connection is closed; the vanilla server instead disconnects the player already
            // online with this message and lets the new one in.
            if (server.getPlayerList().getPlayerByName(name) != null) {
                c.sendSystem("You logged in from another location");
                handlers.remove(c);
                c.close();
                return;
            }
            if (ops.contains(uuid)) player.setPermissionLevel(4);
            server.getPlayerList().add(player);
            c.sendChannels(ServerPlayNetworking.getGlobalReceivers());
            pendingJoins.put(handler, server.getTickCount() + JOIN_WAIT_TICKS);
            broadcast(name + " joined the game");
            sendPlayerList();
        });
    }

    @Override
    public void onChannels(Connection c, List<String> channels) {
        ServerGamePacketListenerImpl handler = handlers.get(c);
        if (handler == null) return;
        handler.addClientChannels(channels);
        server.execute(() -> join(handler));
    }

    @Override
    public void onPayload(Connection c, String channel, byte[] data) {
        ServerGamePacketListenerImpl handler = handlers.get(c);
        if (handler != null) ServerPlayNetworking.receive(server, handler.player, channel, data);
    }

    @Override
    public void onCommand(Connection c, String line) {
        ServerGamePacketListenerImpl handler = handlers.get(c);
        if (handler == null) return;
        server.execute(() -> {
            say(handler.player.getName().getString() + " issued server command: /" + line);
            server.getCommands().performPrefixedCommand(handler.player.createCommandSourceStack(), line);
        });
    }

    @Override
    public void onMove(Connection c, double x, double y, double z, String dimension) {
        ServerGamePacketListenerImpl handler = handlers.get(c);
        if (handler == null) return;
        server.execute(() -> {
            ServerLevel level = server.getLevel(dimension);
            if (level == null) {
                handler.player.sendSystemMessage(Component.literal("Unknown dimension: " + dimension));
                return;
            }
            handler.player.teleportTo(level, x, y, z);
            sendPlayerList();
        });
    }

    @Override
    public void onLeave(Connection c) {
        ServerGamePacketListenerImpl handler = handlers.remove(c);
        if (handler != null) server.execute(() -> leave(handler));
    }
}
