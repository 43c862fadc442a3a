/*
 * Checks that with mic mode 1 the client reads speech but sends no voice frames, and that it
 * reports a muted microphone to the server. A bare server in this JVM answers the client's channel
 * registration by advertising the voice frame and mic state channels, then sends its config. It
 * records every payload it receives, grouped by channel. The client is ticked for about two
 * seconds of wall time, and then the recorded payloads and the HUD status are checked.
 */
package com.ixtetro.voice.fabric.client;

import com.ixtetro.voice.hud.VoiceHudState;
import com.ixtetro.voice.net.c2s.MicStateC2SPayload;
import com.ixtetro.voice.net.c2s.VoiceFrameC2SPayload;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientMain;
import standin.net.Connection;
import standin.net.ServerNetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** FC3, muted mode: with micMode 1 in voxasvoice.json the microphone is read but nothing is sent, and the server is told. */
class FabricClientMutedModeTest {
    @TempDir
    Path dir;

    @Test
    void mutedModeSendsNoVoiceAndAnnouncesTheMutedMic() throws Exception {
        // The microphone property points the client's input at a 10-second speech WAV, so there is
        // sound it could send.
        System.setProperty("standin.microphone", HostProcess.speechWav(dir.resolve("speech.wav"), 10).toString());
        // This writes the client's config with micMode 1 before boot, so the setting is read at
        // start-up.
        HostProcess.clientConfig(dir.resolve("alice"), 1, "");
        Map<String, List<byte[]>> received = new ConcurrentHashMap<>();
        ServerNetwork server = new ServerNetwork(0, new ServerNetwork.Listener() {
            public void onLogin(Connection c, String name, UUID uuid) { }
            public void onChannels(Connection c, List<String> channels) {
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
                ServerConfigS2CPayload.CODEC.encode(buf, new ServerConfigS2CPayload(32, false, false, 64, false, 0, 2, new byte[16], true, true));
                // The channels are advertised before the config is sent, so the client may send on
                // both when it reacts to the config.
                c.sendChannels(List.of(VoiceFrameC2SPayload.ID.id().toString(), MicStateC2SPayload.ID.id().toString()));
                c.sendPayload(ServerConfigS2CPayload.ID.id().toString(), buf.toByteArray());
            }
            public void onPayload(Connection c, String channel, byte[] data) {
                // Payloads arrive on the server's network thread, so the map and its lists are
                // concurrent.
                received.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(data);
            }
            public void onCommand(Connection c, String line) { }
            public void onMove(Connection c, double x, double y, double z, String dimension) { }
            public void onLeave(Connection c) { }
        });
        ClientMain client = new ClientMain("Alice", dir.resolve("alice"), System.out::println);
        client.boot();
        try {
            client.connect("127.0.0.1:" + server.port());
            // The condition depends only on the clock, so this simply ticks for two seconds. It
            // stays under the 3000 ms limit.
            long until = System.nanoTime() + 2_000_000_000L;
            HostProcess.tickUntil(client, 3000, () -> System.nanoTime() > until);
            assertEquals(VoiceHudState.StatusReason.MIC_MODE_MUTED, VoiceHudState.INSTANCE.statusReason.get());
            // No entry for the voice channel means not a single frame was sent.
            assertNull(received.get(VoiceFrameC2SPayload.ID.id().toString()), "no voice frames");
            List<byte[]> micStates = received.get(MicStateC2SPayload.ID.id().toString());
            // Only the first mic state is decoded. If none arrived, get returns null and the test
            // fails at this line.
            assertEquals(true, MicStateC2SPayload.CODEC.decode(new RegistryFriendlyByteBuf(micStates.get(0))).muted());
        } finally {
            client.quit();
            server.close();
        }
    }
}
