package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.client.config.IxtetroVoiceConfig;
import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;
import com.ixtetro.voice.net.s2c.GroupAdminSyncS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteResponseS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteS2CPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.host.ClientMain;
import standin.host.ScreenConsole;
import standin.net.ClientNetwork;
import standin.net.Frame;
import standin.net.PlayerEntry;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The game of the screen tests: a stand-in Fabric server with the mod in its own process, and in this JVM
 * (surefire forks one per test class) the stand-in game client "Gui" booted with the mod and joined to it.
 * The test thread drives the client as its launcher does: console lines, then ticks (each tick draws a frame
 * of the open screen). Other players are bare stand-in network clients that announce the mod's channels.
 */
final class GuiGame {
    static final Path DIR;
    static final ClientMain CLIENT;
    static final Minecraft MC;
    static final BlockingQueue<String> OUT = new LinkedBlockingQueue<>();
    private static final int PORT;

    static {
        try {
            DIR = Files.createTempDirectory("voxas-gui");
            Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "standin.host.FabricServerMain", "0", DIR.resolve("server").toString())
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
            Pattern done = Pattern.compile("listening on 127\\.0\\.0\\.1:(\\d+)");
            String line;
            Matcher m = null;
            while ((line = serverOut.readLine()) != null && !(m = done.matcher(line)).find()) { }
            assertNotNull(line, "the server did not start");
            PORT = Integer.parseInt(m.group(1));
            Thread drain = new Thread(() -> serverOut.lines().forEach(l -> { }));
            drain.setDaemon(true);
            drain.start();
            CLIENT = new ClientMain("Gui", DIR.resolve("gui"), OUT::add);
            MC = CLIENT.minecraft();
            CLIENT.boot();
            CLIENT.connect("127.0.0.1:" + PORT);
            until(() -> MC.player != null && MC.getConnection().getPlayerInfo(MC.player.getUUID()) != null, "the join");
            ticks(10);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private GuiGame() {
    }

    /** A console line of the client's launcher, then one tick. */
    static void line(String line) {
        assertTrue(CLIENT.handleLine(line), line);
        CLIENT.tick();
    }

    /** Several console lines, each followed by a few ticks (long enough for open and close animations). */
    static void lines(String... lines) {
        for (String l : lines) {
            line(l);
            ticks(5);
        }
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            CLIENT.tick();
            sleep(50);
        }
    }

    /** Ticks until the condition holds; fails after 8 s. */
    static void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            CLIENT.tick();
            sleep(20);
        }
    }

    /** Whether the open screen draws this text in its next frame. */
    static boolean shows(String text) {
        return ScreenConsole.frame(MC, false).drawnTexts().stream().map(GuiGraphicsExtractor.DrawnText::text).anyMatch(text::equals);
    }

    static Object screen() {
        return MC.screen;
    }

    /** The open screen's widget with this message. */
    static AbstractWidget widget(String message) {
        return MC.screen.children().stream().filter(w -> w.getMessage().getString().equals(message)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + message));
    }

    static IxtetroVoiceConfig config() {
        return IxtetroVoiceConfigManager.get();
    }

    /** The client's saved config file. */
    static String saved() {
        try {
            return Files.readString(DIR.resolve("gui/config/voxasvoice.json"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the last toast shown contains the text. */
    static void toast(String text) {
        until(() -> MC.getToastManager().latest() != null && MC.getToastManager().latest().contains(text), "toast " + text);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another player: joins with the mod's channels, sends payloads and keeps the ones that arrive. */
    static final class Player implements ClientNetwork.Listener, AutoCloseable {
        final String name;
        final UUID uuid;
        private final ClientNetwork network;
        private final Map<String, BlockingQueue<byte[]>> payloads = new ConcurrentHashMap<>();

        Player(String name) {
            this.name = name;
            this.uuid = Frame.offlineUuid(name);
            try {
                network = new ClientNetwork("127.0.0.1", PORT, name, uuid, this);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            network.sendChannels(Stream.of(ServerConfigS2CPayload.ID, GroupSyncS2CPayload.ID, GroupActionResultS2CPayload.ID,
                    GroupInviteS2CPayload.ID, GroupInviteResponseS2CPayload.ID, GroupAdminSyncS2CPayload.ID).map(t -> t.id().toString()).toList());
            network.sendMove(0, 64, 0, "minecraft:overworld");
            next(ServerConfigS2CPayload.ID);
            until(() -> MC.getConnection().getPlayerInfo(uuid) != null, name + " in the player list");
        }

        @SuppressWarnings("unchecked")
        void send(CustomPacketPayload payload) {
            String id = payload.type().id().toString();
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            ((StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().get(id)).encode(buf, payload);
            network.sendPayload(id, buf.toByteArray());
            sleep(600);
        }

        /** The next payload of the type (ticking the client meanwhile); fails after 8 s. */
        @SuppressWarnings("unchecked")
        <T extends CustomPacketPayload> T next(CustomPacketPayload.Type<T> type) {
            BlockingQueue<byte[]> queue = payloads.computeIfAbsent(type.id().toString(), k -> new LinkedBlockingQueue<>());
            long end = System.currentTimeMillis() + 8000;
            while (queue.isEmpty() && System.currentTimeMillis() < end) {
                CLIENT.tick();
                sleep(20);
            }
            byte[] data = queue.poll();
            assertNotNull(data, name + " got no " + type.id());
            return (T) PayloadTypeRegistry.clientboundPlay().get(type.id().toString()).decode(new RegistryFriendlyByteBuf(data));
        }

        /** The latest group list the server sent (waiting for one that satisfies the condition). */
        GroupSyncS2CPayload groups(java.util.function.Predicate<GroupSyncS2CPayload> condition) {
            while (true) {
                GroupSyncS2CPayload sync = next(GroupSyncS2CPayload.ID);
                if (condition.test(sync)) return sync;
            }
        }

        @Override
        public void close() {
            network.leave();
            until(() -> MC.getConnection().getPlayerInfo(uuid) == null, name + " gone");
        }

        @Override public void onChannels(List<String> channels) { }
        @Override public void onPayload(String channel, byte[] data) {
            payloads.computeIfAbsent(channel, k -> new LinkedBlockingQueue<>()).add(data);
        }
        @Override public void onSystem(String text) { }
        @Override public void onOverlay(String text) { }
        @Override public void onPlayers(List<PlayerEntry> players) { }
        @Override public void onDisconnect() { }
    }
}
