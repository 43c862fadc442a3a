/*
 * Boots a client whose microphone reads a speech file and connects it to a server that only sends
 * a config. It ticks until the HUD state says TALKING, then renders every registered HUD element
 * into an offscreen image. The test checks the drawn texts, then samples one pixel of the level
 * bar across repeated frames until it turns green.
 */
package com.ixtetro.voice.fabric.client;

import com.ixtetro.voice.hud.VoiceHudState;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientMain;
import standin.net.ServerNetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FC7: the voxasvoice:hud element draws the talking line, the mic level bar and the transport line. */
class FabricClientHudTest {
    @TempDir
    Path dir;

    @Test
    void hudShowsTalkingMicLevelAndTransport() throws Exception {
        System.setProperty("standin.microphone", HostProcess.speechWav(dir.resolve("speech.wav"), 10).toString());
        ClientMain client = new ClientMain("Alice", dir.resolve("alice"), System.out::println);
        client.boot();
        ServerNetwork server = FabricClientJoinTest.plainServer(new ServerConfigS2CPayload(32, false, false, 64, false, 0, 2, new byte[16], true, true));
        try {
            client.connect("127.0.0.1:" + server.port());
            // Ticks the client for up to 5 s until the HUD state reports talking.
            HostProcess.tickUntil(client, 5000, () -> VoiceHudState.INSTANCE.micState.get() == VoiceHudState.MicState.TALKING);
            drawHud(client);                                     // the talking line fades in from this frame
            // Waits so the talking line is fully faded in by the frame that is checked.
            sleep(250);
            GuiGraphicsExtractor frame = drawHud(client);
            List<String> texts = frame.drawnTexts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
            // List equality requires exactly these two texts in this order, with nothing else
            // drawn.
            assertEquals(List.of("\u25cf Talking", "Voice: game connection only"), texts);

            // The level bar under the talking line follows the voice: green in a syllable (frames 50 ms apart).
            boolean green = false;
            // At most 40 tries 50 ms apart, about two seconds, stopping at the first green sample.
            for (int i = 0; i < 40 && !green; i++) {
                client.tick();
                sleep(50);
                int bar = drawHud(client).image().getRGB(9, 20);
                // Green means alpha above 0x80 and the green channel more than twice the red one:
                // 0xFF20C010 has alpha 0xFF, red 32 and green 192, and 192 > 64, so it counts.
                green = (bar >>> 24) > 0x80 && ((bar >> 8) & 0xFF) > 2 * ((bar >> 16) & 0xFF);
            }
            assertTrue(green, "a green level in the mic bar");
        } finally {
            client.quit();
            server.close();
        }
    }

    /**
     * Each call draws onto a new transparent 854×480 image, so no pixels are left over from
     * earlier frames.
     */
    private static GuiGraphicsExtractor drawHud(ClientMain client) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB));
        HudElementRegistry.renderAll(graphics, client.minecraft().getDeltaTracker());
        return graphics;
    }

    /**
     * Restores the interrupt flag instead of throwing, so the test keeps running.
     */
    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }
}
