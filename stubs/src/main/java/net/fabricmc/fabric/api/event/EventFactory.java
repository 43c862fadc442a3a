// Stand-in for Fabric's EventFactory (net.fabricmc.fabric.api.event): makes events whose invoker loops over
// an array of the registered listeners.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
