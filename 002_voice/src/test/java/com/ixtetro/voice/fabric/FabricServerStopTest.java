/*
 * Starts a recording, speaks three frames and stops the server through its host console. After
 * shutdown, the first recording listed must hold exactly those frames under a header with the
 * final size.
 */
package com.ixtetro.voice.fabric;

import com.ixtetro.voice.fabric.FabricTestServer.Client;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static com.ixtetro.voice.fabric.FabricTestServer.console;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** FS18: stopping the server finishes the active recordings. Alone in its class: it stops the server. */
class FabricServerStopTest {

    @Test
    void fs18StoppingTheServerFinishesActiveRecordings() throws Exception {
        Client alice = new Client("StopAlice", FabricTestServer.area(), 0);
        console("voxasvoice record StopAlice", "Started");
        for (int i = 0; i < 3; i++) alice.speak();
        FabricTestServer.sleep(500);
        FabricTestServer.HOST.console("stop");
        FabricTestServer.HOST.awaitStop();
        try (var files = Files.list(FabricTestServer.GAME_DIR.resolve("voxasvoice-recordings"))) {
            Path file = files.findFirst().orElseThrow();
            // 3 frames × 960 samples × 2 bytes gives 5760 bytes.
            assertEquals(3 * 960 * 2, FabricServerCommandTest.wavDataBytes(file));
        }
    }
}
