// Stand-in for the game's Level (net.minecraft.world.level): one dimension of the world, named by its
// ResourceKey (e.g. minecraft:overworld); the server side (ServerLevel) knows its server.
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

public abstract class Level {
    public static final ResourceKey<ResourceKey<Level>> DIMENSION_REGISTRY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, Identifier.fromNamespaceAndPath("minecraft", "the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, Identifier.fromNamespaceAndPath("minecraft", "the_end"));

    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    /** The server this level runs in; null on the client. */
    public MinecraftServer getServer() { return null; }
}
