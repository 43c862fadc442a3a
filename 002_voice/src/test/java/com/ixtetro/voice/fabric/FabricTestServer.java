package com.ixtetro.voice.fabric;

import com.ixtetro.voice.audio.OpusCodec;
import com.ixtetro.voice.core.security.VoiceCrypto;
import com.ixtetro.voice.net.c2s.VoiceFrameC2SPayload;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;
import com.ixtetro.voice.net.s2c.GroupAdminSyncS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteResponseS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteS2CPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;
import com.ixtetro.voice.net.s2c.MicStateS2CPayload;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceDiagnosticsS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.host.FabricServerMain;
import standin.net.ClientNetwork;
import standin.net.Frame;
import standin.net.PlayerEntry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Fabric server of the server tests: the stand-in host started once per test JVM (surefire forks one
 * JVM per test class) with the mod's fabric.mod.json, a game directory holding a server properties file
 * (walkie-talkie on, 1 s recordings) and a zones file, and forced push-to-talk on. Clients are stand-in
 * game clients on the stand-in network that send and read payload bytes through the registered codecs.
 */
final class FabricTestServer {
    static final Path GAME_DIR;
    static final FabricServerMain HOST;
    private static final BlockingQueue<String> CONSOLE = new LinkedBlockingQueue<>();
    private static final AtomicInteger AREAS = new AtomicInteger();
    /** One 20 ms Opus frame of a 440 Hz tone. */
    static final byte[] OPUS;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("voxas-fabric");
            Path config = Files.createDirectories(GAME_DIR.resolve("config"));
            Files.writeString(config.resolve("voxasvoice-server.properties"),
                    "walkieTalkieEnabled=true\nrecordingMaxDurationSeconds=1\nrecordingMaxSizeMb=100\n");
            Files.writeString(config.resolve("voxasvoice-zones.json"), "[{\"name\":\"preset\",\"world\":\"minecraft:the_end\","
                    + "\"x1\":5,\"y1\":0,\"z1\":5,\"x2\":0,\"y2\":9,\"z2\":0,\"type\":\"MUTE\"}]");
            System.setProperty("voxasvoice.forcedPtt", "true");
            HOST = FabricServerMain.start(0, GAME_DIR, CONSOLE::add);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        short[] pcm = new short[960];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
        OPUS = new OpusCodec().encode(pcm, 48000, 1);
    }

    private FabricTestServer() {
    }

    /** A fresh x coordinate far (1000 blocks) from every other test's players and zones. */
    static int area() {
        return AREAS.incrementAndGet() * 1000;
    }

    /** Types a console line and returns the console lines printed until one contains {@code until}. */
    static List<String> console(String line, String until) {
        CONSOLE.clear();
        HOST.console(line);
        List<String> lines = new ArrayList<>();
        while (true) {
            String next = poll(CONSOLE);
            assertNotNull(next, "console never printed '" + until + "' after '" + line + "'; got " + lines);
            lines.add(next);
            if (next.contains(until)) return lines;
        }
    }

    static <T> T poll(BlockingQueue<T> queue) {
        try {
            return queue.poll(8, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A game client with the mod: announces the mod's clientbound channels and keeps what arrives. */
    static final class Client implements ClientNetwork.Listener, AutoCloseable {
        static final List<String> MOD_CHANNELS = Stream.of(VoiceFrameS2CPayload.ID, ServerConfigS2CPayload.ID,
                GroupSyncS2CPayload.ID, GroupActionResultS2CPayload.ID, GroupInviteS2CPayload.ID, GroupInviteResponseS2CPayload.ID,
                GroupAdminSyncS2CPayload.ID, VoiceDiagnosticsS2CPayload.ID, MicStateS2CPayload.ID).map(t -> t.id().toString()).toList();

        final String name;
        final UUID uuid;
        ServerConfigS2CPayload config;
        final Set<String> serverChannels = ConcurrentHashMap.newKeySet();
        private final Map<String, BlockingQueue<byte[]>> payloads = new ConcurrentHashMap<>();
        private final BlockingQueue<String> chat = new LinkedBlockingQueue<>();
        private final BlockingQueue<List<PlayerEntry>> playerLists = new LinkedBlockingQueue<>();
        private final ClientNetwork network;
        private int seq;
        private long lastGroupAction;

        /** Joins with the mod at (x, 64, z) in the overworld. */
        Client(String name, double x, double z) {
            this(name, MOD_CHANNELS);
            config = next(ServerConfigS2CPayload.ID);
            moveTo(x, 64, z, "minecraft:overworld");
        }

        private Client(String name, List<String> channels) {
            this.name = name;
            this.uuid = Frame.offlineUuid(name);
            try {
                network = new ClientNetwork("127.0.0.1", HOST.port(), name, uuid, this);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            network.sendChannels(channels);
            while (true) {
                List<PlayerEntry> list = poll(playerLists);
                assertNotNull(list, name + " never joined");
                if (list.stream().anyMatch(p -> p.uuid().equals(uuid))) return;
            }
        }

        /** Joins without the mod (no channels announced). */
        static Client vanilla(String name) {
            return new Client(name, List.of());
        }

        void moveTo(double x, double y, double z, String dimension) {
            playerLists.clear();
            network.sendMove(x, y, z, dimension);
            while (true) {
                List<PlayerEntry> list = poll(playerLists);
                assertNotNull(list, name + " never saw its move");
                if (list.stream().anyMatch(p -> p.uuid().equals(uuid) && p.x() == x && p.y() == y && p.z() == z && p.dimension().equals(dimension))) return;
            }
        }

        void command(String line) {
            network.sendCommand(line);
        }

        /** Waits for a chat line containing the text. */
        String chat(String contains) {
            while (true) {
                String line = poll(chat);
                assertNotNull(line, name + " never got chat '" + contains + "'");
                if (line.contains(contains)) return line;
            }
        }

        @SuppressWarnings("unchecked")
        void send(CustomPacketPayload payload) {
            String id = payload.type().id().toString();
            StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                    (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().get(id);
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            codec.encode(buf, payload);
            network.sendPayload(id, buf.toByteArray());
        }

        /** Sends a group, invite or admin action, paced under the 2-per-second group action limit. */
        void act(CustomPacketPayload payload) {
            sleep(Math.max(0, lastGroupAction + 520 - System.currentTimeMillis()));
            lastGroupAction = System.currentTimeMillis();
            send(payload);
        }

        /** Sends one encrypted voice frame with push-to-talk held and the given mode flags. */
        void speak(boolean whisper, boolean megaphone, boolean walkieTalkie) {
            send(new VoiceFrameC2SPayload(uuid, seq++, System.nanoTime(), VoiceCrypto.encrypt(OPUS, config.encryptionKey()),
                    true, 2, whisper, false, megaphone, walkieTalkie));
        }

        void speak() {
            speak(false, false, false);
        }

        /** The next payload of this type (decoded with the registered codec); fails after 8 s. */
        <T extends CustomPacketPayload> T next(CustomPacketPayload.Type<T> type) {
            byte[] data = poll(queue(type));
            assertNotNull(data, name + " got no " + type.id());
            return decode(type, data);
        }

        /** Asserts that no payload of this type arrives within 400 ms. */
        void none(CustomPacketPayload.Type<?> type) {
            sleep(400);
            byte[] data = queue(type).poll();
            assertNull(data == null ? null : decode(type, data), name + " got an unexpected " + type.id());
        }

        /** The last payload of this type queued 300 ms from now (waiting for one if none is). */
        <T extends CustomPacketPayload> T latest(CustomPacketPayload.Type<T> type) {
            sleep(300);
            byte[] last = null;
            for (byte[] data; (data = queue(type).poll()) != null; ) last = data;
            return last == null ? next(type) : decode(type, last);
        }

        void clear(CustomPacketPayload.Type<?> type) {
            queue(type).clear();
        }

        /** Counts and drops the payloads of this type that arrive within one second. */
        int drain(CustomPacketPayload.Type<?> type) {
            sleep(1000);
            int n = queue(type).size();
            queue(type).clear();
            return n;
        }

        /** Waits for a voice frame and checks its speaker, bypass reason and re-encrypted audio. */
        VoiceFrameS2CPayload hears(Client speaker, VoiceFrameS2CPayload.DistanceBypassReason reason) {
            VoiceFrameS2CPayload frame = next(VoiceFrameS2CPayload.ID);
            assertEquals(speaker.uuid, frame.speaker(), name + " heard someone else");
            assertEquals(reason, frame.distanceBypassReason());
            assertTrue(java.util.Arrays.equals(OPUS, VoiceCrypto.decrypt(frame.opusFrame(), config.encryptionKey())), "relayed audio");
            return frame;
        }

        @SuppressWarnings("unchecked")
        private static <T extends CustomPacketPayload> T decode(CustomPacketPayload.Type<T> type, byte[] data) {
            StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec =
                    PayloadTypeRegistry.clientboundPlay().get(type.id().toString());
            return (T) codec.decode(new RegistryFriendlyByteBuf(data));
        }

        private BlockingQueue<byte[]> queue(CustomPacketPayload.Type<?> type) {
            return payloads.computeIfAbsent(type.id().toString(), k -> new LinkedBlockingQueue<>());
        }

        /** Leaves and waits until the server has removed the player. */
        @Override
        public void close() {
            network.leave();
            for (int i = 0; i < 100 && HOST.server().getPlayerList().getPlayer(uuid) != null; i++) sleep(50);
        }

        @Override
        public void onChannels(List<String> channels) { serverChannels.addAll(channels); }

        @Override
        public void onPayload(String channel, byte[] data) {
            payloads.computeIfAbsent(channel, k -> new LinkedBlockingQueue<>()).add(data);
        }

        @Override
        public void onSystem(String text) { chat.add(text); }

        @Override
        public void onOverlay(String text) { }

        @Override
        public void onPlayers(List<PlayerEntry> players) { playerLists.add(players); }

        @Override
        public void onDisconnect() { }
    }
}
