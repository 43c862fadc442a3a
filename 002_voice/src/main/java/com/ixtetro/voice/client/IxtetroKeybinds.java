/*
 * Holds the client's key mappings as shared static fields and provides a helper that discards
 * queued presses on any one of them.
 */
package com.ixtetro.voice.client;

import net.minecraft.client.KeyMapping;

public final class IxtetroKeybinds {
    public static KeyMapping OPEN_MENU;
    public static KeyMapping GROUP_KEY;
    public static KeyMapping PUSH_TO_TALK;
    public static KeyMapping WHISPER;
    public static KeyMapping PRIORITY;
    public static KeyMapping MEGAPHONE;
    public static KeyMapping WALKIE_TALKIE;
    public static KeyMapping RECORD_TOGGLE;

    private IxtetroKeybinds() {}

    /** Drains any pending clicks queued on the given key mapping. */
    public static void clearClicks(KeyMapping keyMapping) {
        if (keyMapping == null) return;
        // Loops until consumeClick reports no more queued presses, so clicks buffered earlier
        // cannot trigger an action later.
        while (keyMapping.consumeClick()) { }
    }
}
