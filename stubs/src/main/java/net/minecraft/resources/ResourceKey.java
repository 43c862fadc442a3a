// Stand-in for the game's ResourceKey (net.minecraft.resources): the id of an entry in a registry, e.g. a
// dimension "minecraft:overworld" in the dimension registry. Keys are interned, so equal keys are the same.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<?> registry, Identifier identifier) {
        Identifier registryName = registry.identifier;
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " / " + identifier, k -> new ResourceKey<>(registryName, identifier));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> createRegistryKey(Identifier registryName) {
        Identifier root = Identifier.fromNamespaceAndPath("minecraft", "root");
        return (ResourceKey<T>) VALUES.computeIfAbsent(root + " / " + registryName, k -> new ResourceKey<>(root, registryName));
    }

    public Identifier identifier() { return identifier; }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
