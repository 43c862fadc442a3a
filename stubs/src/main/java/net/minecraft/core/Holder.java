// Stand-in for the game's Holder (net.minecraft.core): a registry entry, told apart by its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    boolean is(ResourceKey<T> key);

    record Reference<T>(ResourceKey<T> key) implements Holder<T> {
        @Override
        public boolean is(ResourceKey<T> other) { return key == other; }
    }
}
