// Stand-in for Bukkit's HandlerList (org.bukkit.event): the registered @EventHandler methods, kept in
// priority order; PluginManager fills and calls it.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HandlerList {
    /** One registered handler method. */
    public record Handler(Listener listener, Method method, EventPriority priority) {
    }

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    public static void register(Handler handler) {
        HANDLERS.add(handler);
        HANDLERS.sort(Comparator.comparing(Handler::priority));
    }

    public static List<Handler> handlers() {
        return HANDLERS;
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(h -> h.listener() == listener);
    }
}
