package com.ixtetro.voice.paper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * YAML-backed persistence for server-wide voice mutes: {@code mutes.<uuid>: <untilEpochMs>} in
 * mutes.yml of the plugin data folder.
 */
final class MuteRepository {
    private final JavaPlugin plugin;
    private final File file;

    MuteRepository(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "mutes.yml");
    }

    /**
     * A missing file gives an empty map. Entries with an unparseable UUID are skipped with a
     * warning; expired entries are kept, since the caller drops them.
     */
    Map<UUID, Long> load() {
        Map<UUID, Long> results = new HashMap<>();
        if (!file.exists()) {
            return results;
        }
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("mutes");
        if (section == null) {
            return results;
        }
        for (String uuidStr : section.getKeys(false)) {
            try {
                results.put(UUID.fromString(uuidStr), section.getLong(uuidStr, 0L));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Skipping invalid muted player UUID: " + uuidStr);
            }
        }
        return results;
    }

    void save(Map<UUID, Long> mutes) {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder for mute persistence");
            return;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", 1);
        for (Map.Entry<UUID, Long> entry : mutes.entrySet()) {
            yaml.set("mutes." + entry.getKey(), entry.getValue());
        }

        GroupRepository.writeAtomically(plugin, yaml, file, "mutes");
    }
}
