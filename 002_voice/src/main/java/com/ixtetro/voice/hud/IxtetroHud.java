/*
 * Draws the voice-chat HUD each frame as a column of lines starting at a fixed offset, reading
 * mic, status, transport, drop-warning and toast values from the shared VoiceHudState plus the
 * enabled flag from the config. renderHud takes one of three paths: the disabled label, a blocking
 * bridge/LAN status, or the full stack of status, talking indicator, mic bar, transport, warnings
 * and toast. Every line-drawing helper takes the current y and returns the y below whatever it
 * drew, so the call order in renderHud sets the vertical layout. The talking indicator's fade
 * lives in static fields carried between frames, and is reset whenever a path skips or overrides
 * it. showNoiseReductionToast is the outside entry point that starts the toast timer.
 */
package com.ixtetro.voice.hud;

import com.ixtetro.voice.client.IxtetroKeybinds;
import com.ixtetro.voice.client.audio.VoiceCapture;
import com.ixtetro.voice.client.audio.VoiceMeter;
import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.client.gui.IxtetroVoiceInviteNotification;
import com.ixtetro.voice.client.transport.ConnectionState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class IxtetroHud {
    private static final int COLOR_MUTED = 0xFFFF4A4A;
    private static final int COLOR_TALK = 0xFF66FF9A;
    private static final int COLOR_LISTENING = 0xFF9FD3FF;
    private static final int COLOR_NR_ON = 0xFF66FF9A;
    private static final int COLOR_NR_OFF = 0xFFFF8844;
    private static final int COLOR_WARNING = 0xFFFFD700;
    private static final int TEXT_X = 8;
    private static final int TEXT_Y = 8;
    /**
     * Shared by the talking indicator and the toast: both fade in over 200 ms.
     */
    private static final long FADE_IN_NANOS = 200_000_000L;
    private static final long FADE_OUT_NANOS = 400_000_000L;
    /**
     * The toast lasts 4 s in total, and its last 0.5 s is a fade-out.
     */
    private static final long TOAST_DURATION_NANOS = 4_000_000_000L;
    private static final long TOAST_FADE_NANOS = 500_000_000L;

    /**
     * With a 60 px width, the green zone covers 0–36 px (60 × 0.6), yellow covers 36–51 px (60 ×
     * 0.85) and red covers 51–60 px.
     */
    private static final int MIC_BAR_WIDTH = 60;
    private static final int MIC_BAR_HEIGHT = 4;
    private static final int MIC_BAR_BG = 0x88111111;
    private static final int MIC_BAR_GREEN = 0xDD44CC44;
    private static final int MIC_BAR_YELLOW = 0xDDCCCC22;
    private static final int MIC_BAR_RED = 0xDDDD3333;
    /**
     * Indexed by noise-reduction level 0–3, and both the writer and the reader clamp the level
     * into that range.
     */
    private static final String[] NR_LEVEL_KEYS = {
        "voxasvoice.nr.off",
        "voxasvoice.nr.light",
        "voxasvoice.nr.balanced",
        "voxasvoice.nr.aggressive"
    };
    private static final VoiceHudState STATE = VoiceHudState.INSTANCE;

    private IxtetroHud() {
    }

    /**
     * Fade state that survives between frames: wasTalking is the previous frame's mic state and is
     * used to detect edges, and a start time of 0 means no fade is running.
     */
    private static boolean wasTalking = false;
    private static long talkingFadeStartNanos = 0L;
    private static boolean talkingFadingOut = false;

    /**
     * Run on every path that hides the indicator or puts a status above it, so the next talk
     * starts a fresh fade-in instead of resuming an old fade-out.
     */
    private static void resetTalkingFadeState() {
        wasTalking = false;
        talkingFadingOut = false;
        talkingFadeStartNanos = 0L;
    }

    private static final Component DISABLED_TEXT = Component.translatable("voxasvoice.hud.disabled");
    private static final Component BRIDGE_MISSING_TEXT = Component.translatable("voxasvoice.hud.bridge_missing");
    private static final Component AWAITING_BRIDGE_TEXT = Component.translatable("voxasvoice.hud.awaiting_bridge");
    private static final Component LAN_TOAST_TEXT = Component.translatable("voxasvoice.hud.open_to_lan");

    /**
     * Clamps the level, so 7 becomes 3 and −2 becomes 0, then stamps the start time that
     * renderNoiseReductionToast counts from.
     */
    public static void showNoiseReductionToast(int level) {
        STATE.noiseReductionLevel.set(Math.max(0, Math.min(3, level)));
        STATE.noiseReductionToastNanos.set(System.nanoTime());
    }

    public static void renderHud(GuiGraphicsExtractor context) {
        var client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        long now = System.nanoTime();
        int y = TEXT_Y;
        // The config switch is checked before any state reason, so a disabled server setting hides
        // everything except the disabled label, the toast and invites.
        boolean enabled = IxtetroVoiceConfigManager.get().server().enabled();
        VoiceHudState.MicState micState = STATE.micState.get();
        VoiceHudState.StatusReason statusReason = STATE.statusReason.get();

        if (!enabled) {
            resetTalkingFadeState();
            // Voice disabled — show only the disabled label, the noise reduction toast and invites
            y = renderStatusText(context, client, y, VoiceHudState.StatusReason.VOICE_DISABLED);
            renderNoiseReductionToast(context, client, now, y);
            renderInviteNotification(context, client);
            return;
        }

        // These states block talking: only the status line is drawn, plus the transport line
        // unless singleplayer is not open to LAN, and the toast is skipped.
        if (statusReason == VoiceHudState.StatusReason.BRIDGE_WAITING
                || statusReason == VoiceHudState.StatusReason.BRIDGE_MISSING
                || statusReason == VoiceHudState.StatusReason.SINGLEPLAYER_NO_LAN) {
            resetTalkingFadeState();
            y = renderStatusText(context, client, y, statusReason);
            if (statusReason != VoiceHudState.StatusReason.SINGLEPLAYER_NO_LAN) {
                y = renderTransportStatus(context, client, y);
            }
            renderInviteNotification(context, client);
            return;
        }

        // Any other non-NONE reason, such as self-muted, is drawn above the normal stack, and the
        // fade state is reset on every frame while it stays active.
        if (statusReason != VoiceHudState.StatusReason.NONE) {
            resetTalkingFadeState();
            y = renderStatusText(context, client, y, statusReason);
        }

        // Each call draws below the one before it, so reordering these lines reorders the HUD.
        y = renderTalkingText(context, client, now, y, micState);
        y = renderMicLevelBar(context, y, micState);
        y = renderTransportStatus(context, client, y);
        y = renderServerDropWarning(context, client, now, y);
        renderNoiseReductionToast(context, client, now, y);
        renderInviteNotification(context, client);
    }

    private static int renderServerDropWarning(GuiGraphicsExtractor context, Minecraft client, long now, int y) {
        // The warning stays up until its deadline and only for a known reason, and the recent drop
        // count is passed in as the translation argument.
        if (now >= STATE.serverDropWarningUntilNanos.get()) return y;
        var reason = STATE.serverDropReason.get();
        if (reason == VoiceHudState.ServerDropReason.NONE) return y;
        long count = STATE.serverDropRecentCount.get();
        Component text = switch (reason) {
            case RATE_LIMIT -> Component.translatable("voxasvoice.hud.server_drop_rate", count);
            case DECRYPT -> Component.translatable("voxasvoice.hud.server_drop_decrypt", count);
            default -> null;
        };
        if (text == null) return y;
        context.text(client.font, text, TEXT_X, y, COLOR_WARNING);
        return y + client.font.lineHeight + 2;
    }

    private static void renderInviteNotification(GuiGraphicsExtractor context, Minecraft client) {
        var invite = IxtetroVoiceInviteNotification.get();
        if (invite == null) return;
        var mouse = client.mouseHandler;
        // Scales the raw window mouse position into GUI-scaled coordinates; for example, x 960 on
        // a 1920 px wide screen with a scaled width of 480 gives 240.
        int mx = (int) (mouse.xpos() * client.getWindow().getGuiScaledWidth() / client.getWindow().getScreenWidth());
        int my = (int) (mouse.ypos() * client.getWindow().getGuiScaledHeight() / client.getWindow().getScreenHeight());
        invite.render(context, client.font, client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight(), mx, my);
    }

    private static int renderStatusText(GuiGraphicsExtractor context, Minecraft client, int y, VoiceHudState.StatusReason statusReason) {
        Component text = resolveStatusComponent(statusReason);
        if (text == null) {
            return y;
        }

        // VOICE_DISABLED and SELF_MUTED are red, waiting for the bridge is light blue, and
        // listen-only, push-to-talk and LAN notices are gold.
        int color = switch (statusReason) {
            case VOICE_DISABLED, SELF_MUTED -> COLOR_MUTED;
            case BRIDGE_WAITING -> COLOR_LISTENING;
            case SPECTATOR_LISTEN_ONLY, PUSH_TO_TALK_REQUIRED, FORCED_PUSH_TO_TALK, SINGLEPLAYER_NO_LAN -> COLOR_WARNING;
            default -> COLOR_MUTED;
        };
        context.text(client.font, text, TEXT_X, y, color);
        return y + client.font.lineHeight + 2;
    }

    private static Component resolveStatusComponent(VoiceHudState.StatusReason statusReason) {
        // This switch has no default, so adding a StatusReason constant will not compile until it
        // gets a case here, while NONE yields null and renderStatusText then draws nothing.
        return switch (statusReason) {
            case NONE -> null;
            case VOICE_DISABLED -> DISABLED_TEXT;
            case BRIDGE_MISSING -> BRIDGE_MISSING_TEXT;
            case BRIDGE_WAITING -> AWAITING_BRIDGE_TEXT;
            case SPECTATOR_LISTEN_ONLY -> Component.translatable("voxasvoice.hud.spectator_listening");
            case PUSH_TO_TALK_REQUIRED -> buildPttComponent("voxasvoice.hud.hold_ptt");
            case FORCED_PUSH_TO_TALK -> buildPttComponent("voxasvoice.hud.server_forced_ptt");
            case SELF_MUTED -> Component.translatable("voxasvoice.hud.self_muted");
            case MIC_MODE_MUTED -> Component.translatable("voxasvoice.hud.mic_mode_muted");
            case MIC_UNAVAILABLE -> Component.translatable("voxasvoice.hud.mic_unavailable");
            case SINGLEPLAYER_NO_LAN -> LAN_TOAST_TEXT;
        };
    }

    /**
     * When the keybind is not registered yet, the key's own translatable name is used so the
     * message still names a key.
     */
    private static Component buildPttComponent(String key) {
        var pushToTalk = IxtetroKeybinds.PUSH_TO_TALK;
        if (pushToTalk != null) {
            return Component.translatable(key, pushToTalk.getTranslatedKeyMessage());
        }
        return Component.translatable(key, Component.translatable("key.voxasvoice.ptt"));
    }

    private static int renderTalkingText(GuiGraphicsExtractor context, Minecraft client, long now, int y, VoiceHudState.MicState micState) {
        boolean talking = micState == VoiceHudState.MicState.TALKING;

        // On the rising edge a fade-in starts, and on the falling edge a fade-out starts from the
        // current time.
        if (talking && !wasTalking) {
            talkingFadeStartNanos = now;
            talkingFadingOut = false;
        } else if (!talking && wasTalking) {
            talkingFadeStartNanos = now;
            talkingFadingOut = true;
        }
        wasTalking = talking;

        float alpha = 0.0f;
        if (talking) {
            // Fades in linearly, so 100 ms after talking starts alpha is 100/200 = 0.5, and with
            // no recorded start it shows at full opacity.
            if (talkingFadeStartNanos > 0 && !talkingFadingOut) {
                long elapsed = now - talkingFadeStartNanos;
                alpha = Math.min(1.0f, (float) elapsed / FADE_IN_NANOS);
            } else {
                alpha = 1.0f;
            }
        } else if (talkingFadingOut && talkingFadeStartNanos > 0) {
            long elapsed = now - talkingFadeStartNanos;
            alpha = 1.0f - Math.min(1.0f, (float) elapsed / FADE_OUT_NANOS);
            // Once the fade is nearly invisible, the state is cleared and no line is consumed, so
            // the rows below move back up.
            if (alpha <= 0.01f) {
                talkingFadingOut = false;
                talkingFadeStartNanos = 0;
                return y;
            }
        }

        if (alpha > 0.01f) {
            // Clamps the alpha byte to 4–255 and puts it into the top byte of the colour; alpha
            // 0.5 gives round(127.5) = 128, so the colour becomes 0x8066FF9A.
            int alphaByte = Math.max(4, Math.min(255, Math.round(alpha * 255)));
            int color = (alphaByte << 24) | (COLOR_TALK & 0x00FFFFFF);
            Component text = Component.literal("\u25cf ").append(Component.translatable("voxasvoice.hud.talking"));
            context.text(client.font, text, TEXT_X, y, color);
            y += client.font.lineHeight + 2;
        }

        return y;
    }

    private static int renderMicLevelBar(GuiGraphicsExtractor context, int y, VoiceHudState.MicState micState) {
        // The bar appears only while talking, and it takes no space otherwise.
        if (micState != VoiceHudState.MicState.TALKING) {
            return y;
        }

        var meter = VoiceMeter.get();
        double rmsNorm;
        double peakNorm;
        // If the meter is off, the capture level in dB is mapped linearly, so −60 dB gives 0, −30
        // dB gives 0.5 and 0 dB gives 1, clamped to that range, with the peak equal to the RMS.
        if (meter.isEnabled()) {
            rmsNorm = meter.getRmsNorm();
            peakNorm = meter.getPeakNorm();
        } else {
            int db = VoiceCapture.getMicLevelDb();
            rmsNorm = Math.max(0.0, Math.min(1.0, (db + 60.0) / 60.0));
            peakNorm = rmsNorm;
        }
        int x = TEXT_X;

        context.fill(x, y, x + MIC_BAR_WIDTH, y + MIC_BAR_HEIGHT, MIC_BAR_BG);

        // Fill is drawn zone by zone; for example, rmsNorm 0.9 gives 54 px, with green 0–36,
        // yellow 36–51 and red 51–54.
        int fillW = (int) (rmsNorm * MIC_BAR_WIDTH);
        if (fillW > 0) {
            int greenEnd = Math.min(fillW, (int)(MIC_BAR_WIDTH * 0.6));
            if (greenEnd > 0) {
                context.fill(x, y, x + greenEnd, y + MIC_BAR_HEIGHT, MIC_BAR_GREEN);
            }

            int yellowStart = (int)(MIC_BAR_WIDTH * 0.6);
            int yellowEnd = Math.min(fillW, (int)(MIC_BAR_WIDTH * 0.85));
            if (yellowEnd > yellowStart) {
                context.fill(x + yellowStart, y, x + yellowEnd, y + MIC_BAR_HEIGHT, MIC_BAR_YELLOW);
            }

            int redStart = (int)(MIC_BAR_WIDTH * 0.85);
            if (fillW > redStart) {
                context.fill(x + redStart, y, x + fillW, y + MIC_BAR_HEIGHT, MIC_BAR_RED);
            }
        }

        // The peak marker is a 1 px line drawn only strictly inside the bar, and it turns red
        // while the meter reports clipping.
        int peakPx = (int) (peakNorm * MIC_BAR_WIDTH);
        if (peakPx > 1 && peakPx < MIC_BAR_WIDTH) {
            int peakColor = meter.isClipping() ? 0xFFFF4444 : 0xCCFFFFFF;
            context.fill(x + peakPx, y, x + peakPx + 1, y + MIC_BAR_HEIGHT, peakColor);
        }

        // The bar is followed by a 3 px gap instead of a text line height.
        return y + MIC_BAR_HEIGHT + 3;
    }

    private static int renderTransportStatus(GuiGraphicsExtractor context, Minecraft client, int y) {
        ConnectionState transportState = STATE.transportState.get();
        // A healthy or inactive transport (null, disconnected or connected) adds no line.
        if (transportState == null
                || transportState == ConnectionState.DISCONNECTED
                || transportState == ConnectionState.CONNECTED) {
            return y;
        }

        Component text = switch (transportState) {
            case CONNECTING -> Component.translatable("voxasvoice.hud.udp_connecting");
            case FAILED -> Component.translatable("voxasvoice.hud.udp_retrying");
            case FALLBACK_TCP -> Component.translatable("voxasvoice.hud.tcp_fallback");
            case TCP_ONLY -> Component.translatable("voxasvoice.hud.tcp_only");
            default -> null;
        };
        if (text == null) {
            return y;
        }

        // TCP states are shown in gold as a degraded mode, and connecting or retrying is shown in
        // light blue.
        int color = transportState == ConnectionState.FALLBACK_TCP || transportState == ConnectionState.TCP_ONLY
                ? COLOR_WARNING
                : COLOR_LISTENING;
        context.text(client.font, text, TEXT_X, y, color);
        return y + client.font.lineHeight + 2;
    }

    private static void renderNoiseReductionToast(GuiGraphicsExtractor context, Minecraft client, long now, int y) {
        long toastStart = STATE.noiseReductionToastNanos.get();
        // A start time of 0 is the "no toast" marker, and it is written back once the toast
        // expires.
        if (toastStart == 0) return;
        long elapsed = now - toastStart;
        if (elapsed > TOAST_DURATION_NANOS) {
            STATE.noiseReductionToastNanos.set(0);
            return;
        }

        float alpha;
        // For example, 100 ms after the start alpha is 0.5, and at 3.75 s, with 0.25 s left of the
        // 0.5 s fade, alpha is also 0.5.
        if (elapsed < FADE_IN_NANOS) {
            alpha = (float) elapsed / FADE_IN_NANOS;
        } else if (elapsed > TOAST_DURATION_NANOS - TOAST_FADE_NANOS) {
            long fadeElapsed = TOAST_DURATION_NANOS - elapsed;
            alpha = (float) fadeElapsed / TOAST_FADE_NANOS;
        } else {
            alpha = 1.0f;
        }
        int alphaByte = Math.max(4, Math.min(255, Math.round(alpha * 255)));

        int nrLevel = STATE.noiseReductionLevel.get();
        // The level is clamped again before indexing, and level 0 (off) is drawn in orange while
        // any active level is green.
        String levelKey = NR_LEVEL_KEYS[Math.max(0, Math.min(3, nrLevel))];
        Component text = Component.translatable("voxasvoice.advanced.noise_reduction")
                .append(": ")
                .append(Component.translatable(levelKey));
        int baseColor = nrLevel > 0 ? COLOR_NR_ON : COLOR_NR_OFF;
        int color = (alphaByte << 24) | (baseColor & 0x00FFFFFF);
        // No y is returned, because the toast is always the last line drawn in each path that
        // shows it.
        context.text(client.font, text, TEXT_X, y, color);
    }
}
