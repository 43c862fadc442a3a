// Stand-in for authlib's GameProfile (com.mojang.authlib): a player's id and name, as the player list carries them.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
