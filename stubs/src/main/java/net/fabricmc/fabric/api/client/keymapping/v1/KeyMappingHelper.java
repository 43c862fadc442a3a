// Stand-in for Fabric's KeyMappingHelper (net.fabricmc.fabric.api.client.keymapping.v1): adds a mod's key mapping to
// the game's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        REGISTERED.add(mapping);
        return mapping;
    }

    /** Host side: the mappings in the controls, in registration order. */
    public static List<KeyMapping> registered() { return List.copyOf(REGISTERED); }
}
