// Stand-in for the game's BuiltinDimensionTypes (net.minecraft.world.level.dimension): the keys of the game's own
// dimension types.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltinDimensionTypes {
    public static final ResourceKey<DimensionType> OVERWORLD = key("overworld");
    public static final ResourceKey<DimensionType> NETHER = key("the_nether");
    public static final ResourceKey<DimensionType> END = key("the_end");

    private BuiltinDimensionTypes() {}

    private static ResourceKey<DimensionType> key(String path) {
        return ResourceKey.create(DimensionType.REGISTRY, Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
