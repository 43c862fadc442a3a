// Stand-in for the game's BlockState (net.minecraft.world.level.block.state): a block in the world; the stand-in
// world knows solid stone and air.
package net.minecraft.world.level.block.state;

public record BlockState(String name, boolean canOcclude) {
    public static final BlockState AIR = new BlockState("air", false);
    public static final BlockState STONE = new BlockState("stone", true);
}
