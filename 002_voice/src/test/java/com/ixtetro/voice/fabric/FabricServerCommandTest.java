/*
 * Runs the voice admin and player commands against a running server and checks the exact console
 * or chat replies they produce. It also checks their effects: relayed voice, WAV files on disk,
 * the zones file and walkie-talkie channels. console takes a command and a text to wait for, and
 * returns the output lines. Tests that place players take an x from area() and put the other
 * players relative to it.
 */
package com.ixtetro.voice.fabric;

import com.ixtetro.voice.fabric.FabricTestServer.Client;
import com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.ixtetro.voice.fabric.FabricTestServer.area;
import static com.ixtetro.voice.fabric.FabricTestServer.console;
import static com.ixtetro.voice.fabric.FabricTestServer.sleep;
import static com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload.DistanceBypassReason.ADMIN_LISTEN;
import static com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload.DistanceBypassReason.NONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FS9-FS16: the commands, typed at the console or by players, in the stand-in Fabric server. */
class FabricServerCommandTest {

    private static String last(String line, String until) {
        // The second argument is passed to console as the text to wait for, so it must occur in
        // the expected reply.
        return console(line, until).getLast();
    }

    /** The data size in a WAV file's header, and checks it matches the file. */
    static int wavDataBytes(Path file) throws Exception {
        byte[] bytes = Files.readAllBytes(file);
        // A 44-byte PCM WAV header holds the data chunk size as a little-endian int at offset 40.
        // The data must therefore fill everything after byte 44, and a mismatch means the size was
        // never written back when the file was closed.
        int data = ByteBuffer.wrap(bytes, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals(bytes.length - 44, data, "header finalized");
        return data;
    }

    @Test
    void fs9MuteSurvivesReconnectUntilUnmute() {
        int x = area();
        try (Client alice = new Client("MuteAlice", x, 0)) {
            // Before the target connects, mute cannot resolve the name.
            assertEquals("[IxtetroVoice] Player not found: MuteBob", last("voxasvoice mute MuteBob", "MuteBob"));
            Client bob = new Client("MuteBob", x + 1, 0);
            // With no duration given, the mute lasts 10 minutes.
            assertEquals("[IxtetroVoice] Muted MuteBob for 10 minute(s).", last("voxasvoice mute MuteBob", "Muted"));
            // The duration argument is limited to 1440 by the command parser.
            assertTrue(last("voxasvoice mute MuteBob 2000", "1440").contains("Integer must not be more than 1440"));
            bob.speak();
            alice.none(VoiceFrameS2CPayload.ID);
            bob.close();
            // Reconnecting under the same name keeps the mute, so it outlives the connection.
            bob = new Client("MuteBob", x + 1, 0);
            bob.speak();
            alice.none(VoiceFrameS2CPayload.ID);
            assertEquals("[IxtetroVoice] Unmuted MuteBob.", last("voxasvoice unmute MuteBob", "Unmuted"));
            bob.speak();
            alice.hears(bob, NONE);
            bob.close();
            // Once the target has left, unmute fails the same way, because the target must be
            // online.
            assertEquals("[IxtetroVoice] Player not found: MuteBob", last("voxasvoice unmute MuteBob", "not found"));
        }
    }

    @Test
    void fs10StatusCountsOnlinePlayersForOperatorsOnly() {
        try (Client alice = new Client("StatAlice", area(), 0); Client bob = Client.vanilla("StatBob")) {
            // Both connected clients are counted.
            assertEquals("[IxtetroVoice] Online players: 2", last("voxasvoice status", "Online players"));
            alice.command("voxasvoice status");
            // Before the op, the whole command is unknown at position 0 for this player.
            assertTrue(alice.chat("Unknown command").contains("position 0"), "op level 2 needed");
            console("op StatAlice", "Made StatAlice a server operator");
            alice.command("voxasvoice status");
            alice.chat("[IxtetroVoice] Online players: 2");
            // voxaswt needs no operator level, and leave replies even when the player is in no
            // channel.
            bob.command("voxaswt leave");
            bob.chat("Left walkie-talkie channel");
        }
    }

    @Test
    void fs11RecordWritesTheVoiceToWavWithinTheLimit() throws Exception {
        Path dir = FabricTestServer.GAME_DIR.resolve("voxasvoice-recordings");
        try (Client alice = new Client("RecAlice", area(), 0)) {
            // The reply shows a one-second limit, which the second recording below depends on.
            assertEquals("[IxtetroVoice] Started recording RecAlice (max 1s / 100MB).", last("voxasvoice record RecAlice", "Started"));
            assertEquals("[IxtetroVoice] Already recording RecAlice", last("voxasvoice record RecAlice", "Already"));
            for (int i = 0; i < 5; i++) alice.speak();
            sleep(500);
            String saved = last("voxasvoice record stop RecAlice", "Recording saved: ");
            // The file name is the text after ": " in the reply, resolved against the recordings
            // directory.
            Path file = dir.resolve(saved.substring(saved.indexOf(": ") + 2));
            assertTrue(file.getFileName().toString().matches("voice_RecAlice_[-_0-9]+\\.wav"), file.toString());
            // 5 frames × 960 samples × 2 bytes gives 9600 bytes of data.
            assertEquals(5 * 960 * 2, wavDataBytes(file), "five 20 ms frames of 48 kHz mono 16-bit");
            sleep(1100);
            last("voxasvoice record RecAlice", "Started");
            // 50 frames of 20 ms are one second, so the limit is reached. After the wait and one
            // more frame, the recording has stopped by itself and stop finds nothing running.
            for (int i = 0; i < 50; i++) alice.speak();
            sleep(1100);
            alice.speak();
            sleep(500);
            assertEquals("[IxtetroVoice] Not recording RecAlice", last("voxasvoice record stop RecAlice", "Not recording"));
            try (var files = Files.list(dir)) {
                // Picks the first file that is not the first recording, so this expects that
                // directory to hold only this test's files.
                Path second = files.filter(f -> !f.equals(file)).findFirst().orElseThrow();
                // 48,000 samples × 2 bytes is 96,000 bytes, one second exactly; the frames past
                // the limit are not written.
                assertEquals(48_000 * 2, wavDataBytes(second), "stopped at the 1 s limit");
            }
        }
    }

    @Test
    void fs12ListenHearsTheTargetAnywhereAndTellsThem() {
        int x = area();
        // The target is 500 blocks away and the admin is then moved to the nether, so only listen
        // can carry her voice to him.
        try (Client admin = new Client("LisAdmin", x, 0); Client alice = new Client("LisAlice", x + 500, 0)) {
            console("op LisAdmin", "operator");
            admin.moveTo(x, 64, 0, "minecraft:the_nether");
            // Running listen again on the same target turns it off, and the target is told both
            // times.
            admin.command("voxasvoice listen LisAlice");
            admin.chat("[IxtetroVoice] Now listening to LisAlice");
            alice.chat("[IxtetroVoice] An administrator is listening to your voice session.");
            alice.speak();
            admin.hears(alice, ADMIN_LISTEN);
            admin.command("voxasvoice listen LisAlice");
            admin.chat("[IxtetroVoice] Stopped listening to LisAlice");
            alice.chat("An administrator stopped listening");
            alice.speak();
            admin.none(VoiceFrameS2CPayload.ID);
            // From a player with no target, listen stop still replies; from the console it is
            // refused.
            admin.command("voxasvoice listen stop");
            admin.chat("[IxtetroVoice] Not listening to anyone.");
            assertEquals("[IxtetroVoice] Must be run as a player.", last("voxasvoice listen stop", "Must be"));
        }
    }

    @Test
    void fs13ZonesAreCreatedListedAndRemovedInTheZonesFile() throws Exception {
        Path file = FabricTestServer.GAME_DIR.resolve("config/voxasvoice-zones.json");
        // Corners are kept as typed, max first, and a console-made zone gets the overworld, as the
        // JSON check below shows.
        assertEquals("[IxtetroVoice] Zone 'Hall' created (amplify)", last("voxasvoice zone create Hall 10 0 10 0 5 0 AMPLIFY", "Hall"));
        // Names are unique regardless of case, and the reply echoes the name as typed.
        assertEquals("[IxtetroVoice] Zone 'hall' already exists.", last("voxasvoice zone create hall 1 1 1 2 2 2 mute", "hall"));
        // The type is matched in any case (AMPLIFY and mute both pass), and an unknown type lists
        // the valid ones.
        assertTrue(last("voxasvoice zone create Bad 1 1 1 2 2 2 loud", "Invalid").contains("amplify, mute, isolate"));
        assertTrue(console("voxasvoice zone list", "Hall").getLast().contains("Hall [amplify] (10,0,10) -> (0,5,0)"));
        try (Client op = new Client("ZoneOp", area(), 0)) {
            console("op ZoneOp", "operator");
            // A zone made by a player takes that player's dimension, here the nether.
            op.moveTo(0, 64, 0, "minecraft:the_nether");
            op.command("voxasvoice zone create Pit 0 0 0 1 1 1 isolate");
            op.chat("Zone 'Pit' created (isolate)");
        }
        String json = Files.readString(file);
        // (?s) lets .* span lines; the name, world and type fields must appear in that order in
        // each saved entry.
        assertTrue(json.matches("(?s).*\"name\": \"Hall\",\\s*\"world\": \"minecraft:overworld\".*\"type\": \"AMPLIFY\".*"), json);
        assertTrue(json.matches("(?s).*\"name\": \"Pit\",\\s*\"world\": \"minecraft:the_nether\".*\"type\": \"ISOLATE\".*"), json);
        assertEquals("[IxtetroVoice] Zone 'Hall' removed.", last("voxasvoice zone remove Hall", "Hall"));
        assertEquals("[IxtetroVoice] Zone 'Hall' not found.", last("voxasvoice zone remove Hall", "Hall"));
        // Removing a zone rewrites the file without it.
        assertFalse(Files.readString(file).contains("Hall"));
    }

    @Test
    void fs14WalkieTalkieChannelsAndSwitch() {
        try (Client bob = new Client("WtBob", area(), 0)) {
            assertEquals("[IxtetroVoice] WT channel 'Alpha' created.", last("voxasvoice wt create Alpha", "Alpha"));
            // Channel names are unique regardless of case, like zones.
            assertTrue(last("voxasvoice wt create alpha", "alpha").contains("already exists"));
            // While disabled, tuning is refused to players, but channels remain.
            assertEquals("[IxtetroVoice] Walkie-Talkie disabled.", last("voxasvoice wt disable", "disabled"));
            bob.command("voxaswt tune Alpha");
            bob.chat("Walkie-Talkie is disabled on this server.");
            last("voxasvoice wt enable", "enabled.");
            // Tuning finds the channel in any case and echoes the name the player typed.
            bob.command("voxaswt tune alpha");
            bob.chat("Tuned to channel: alpha");
            List<String> list = console("voxasvoice wt list", "member");
            assertTrue(list.getLast().contains("(1 members)"), list.toString());
            // remove matches in any case; a second remove reports not found.
            assertEquals("[IxtetroVoice] WT channel 'ALPHA' removed.", last("voxasvoice wt remove ALPHA", "ALPHA"));
            assertEquals("[IxtetroVoice] Channel 'Alpha' not found.", last("voxasvoice wt remove Alpha", "Alpha"));
        }
    }

    @Test
    void fs15StatsDashboardHasSeventeenLines() {
        try (Client alice = new Client("DashAlice", area(), 0)) {
            // Waits for the final dashboard line, then cuts off the output before the header.
            List<String> lines = console("voxasvoice stats", "Decrypt-failed frames dropped");
            lines = lines.subList(lines.indexOf("[IxtetroVoice] === Stats Dashboard ==="), lines.size());
            // The header plus sixteen lines.
            assertEquals(17, lines.size(), lines.toString());
            assertEquals("  Online players: 1", lines.get(1));
            // The channel count varies with channels other tests leave behind, so only its form is
            // checked.
            assertTrue(lines.get(6).matches("  WT channels: \\d+ \\(enabled=true\\)"), lines.get(6));
            assertEquals("  Active recordings: 0", lines.get(7));
        }
    }

    @Test
    void fs16AnyPlayerTunesAndLeavesChannels() {
        // Made before and removed in finally, so later tests never see this channel.
        last("voxasvoice wt create Open", "created");
        try (Client bob = Client.vanilla("TuneBob")) {
            bob.command("voxaswt tune Nope");
            bob.chat("[IxtetroVoice] Channel 'Nope' not found.");
            bob.command("voxaswt tune Open");
            bob.chat("[IxtetroVoice] Tuned to channel: Open");
            // The list counts members per channel: 1 after tune and 0 after leave.
            assertTrue(last("voxasvoice wt list", "member").contains("Open (1 members)"));
            bob.command("voxaswt leave");
            bob.chat("[IxtetroVoice] Left walkie-talkie channel.");
            assertTrue(last("voxasvoice wt list", "member").contains("Open (0 members)"));
            assertEquals("[IxtetroVoice] Must be run as a player.", last("voxaswt leave", "Must be"));
        } finally {
            last("voxasvoice wt remove Open", "removed");
        }
    }
}
