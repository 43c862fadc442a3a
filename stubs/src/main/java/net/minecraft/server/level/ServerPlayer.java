// Stand-in for the game's ServerPlayer (net.minecraft.server.level): a connected player on the server, with
// UUID, name, position and level, an operator level, and system messages sent down its connection.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /** The player's connection; set by the host when the player logs in. */
    public ServerGamePacketListenerImpl connection;
    private volatile int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    /** Operator level (0 = none, 4 = owner); the host's `op` sets it. */
    public int permissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    public void teleportTo(ServerLevel level, double x, double y, double z) {
        setLevel(level);
        setPos(x, y, z);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** A chat message, or with overlay an action-bar message. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) {
            if (overlay) connection.sendOverlay(message.getString());
            else connection.sendSystem(message.getString());
        }
    }

    /** The command source of this player's chat commands. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, level(), new PermissionSet(permissionLevel),
                getName().getString(), this, server);
    }
}
