// Stand-in for the game's PlayerSkin (net.minecraft.client.resources): the skin of a listed player; here only the
// player id it belongs to (the stand-in has no skin textures).
package net.minecraft.client.resources;

import java.util.UUID;

public record PlayerSkin(UUID playerId) {
}
