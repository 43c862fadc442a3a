/*
 * Drives the voice settings screens through GuiGame's scripted key presses, clicks and typing on a
 * joined client. After each step it checks the live config, the saved settings text, the self-mute
 * state and the recorder. gs1 shows that the voice chat toggle is only written by Done, while mic
 * mode, per-player mute and per-player volume are written as soon as they change. gs2 shows that
 * the advanced values are written by Apply and survive a later Done on the main menu. It also
 * shows that Reset passes through a confirm screen before restoring the defaults.
 */
package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.client.audio.VoiceRecorder;
import com.ixtetro.voice.client.gui.GuiGame.Player;
import com.ixtetro.voice.net.VoiceNetClient;

import java.nio.file.Files;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;

import static com.ixtetro.voice.client.gui.GuiGame.DIR;
import static com.ixtetro.voice.client.gui.GuiGame.config;
import static com.ixtetro.voice.client.gui.GuiGame.lines;
import static com.ixtetro.voice.client.gui.GuiGame.saved;
import static com.ixtetro.voice.client.gui.GuiGame.screen;
import static com.ixtetro.voice.client.gui.GuiGame.shows;
import static com.ixtetro.voice.client.gui.GuiGame.toast;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** GS1 and GS2: the settings menu (V) and the advanced settings behind its gear, on a joined client. */
class SettingsScreensTest {
    @Test
    void gs1SettingsMenuTogglesVoiceMicModeRecordingAndPerPlayerMuteAndVolumeThenDoneSaves() throws Exception {
        try (Player bob = new Player("Viv")) {
            lines("key V");
            assertInstanceOf(IxtetroVoiceConfigScreen.class, screen());
            lines("click Voice chat: on (click to turn off)");
            assertFalse(config().server().enabled());
            // The toggle has already changed the live config, but the saved text still says true
            // because nothing has been written yet.
            assertTrue(saved().contains("\"enabled\": true"), "the toggle is saved only by Done");
            // Turning voice chat back on makes Done save true later; clicking the mic button moves
            // from open to mode 1.
            lines("click Voice chat: off (click to turn on)", "click Mic: open");
            assertEquals(1, config().client().micMode());
            assertTrue(saved().contains("\"micMode\": 1") && VoiceNetClient.isSelfMuted(), "mode 1 is saved and mutes");
            lines("click Mic: muted");
            assertTrue(saved().contains("\"micMode\": 2") && !VoiceNetClient.isSelfMuted(), "push to talk unmutes");
            lines("click Start recording");
            assertTrue(VoiceRecorder.get().isRecording());
            lines("click Stop recording");
            assertFalse(VoiceRecorder.get().isRecording());
            // One start and stop pair must leave exactly one file in the client recordings folder.
            try (var files = Files.list(DIR.resolve("gui/voxasvoice-recordings"))) {
                assertEquals(1, files.count());
            }

            // The typed text "iv" contains a V, so the next assertion shows that typing went to
            // the search and did not trigger the key that closes the menu.
            lines("click Players", "click 427 192", "type iv");
            assertInstanceOf(IxtetroVoiceConfigScreen.class, screen(), "V typed into the search does not close the menu");
            assertTrue(shows("Viv"));
            // "ivx" no longer matches "Viv", so the row disappears.
            lines("type x");
            assertFalse(shows("Viv"), "the search filters the rows");
            // Backspace restores "iv" so that Viv's row, with its Mute button, is on screen again.
            lines("key BACKSPACE", "click Mute");
            assertTrue(saved().contains("\"" + bob.uuid + "\": true"), "a mute is saved at once");
            AbstractWidget slider = GuiGame.widget("Volume: 100%");
            // Clicks three quarters along the track, which is inset 4 px on each side: with a
            // width of 150 the x offset is 4 + 142 * 3 / 4 = 110. The expected 150 shows that this
            // point maps to 150%.
            lines("click " + (slider.getX() + 4 + (slider.getWidth() - 8) * 3 / 4) + " " + (slider.getY() + 5));
            assertTrue(saved().contains("\"" + bob.uuid + "\": 150"), "the volume is saved at once");
            lines("click Done");
            assertNull(screen());
            // Both the re-enabled toggle and the mode 2 reached earlier must be in the text
            // written by Done.
            assertTrue(saved().contains("\"enabled\": true") && saved().contains("\"micMode\": 2"));
        }
    }

    @Test
    void gs2AdvancedSettingsChangeSurviveTheMenusDoneAndResetAsksFirst() {
        // "S" is the gear button that opens the advanced screen.
        lines("key V", "click S");
        assertInstanceOf(IxtetroVoiceAdvancedSettingsScreen.class, screen());
        // Each click moves its setting one step, and the values asserted after Apply show where it
        // lands: level 3, 24 kbps, 125%, and invites off.
        lines("click Noise reduction: Balanced", "click Quality: High (64 kbps)", "click Voice volume: 100%",
                "click Accept group invites: ON");
        // Only the invite toggle is written at once; the other three wait for Apply.
        assertTrue(saved().contains("\"acceptInvites\": false"), "accept invites applies at once");
        lines("click Apply");
        toast("Settings saved");
        assertTrue(saved().contains("\"noiseReductionLevel\": 3") && saved().contains("\"clientBitrateKbps\": 24")
                && saved().contains("\"masterVolumePercent\": 125"));
        lines("click Back");
        assertInstanceOf(IxtetroVoiceConfigScreen.class, screen());
        // Toggling twice leaves enabled unchanged, so this Done only tests that the menu's save
        // keeps the advanced values.
        lines("click Voice chat: on (click to turn off)", "click Voice chat: off (click to turn on)", "click Done");
        assertTrue(saved().contains("\"noiseReductionLevel\": 3"), "Done keeps what the gear screen saved");

        lines("key V", "click S", "click Reset");
        assertInstanceOf(IxtetroVoiceConfirmScreen.class, screen());
        lines("click Cancel");
        assertTrue(saved().contains("\"noiseReductionLevel\": 3"), "cancel keeps the settings");
        // Yes goes back to the advanced screen with every value at its default: level 2, invites
        // on, 64 kbps and 100%.
        lines("click Reset", "click Yes");
        assertInstanceOf(IxtetroVoiceAdvancedSettingsScreen.class, screen());
        assertTrue(saved().contains("\"noiseReductionLevel\": 2") && saved().contains("\"acceptInvites\": true")
                && saved().contains("\"clientBitrateKbps\": 64") && saved().contains("\"masterVolumePercent\": 100"));
        // The first esc goes back to the main menu and the second closes it.
        lines("esc", "esc");
        assertNull(screen());
    }
}
