// Stand-in for the game's LocalPlayer (net.minecraft.client.player): the player this client plays. Chat and
// action-bar messages the game would show are printed to standard output.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** Moves to another level (a dimension change). */
    public void moveTo(ClientLevel level) {
        setLevel(level);
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        System.out.println("[overlay] " + message.getString());
    }
}
