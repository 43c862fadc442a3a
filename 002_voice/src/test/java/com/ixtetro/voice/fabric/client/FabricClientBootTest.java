/*
 * Runs two ordered tests on one shared client: the first boots it and checks the default config
 * file it writes, its key mappings, its payload codecs and channels, and that audio starts. The
 * second sends quit to that same client and checks that audio and its named threads have stopped.
 * The order annotations are needed, because the quit test only works on the client the boot test
 * left behind.
 */
package com.ixtetro.voice.fabric.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtetro.voice.audio.VoiceEngine;
import com.ixtetro.voice.client.audio.VoiceCapture;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientMain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FC1 and FC10: the client boots as Fabric boots it (main, then client entrypoint), and stops cleanly. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricClientBootTest {
    /**
     * Static, so both test methods use the same game directory even though JUnit makes a new test
     * instance for each method.
     */
    @TempDir
    static Path gameDir;
    /**
     * Set by the boot test and used by the quit test, so running the quit test alone finds it
     * null.
     */
    static ClientMain client;

    @Test
    @Order(1)
    void bootWritesDefaultConfigRegistersKeysAndPayloadsAndStartsAudio() throws Exception {
        // The microphone property is set before boot so that capture reads the generated speech
        // WAV, whose level the last check of this test waits for.
        System.setProperty("standin.microphone", HostProcess.speechWav(gameDir.resolve("speech.wav"), 10).toString());
        client = new ClientMain("Alice", gameDir, System.out::println);
        client.boot();

        // Boot has written defaults to config/voxasvoice.json, with a client section and a server
        // section.
        JsonObject config = JsonParser.parseString(Files.readString(gameDir.resolve("config/voxasvoice.json"))).getAsJsonObject();
        JsonObject clientPart = config.getAsJsonObject("client");
        assertEquals(0, clientPart.get("micMode").getAsInt());
        assertEquals(2, clientPart.get("noiseReductionLevel").getAsInt());
        assertEquals("Default", clientPart.get("inputDevice").getAsString());
        assertTrue(clientPart.get("acceptInvites").getAsBoolean());
        assertEquals(32, config.getAsJsonObject("server").get("voiceRangeBlocks").getAsInt());

        // toMap throws on two mappings with the same name, and the map equality below fails on any
        // extra or missing mapping.
        Map<String, Integer> keys = KeyMappingHelper.registered().stream()
                .collect(Collectors.toMap(KeyMapping::getName, KeyMapping::getKey));
        assertEquals(Map.of("key.voxasvoice.open_menu", 86, "key.voxasvoice.ptt", 342, "key.voxasvoice.group", 71,
                "key.voxasvoice.whisper", 341, "key.voxasvoice.priority", 346, "key.voxasvoice.megaphone", 78,
                "key.voxasvoice.wt_talk", 66, "key.voxasvoice.record_toggle", 82), keys);

        // The main entrypoint registered the payload types; the client's second registration was refused and
        // caught, leaving the same codecs, and the client receives on its nine channels.
        assertSame(ServerConfigS2CPayload.CODEC, PayloadTypeRegistry.clientboundPlay().get("voxasvoice:server_config_s2c"));
        // Only channels in the mod's namespace are counted, so channels registered by anything
        // else don't change the expected nine.
        assertEquals(9, ClientPlayNetworking.receivedChannels().stream().filter(c -> c.startsWith("voxasvoice:")).count());

        // Audio: OpenAL opens (the null device) and the microphone is read (speech at about -15 dB).
        HostProcess.tickUntil(client, 5000, () -> VoiceEngine.isAvailable() && VoiceCapture.getMicLevelDb() > -20);
    }

    @Test
    @Order(2)
    void quitStopsAudioAndItsThreads() throws Exception {
        client.handleLine("quit");

        assertFalse(VoiceEngine.isAvailable());
        // Every live thread whose name starts with voxasvoice gets up to one second to end before
        // it must be dead, so a slow shutdown within that second still passes.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("voxasvoice")) {
                thread.join(1000);
                assertFalse(thread.isAlive(), thread.getName() + " stopped");
            }
        }
    }
}
