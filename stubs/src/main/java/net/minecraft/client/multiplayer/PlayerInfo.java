// Stand-in for the game's PlayerInfo (net.minecraft.client.multiplayer): one entry of the server's player list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
        this.skin = new PlayerSkin(profile.id());
    }

    public GameProfile getProfile() { return profile; }
    public PlayerSkin getSkin() { return skin; }
}
