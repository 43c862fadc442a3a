/*
 * Runs a Paper server inside the test JVM so plugin tests can drive it, and the test's own thread
 * advances it by calling tick. The constructor can first rebuild config.yml from the bundled
 * resource with key/value overrides. It then hooks a handler onto the VoxasVoice logger and starts
 * the server. Each joined Client opens a ClientNetwork connection and, acting as its listener,
 * records incoming payloads per channel with the namespace stripped, plus chat lines and arrival
 * order. The waiting helpers (next, command, moveTo, join) all go through tickUntil, so every wait
 * also advances the server and fails after ten seconds. close disconnects every client before it
 * stops the server and unhooks the handler.
 */
package com.ixtetro.voice.paper;

import static org.junit.jupiter.api.Assertions.fail;

import com.ixtetro.voice.core.security.VoiceCrypto;
import com.ixtetro.voice.net.c2s.VoiceFrameC2SPayload;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.host.PaperServer;
import standin.net.ClientNetwork;
import standin.net.Frame;
import standin.net.PlayerEntry;

/** The Paper host run in-process: the test thread is the server's main thread and ticks it. */
final class PaperHost implements AutoCloseable {
    /**
     * Short channel names without the namespace. join prefixes each one with voxasvoice: when it
     * announces a mod client, and onPayload strips that prefix again, so payloads and order use
     * these short names.
     */
    static final List<String> S2C = List.of("voice_frame_s2c", "server_config_s2c", "mic_state_s2c", "group_sync_s2c",
            "group_action_result_s2c", "group_invite_s2c", "group_invite_resp_s2c", "group_admin_sync_s2c", "voice_diag_s2c");

    final Path dir;
    final PaperServer server;
    /**
     * Holds console replies; run clears it before each command, so afterwards it contains only
     * that command's output.
     */
    final List<String> console = new CopyOnWriteArrayList<>();
    /**
     * Receives the message of every record logged to the VoxasVoice logger, through logHandler, so
     * tests can search it for logged lines.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Every client joined through join, kept so close can disconnect them before the server stops.
     */
    private final List<Client> clients = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord r) {
            log.add(r.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** Starts the server in dir; settings (key, value, ...) go into a copy of the jar's config.yml first. */
    PaperHost(Path dir, Object... settings) throws Exception {
        this.dir = dir;
        // With no settings, config.yml is left untouched. Otherwise the full bundled config.yml is
        // loaded first, so the overrides land on top of every default rather than producing a file
        // holding only the overridden keys.
        if (settings.length > 0) {
            YamlConfiguration config = new YamlConfiguration();
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                config.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Settings come in pairs: the element at an even index is a dotted key and the next
            // one is its value, e.g. ("voice.forcedPtt", true). An odd count makes settings[i + 1]
            // throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            // Written to the plugin's data folder before the server starts, so the plugin finds
            // the edited file when it enables.
            config.save(data().resolve("config.yml").toFile());
        }
        // Attached before start so messages logged while the plugin enables are captured too.
        Logger.getLogger("VoxasVoice").addHandler(logHandler);
        server = new PaperServer(dir.toFile());
        server.setConsoleOutput(console::add);
        server.start(0);
    }

    Path data() {
        return dir.resolve("plugins/VoxasVoice");
    }

    IxtetroVoicePaper plugin() {
        return (IxtetroVoicePaper) server.plugin();
    }

    /**
     * Binds an ephemeral UDP port and closes it again, which yields a port that was free a moment
     * ago; nothing reserves it until the plugin binds it.
     */
    static int freeUdpPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A console line; returns the replies. */
    String run(String line) {
        // Clearing first means the returned text holds only the replies to this line; a multi-line
        // reply is joined with newlines.
        console.clear();
        server.console(line);
        return String.join("\n", console);
    }

    /**
     * Checks the condition before every tick, so a condition that already holds costs no tick.
     * Each round ticks once and pauses 1 ms. After 10 s of wall time the test fails instead of
     * hanging.
     */
    void tickUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("condition not reached within 10 s");
            }
            server.tick();
            sleep(1);
        }
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A client joins; with the mod it announces the mod's channels and waits for the server config. */
    Client join(String name, boolean mod) throws IOException {
        // The client is registered before the wait, so close still disconnects it if the join
        // times out.
        Client client = new Client(name);
        clients.add(client);
        tickUntil(() -> server.getPlayerExact(name) != null);
        if (mod) {
            // Only mod clients announce the channels. The wait needs both server_config_s2c and
            // group_sync_s2c, so the test continues only after the initial handshake payloads have
            // arrived.
            client.net.sendChannels(S2C.stream().map(c -> "voxasvoice:" + c).toList());
            tickUntil(() -> !client.all("server_config_s2c").isEmpty() && !client.all("group_sync_s2c").isEmpty());
        }
        return client;
    }

    @Override
    public void close() {
        // Clients leave first so their disconnects are handled while the server is still running.
        clients.forEach(c -> c.net.leave());
        server.stop();
        Logger.getLogger("VoxasVoice").removeHandler(logHandler);
    }

    /**
     * One connected player as the test sees it. ClientNetwork calls its listener methods, which
     * record what arrives so tests can read it by channel.
     */
    final class Client implements ClientNetwork.Listener {
        final String name;
        final UUID uuid;
        final ClientNetwork net;
        /**
         * Raw payload bytes per short channel name, in arrival order; the lists are created lazily
         * by all.
         */
        final Map<String, List<byte[]>> payloads = new ConcurrentHashMap<>();
        final List<String> chat = new CopyOnWriteArrayList<>();
        /** The channel of every message, in the order received. */
        final List<String> order = new CopyOnWriteArrayList<>();
        /**
         * Per channel, how many messages next has consumed. noMore and drain use this cursor; all
         * and last ignore it.
         */
        private final Map<String, Integer> read = new ConcurrentHashMap<>();
        /**
         * Sequence number for talk, pre-incremented so the first frame carries 1.
         */
        private int seq;

        Client(String name) throws IOException {
            this.name = name;
            this.uuid = Frame.offlineUuid(name);
            this.net = new ClientNetwork("127.0.0.1", server.port(), name, uuid, this);
        }

        List<byte[]> all(String channel) {
            // computeIfAbsent hands back a live empty list for a channel with no messages yet
            // instead of null; later arrivals append to that same list.
            return payloads.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>());
        }

        <T> T last(String channel, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
            List<byte[]> list = all(channel);
            // Decodes only the newest message, whatever the read cursor says, and returns null
            // when nothing has arrived.
            return list.isEmpty() ? null : codec.decode(new RegistryFriendlyByteBuf(list.get(list.size() - 1)));
        }

        /** Waits for the next message on the channel (after those already taken) and decodes it. */
        <T> T next(String channel, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
            // Example: after two next calls on a channel the cursor is 2, so this waits for a
            // third message and returns it, even if it arrived long ago.
            int index = read.getOrDefault(channel, 0);
            tickUntil(() -> all(channel).size() > index);
            read.put(channel, index + 1);
            return codec.decode(new RegistryFriendlyByteBuf(all(channel).get(index)));
        }

        /** True if nothing came on the channel beyond the messages taken. */
        boolean noMore(String channel) {
            return all(channel).size() == read.getOrDefault(channel, 0);
        }

        /** Skips every message received so far on the channel. */
        void drain(String channel) {
            read.put(channel, all(channel).size());
        }

        <T> void send(String channel, StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            codec.encode(buf, value);
            net.sendPayload("voxasvoice:" + channel, buf.toByteArray());
        }

        byte[] key() {
            // Uses the most recent server config, so a key resent after reload is picked up. A
            // client that never got a config, such as one joined without the mod, fails here with
            // a NullPointerException.
            return last("server_config_s2c", ServerConfigS2CPayload.CODEC).encryptionKey();
        }

        /** Sends one voice frame as the mod does, encrypted with the key of the server config. */
        void talk(byte[] opus, boolean ptt, int version) {
            // seq grows by one per frame and System.nanoTime is the timestamp. Only the opus bytes
            // are encrypted; ptt and version go through as given, so tests can send frames the
            // server should refuse.
            send("voice_frame_c2s", VoiceFrameC2SPayload.CODEC,
                    new VoiceFrameC2SPayload(uuid, ++seq, System.nanoTime(), VoiceCrypto.encrypt(opus, key()), ptt, version));
        }

        void moveTo(double x, double z, String dimension) {
            net.sendMove(x, 64, z, dimension);
            // Maps the dimension id to a Bukkit world name by its suffix: minecraft:the_nether
            // gives world_nether, minecraft:the_end gives world_the_end, and anything else gives
            // world. The wait compares coordinates exactly, with Y always sent as 64.
            String world = dimension.endsWith("nether") ? "world_nether" : dimension.endsWith("end") ? "world_the_end" : "world";
            tickUntil(() -> {
                org.bukkit.Location at = server.getPlayerExact(name).getLocation();
                return at.getX() == x && at.getZ() == z && at.getWorld().getName().equals(world);
            });
        }

        void command(String line) {
            // Counts chat before sending and returns once at least one new system line has
            // arrived; a command that answers with no chat makes this time out.
            int before = chat.size();
            net.sendCommand(line);
            tickUntil(() -> chat.size() > before);
        }

        /** A round trip through the server: everything this client sent before is handled after it. */
        void sync() {
            // Its end point is the chat reply to the bare voxasvoice command.
            command("voxasvoice");
        }

        String lastChat() {
            // Throws IndexOutOfBoundsException when no chat has arrived; command ensures at least
            // one line beforehand.
            return chat.get(chat.size() - 1);
        }

        @Override
        public void onChannels(List<String> channels) {
        }

        @Override
        public void onPayload(String channel, byte[] data) {
            // Removes the namespace so the stored names match those in S2C and the ones tests pass
            // to all and next.
            all(channel.substring("voxasvoice:".length())).add(data);
            order.add(channel.substring("voxasvoice:".length()));
        }

        @Override
        public void onSystem(String text) {
            chat.add(text);
        }

        @Override
        public void onOverlay(String text) {
        }

        @Override
        public void onPlayers(List<PlayerEntry> players) {
        }

        @Override
        public void onDisconnect() {
        }
    }
}
