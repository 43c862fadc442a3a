// Stand-in for the game's SystemToast (net.minecraft.client.gui.components.toasts): adds a titled toast to the manager.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
    private SystemToast() {
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.show(title, message);
    }

    public static final class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();

        private SystemToastId() {
        }
    }
}
