// Stand-in for Bukkit's PlayerRegisterChannelEvent (org.bukkit.event.player): the client registered one
// plugin channel (an entry of its minecraft:register list).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRegisterChannelEvent extends PlayerEvent {
    private final String channel;

    public PlayerRegisterChannelEvent(Player player, String channel) {
        super(player);
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
