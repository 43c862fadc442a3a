// Stand-in for the game client (net.minecraft.client.Minecraft): the client's state (player, level, connection,
// window, mouse) and its task queue. The stand-in host (standin.host.ClientMain) ticks it 20 times
// a second on the "Render thread"; work handed to execute() from other threads runs at the start of the next tick.
// In a world, each tick also draws a world frame (Fabric's WorldRenderEvents.AFTER_ENTITIES, vertices kept).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import standin.net.PlayerEntry;

public class Minecraft {
    private static volatile Minecraft instance;

    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final File gameDirectory;
    public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();
    /** The open screen, or null when the player is in the world. */
    public volatile net.minecraft.client.gui.screens.Screen screen;
    private final net.minecraft.client.gui.components.toasts.ToastManager toastManager = new net.minecraft.client.gui.components.toasts.ToastManager();
    private final Window window = new Window(854, 480, 1L);
    private final SoundManager soundManager = new SoundManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<UUID, RemotePlayer> remotePlayers = new HashMap<>();
    private volatile ClientPacketListener connection;
    private volatile ServerData currentServer;
    private boolean spawned;
    private volatile MultiBufferSource.BufferSource lastWorldFrame;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public ClientPacketListener getConnection() { return connection; }

    public boolean isSingleplayer() { return getSingleplayerServer() != null; }

    /** Null: the stand-in client only plays on servers it joins over the network. */
    public IntegratedServer getSingleplayerServer() { return null; }

    public ServerData getCurrentServer() { return currentServer; }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public void execute(Runnable task) { tasks.add(task); }

    public net.minecraft.client.gui.components.toasts.ToastManager getToastManager() { return toastManager; }

    /** Shows the screen (null closes it; printed as "[screen] <name>"): init(this, width, height) lays it out. */
    public void setScreen(net.minecraft.client.gui.screens.Screen next) {
        screen = next;
        System.out.println("[screen] " + (next == null ? "closed" : next.getClass().getSimpleName()));
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick: queued tasks, then the end-of-tick event. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (screen != null) {
            screen.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (level != null && player != null) {
            renderWorld();
        }
    }

    /** A world frame: entities are drawn, then AFTER_ENTITIES; the frame's vertices are kept until the next one. */
    private void renderWorld() {
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext() {
            @Override public PoseStack matrices() { return poseStack; }
            @Override public MultiBufferSource consumers() { return buffers; }
        });
        lastWorldFrame = buffers;
    }

    /** Host side: what the last world frame drew. */
    public MultiBufferSource.BufferSource lastWorldFrame() { return lastWorldFrame; }

    /** Joins the server at "host:port" as the named player; the join event follows on this thread. */
    public void connect(String address, String name, UUID uuid) throws IOException {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1));
        ClientPacketListener listener = new ClientPacketListener(this);
        level = new ClientLevel(Level.OVERWORLD);
        player = new LocalPlayer(level, uuid, name);
        level.players().add(player);
        spawned = false;
        currentServer = new ServerData(address, address);
        connection = listener;
        listener.connect(host, port, name, uuid);
        System.out.println("[client] joined " + address + " as " + name);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, listener, this);
    }

    /** Leaves the server (the LEAVE frame), then drops the connection as a lost one. */
    public void leave() {
        ClientPacketListener listener = connection;
        if (listener != null) {
            listener.leave();
            disconnect(listener);
        }
    }

    /** The connection ended: the disconnect event, then the world is gone. */
    public void disconnect(ClientPacketListener listener) {
        if (connection != listener) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, this);
        connection = null;
        currentServer = null;
        player = null;
        level = null;
        remotePlayers.clear();
        System.out.println("[client] disconnected");
    }

    /** The game is closing. */
    public void stop() {
        leave();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    /** Moves the local player (the console's tp) and tells the server. */
    public void teleport(double x, double y, double z, String dimension) {
        if (player == null) {
            return;
        }
        if (!dimension.equals(level.dimension().identifier().toString())) {
            changeLevel(dimension);
        }
        player.setPos(x, y, z);
        spawned = true;
        connection.sendMove(x, y, z, dimension);
    }

    /** Places the players of the server's list that share the local player's dimension in the level. */
    public void updatePlayers() {
        ClientPacketListener listener = connection;
        if (listener == null || player == null) {
            return;
        }
        for (PlayerEntry entry : listener.playerEntries()) {
            if (entry.uuid().equals(player.getUUID()) && !spawned) {
                // The server's first list places the local player (its spawn); after that the client moves it.
                spawned = true;
                if (!entry.dimension().equals(level.dimension().identifier().toString())) {
                    changeLevel(entry.dimension());
                }
                player.setPos(entry.x(), entry.y(), entry.z());
            }
        }
        level.players().clear();
        level.players().add(player);
        String dimension = level.dimension().identifier().toString();
        Map<UUID, RemotePlayer> seen = new HashMap<>();
        for (PlayerEntry entry : listener.playerEntries()) {
            if (entry.uuid().equals(player.getUUID()) || !entry.dimension().equals(dimension)) {
                continue;
            }
            RemotePlayer remote = remotePlayers.get(entry.uuid());
            if (remote == null) {
                remote = new RemotePlayer(level, entry.uuid(), entry.name());
            }
            remote.setPos(entry.x(), entry.y(), entry.z());
            seen.put(entry.uuid(), remote);
            level.players().add(remote);
        }
        remotePlayers.clear();
        remotePlayers.putAll(seen);
    }

    private void changeLevel(String dimension) {
        ResourceKey<Level> key = ResourceKey.create(Level.DIMENSION_REGISTRY, Identifier.parse(dimension));
        level = new ClientLevel(key);
        player.moveTo(level);
        remotePlayers.clear();
        level.players().add(player);
    }
}
