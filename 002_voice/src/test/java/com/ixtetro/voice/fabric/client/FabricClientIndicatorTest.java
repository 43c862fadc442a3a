/*
 * Bob runs in this JVM while the server and Alice run as separate processes, and Alice's
 * microphone reads a speech file. Bob moves four blocks south of her, then ticks until his HUD
 * marks her as speaking and his last world frame holds one mic-icon quad. After Bob quits, the
 * quad's vertices are read from that frame and checked for distance, height and width.
 */
package com.ixtetro.voice.fabric.client;

import com.ixtetro.voice.hud.VoiceHudState;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientMain;
import standin.net.Frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FC8: while Alice speaks, Bob's world frames draw the mic icon over her head (WorldRenderEvents.AFTER_ENTITIES). */
class FabricClientIndicatorTest {
    @TempDir
    Path dir;

    @Test
    void speakingPlayerGetsTheMicIconOverHerHead() throws Exception {
        Path speech = HostProcess.speechWav(dir.resolve("speech.wav"), 20);
        UUID alice = Frame.offlineUuid("Alice");
        ClientMain bob = new ClientMain("Bob", dir.resolve("bob"), System.out::println);
        bob.boot();
        // The server closes after Alice's process, because the inner try-with-resources ends
        // first.
        try (HostProcess server = HostProcess.fabricServer(dir.resolve("server"))) {
            int port = server.port();
            bob.connect("127.0.0.1:" + port);
            try (HostProcess aliceClient = HostProcess.client("Alice", port, dir.resolve("alice"), Map.of(), "-Dstandin.microphone=" + speech)) {
                aliceClient.await("joined");
                bob.handleLine("tp 0 64 4");                         // four blocks south of her
                // Four vertices means exactly one quad was drawn with the mic render type in the
                // last frame.
                HostProcess.tickUntil(bob, 8000, () -> VoiceHudState.INSTANCE.playerSpeakerStates.get(alice) == VoiceHudState.SpeakerState.SPEAKING
                        && icon(bob).size() == 4);
            }
        } finally {
            bob.quit();
        }
        // A camera-facing quad, 10 GUI px at name-tag scale (0.25 blocks), by her name tag 2.3 blocks up from her
        // feet, above her head (1.8): seen from Bob's eyes (1.62), 4 blocks north, between 0.18 and 0.7 up.
        List<MultiBufferSource.Vertex> quad = icon(bob);
        // Positions are relative to the camera: she stands 4 blocks north, so each z must be
        // within 0.01 of −4, and each y must fall between 0.4 and 0.75.
        for (MultiBufferSource.Vertex v : quad) {
            assertTrue(Math.abs(v.position().z() + 4) < 0.01, "at her distance: " + v.position());
            assertTrue(v.position().y() > 0.4 && v.position().y() < 0.75, "over her head: " + v.position());
        }
        // Vertices 0 and 2 are taken as opposite corners, so their x difference is the width: 10
        // GUI px at 0.025 blocks each gives 0.25.
        float width = Math.abs(quad.get(2).position().x() - quad.get(0).position().x());
        assertEquals(0.25, width, 0.01);
    }

    /**
     * Returns an empty list when no frame has been drawn or the frame has no buffer for the mic
     * render type, so the wait above keeps polling instead of failing.
     */
    private static List<MultiBufferSource.Vertex> icon(ClientMain client) {
        MultiBufferSource.BufferSource frame = client.minecraft().lastWorldFrame();
        RenderType mic = RenderType.textSeeThrough(Identifier.fromNamespaceAndPath("voxasvoice", "textures/gui/icon_mic.png"));
        return frame == null || !frame.buffers().containsKey(mic) ? List.of() : ((MultiBufferSource.Buffer) frame.getBuffer(mic)).vertices;
    }
}
