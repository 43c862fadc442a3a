// Stand-in for the game's CommandSourceStack (net.minecraft.commands): who runs a command (a player or the
// console), where, with which permissions, and where its replies go. sendSuccess with broadcastToOps also
// tells the other operators online, and the console when a player ran it, as "[Name: message]".
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final ServerPlayer player;
    private final MinecraftServer server;

    public CommandSourceStack(Consumer<Component> output, ServerLevel level, PermissionSet permissions, String textName,
                              ServerPlayer player, MinecraftServer server) {
        this.output = output;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.player = player;
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() { return player; }

    public ServerLevel getLevel() { return level; }

    public PermissionSet permissions() { return permissions; }

    public String getTextName() { return textName; }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        output.accept(text);
        if (!broadcastToOps) return;
        Component notice = Component.literal("[" + textName + ": " + text.getString() + "]");
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            if (op != player && op.permissionLevel() >= 2) op.sendSystemMessage(notice);
        }
        if (player != null) server.sendSystemMessage(notice);
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
