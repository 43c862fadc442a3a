// Stand-in for the game's DeltaTracker (net.minecraft.client): how far the frame being drawn is between two game
// ticks. The stand-in draws once per tick, right after it, so a frame is always a whole tick on.
package net.minecraft.client;

public class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 1.0f;
    }
}
