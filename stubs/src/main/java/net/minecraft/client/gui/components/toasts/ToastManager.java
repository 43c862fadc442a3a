// Stand-in for the game's ToastManager (net.minecraft.client.gui.components.toasts): prints each toast to standard
// output (the game would show it in the top right corner) and keeps the latest for the screenshot.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class ToastManager {
    private volatile String latest;

    void show(Component title, Component message) {
        latest = title.getString() + (message == null ? "" : ": " + message.getString());
        System.out.println("[Toast] " + latest);
    }

    /** The text of the last toast shown, or null. */
    public String latest() {
        return latest;
    }
}
