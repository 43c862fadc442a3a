/*
 * Drives a single in-process client against either the Fabric server with the mod or a bare server
 * that may answer with a chosen server config. Each test watches the shared VoiceHudState and
 * VoiceNetClient as the client ticks. The client and the Fabric server are created once for the
 * whole class. After each test the client leaves and any bare server is closed, so every test
 * starts disconnected. Because the HUD state is a single shared instance, the assertions read
 * whatever the last connection left in it.
 */
package com.ixtetro.voice.fabric.client;

import com.ixtetro.voice.client.group.IxtetroGroupRegistry;
import com.ixtetro.voice.client.transport.ConnectionState;
import com.ixtetro.voice.hud.VoiceHudState;
import com.ixtetro.voice.hud.VoiceHudState.MicState;
import com.ixtetro.voice.hud.VoiceHudState.StatusReason;
import com.ixtetro.voice.net.VoiceNetClient;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientMain;
import standin.net.Connection;
import standin.net.ServerNetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FC2 and FC10: the bridge handshake on joining, and leaving. */
class FabricClientJoinTest {
    /**
     * The directory is static so the once-per-class setup can place the server's and Alice's game
     * directories in it.
     */
    @TempDir
    static Path dir;
    static ClientMain client;
    static HostProcess fabricServer;
    static VoiceHudState hud = VoiceHudState.INSTANCE;
    ServerNetwork plainServer;

    @BeforeAll
    static void boot() throws Exception {
        fabricServer = HostProcess.fabricServer(dir.resolve("server"));
        client = new ClientMain("Alice", dir.resolve("alice"), System.out::println);
        client.boot();
    }

    /**
     * Leaving after each test clears the connection state before the next test joins. The bare
     * server field is reset per test because JUnit makes a new instance for each test method.
     */
    @AfterEach
    void leave() {
        client.minecraft().leave();
        if (plainServer != null) plainServer.close();
    }

    @AfterAll
    static void stop() throws Exception {
        client.quit();
        fabricServer.close();
    }

    @Test
    void joiningAServerWithTheModWaitsForTheBridgeThenIsReadyAndLeavingClearsIt() throws Exception {
        client.connect("127.0.0.1:" + fabricServer.port());
        // These are read straight after connect, before any tick, so they show the state set on
        // joining while the bridge handshake is still pending.
        assertEquals(StatusReason.BRIDGE_WAITING, hud.statusReason.get());
        assertEquals(MicState.CONNECTING, hud.micState.get());

        // The handshake counts as done once the status reason clears and the transport settles on
        // the game connection.
        HostProcess.tickUntil(client, 3000, () -> hud.statusReason.get() == StatusReason.NONE
                && hud.transportState.get() == ConnectionState.TCP_ONLY);
        // After the handshake the client holds a 16-byte encryption key from the server's config.
        assertEquals(16, VoiceNetClient.getEncryptionKey().length);
        assertTrue(hud.micState.get() == MicState.IDLE || hud.micState.get() == MicState.TALKING);

        // Leaving has to clear the key, the local player id, transmitting, the HUD and the group
        // registry together. Without that, the next join would begin with stale values.
        client.minecraft().leave();
        assertNull(VoiceNetClient.getEncryptionKey());
        assertNull(VoiceNetClient.getLocalPlayerId());
        assertFalse(VoiceNetClient.isTransmitting());
        assertEquals(MicState.IDLE, hud.micState.get());
        assertEquals(ConnectionState.DISCONNECTED, hud.transportState.get());
        assertTrue(IxtetroGroupRegistry.listGroups().isEmpty());
    }

    @Test
    void aServerWithoutTheModLeavesTheBridgeMissingAfterFiveSeconds() throws Exception {
        // With a null config the bare server never answers, so the client never gets the mod's
        // config.
        plainServer = plainServer(null);
        long joined = System.nanoTime();
        client.connect("127.0.0.1:" + plainServer.port());
        HostProcess.tickUntil(client, 7000, () -> hud.statusReason.get() == StatusReason.BRIDGE_MISSING);
        // The clock starts before connect, so this proves the missing state is not reported before
        // 5 s. The 7000 ms limit on the wait leaves about 2 s of slack.
        assertTrue(System.nanoTime() - joined >= 5_000_000_000L);
        assertEquals(MicState.DISABLED, hud.micState.get());
    }

    @Test
    void anotherProtocolVersionShowsTheMismatchToastAndKeepsUdpOff() throws Exception {
        // The config carries protocol 3, which does not match the client's 2, as the toast text
        // below spells out.
        plainServer = plainServer(new ServerConfigS2CPayload(32, false, false, 64, true, 24454, 3, new byte[16], true, true));
        client.connect("127.0.0.1:" + plainServer.port());
        HostProcess.tickUntil(client, 3000, () -> client.minecraft().getToastManager().latest() != null);
        assertEquals("Voice chat version mismatch: Server protocol 3, your client 2. Update the mod.",
                client.minecraft().getToastManager().latest());
        // On a mismatch no key is kept and the transport stays on the game connection.
        assertNull(VoiceNetClient.getEncryptionKey());
        assertEquals(ConnectionState.TCP_ONLY, hud.transportState.get());
    }

    @Test
    void anUnreachableUdpRelayFallsBackToTheGameConnection() throws Exception {
        int closedPort;
        // Binding to port 0 yields a free UDP port. The socket is closed when the block ends, so
        // nothing listens on the port named in the config.
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        plainServer = plainServer(new ServerConfigS2CPayload(32, false, false, 64, true, closedPort, 2, new byte[16], true, true));
        client.connect("127.0.0.1:" + plainServer.port());
        // The client first tries the UDP relay and then, with nothing answering, falls back to the
        // game connection within 15 s. The status reason stays clear throughout.
        HostProcess.tickUntil(client, 3000, () -> hud.transportState.get() == ConnectionState.CONNECTING);
        HostProcess.tickUntil(client, 15000, () -> hud.transportState.get() == ConnectionState.FALLBACK_TCP);
        assertEquals(StatusReason.NONE, hud.statusReason.get());
    }

    /** A server without the mod, or one that answers the client's channels with the given config only. */
    static ServerNetwork plainServer(ServerConfigS2CPayload config) throws Exception {
        // The port is given as 0 and later read back through port() rather than fixed.
        return new ServerNetwork(0, new ServerNetwork.Listener() {
            public void onLogin(Connection c, String name, UUID uuid) { }
            public void onChannels(Connection c, List<String> channels) {
                // Replying to the client's channel registration with the config imitates the mod.
                // A null config leaves the server silent, like one without the mod.
                if (config == null) return;
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
                ServerConfigS2CPayload.CODEC.encode(buf, config);
                c.sendPayload(ServerConfigS2CPayload.ID.id().toString(), buf.toByteArray());
            }
            public void onPayload(Connection c, String channel, byte[] data) { }
            public void onCommand(Connection c, String line) { }
            public void onMove(Connection c, double x, double y, double z, String dimension) { }
            public void onLeave(Connection c) { }
        });
    }
}
