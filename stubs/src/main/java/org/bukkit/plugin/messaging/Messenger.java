// Stand-in for Bukkit's Messenger (org.bukkit.plugin.messaging): the plugin channels a plugin registered.
// Incoming messages from a client are handed to the channel's listeners; a plugin may send only on the
// outgoing channels it registered.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Registration(Plugin plugin, PluginMessageListener listener) {
    }

    private final Map<String, List<Registration>> incoming = new ConcurrentHashMap<>();
    private final Map<String, Set<Plugin>> outgoing = new ConcurrentHashMap<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(new Registration(plugin, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        List<Registration> list = incoming.get(channel);
        if (list != null) {
            list.remove(new Registration(plugin, listener));
            if (list.isEmpty()) {
                incoming.remove(channel);
            }
        }
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<Plugin> plugins = outgoing.get(channel);
        if (plugins != null) {
            plugins.remove(plugin);
        }
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<Plugin> plugins = outgoing.get(channel);
        return plugins != null && plugins.contains(plugin);
    }

    /** The channels some plugin listens on: what the server announces to a client. */
    public Set<String> getIncomingChannels() {
        return new TreeSet<>(incoming.keySet());
    }

    /** Hands a client's message to every listener of its channel; unknown channels are ignored. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration registration : incoming.getOrDefault(channel, List.of())) {
            registration.listener().onPluginMessageReceived(channel, source, message);
        }
    }
}
