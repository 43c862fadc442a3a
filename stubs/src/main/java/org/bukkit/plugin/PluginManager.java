// Stand-in for Bukkit's PluginManager (org.bukkit.plugin): registers a listener's @EventHandler methods and
// calls them, by priority, for each event the host fires.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                HandlerList.register(new HandlerList.Handler(listener, method, annotation.priority()));
            }
        }
    }

    /** Calls every handler whose parameter type accepts the event; a throwing handler is logged. */
    public void callEvent(Event event) {
        for (HandlerList.Handler handler : HandlerList.handlers()) {
            Method method = handler.method();
            if (!method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                method.invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                java.util.logging.Logger.getLogger("").log(Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.listener(), cause);
            }
        }
    }
}
