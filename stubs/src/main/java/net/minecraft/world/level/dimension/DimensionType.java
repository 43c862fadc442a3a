// Stand-in for the game's DimensionType (net.minecraft.world.level.dimension): the kind of a dimension, keyed in the
// dimension-type registry (the same ids as the dimensions themselves).
package net.minecraft.world.level.dimension;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class DimensionType {
    public static final ResourceKey<ResourceKey<DimensionType>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension_type"));

    private DimensionType() {}
}
