// Stand-in for the game's ClientLevel (net.minecraft.client.multiplayer): the dimension the client is in, with the
// players the server's player list places in it. The terrain is flat: solid blocks below y = 64, air from 64 up;
// the sky is open above the ground, and the weather is clear.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public static final int GROUND_Y = 64;
    private final Holder<DimensionType> dimensionType;
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
        Identifier id = dimension.identifier();
        this.dimensionType = new Holder.Reference<>(ResourceKey.create(DimensionType.REGISTRY, id));
    }

    public List<AbstractClientPlayer> players() { return players; }

    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionType; }

    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= GROUND_Y; }

    public boolean isRaining() { return false; }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < GROUND_Y ? BlockState.STONE : BlockState.AIR;
    }
}
