/*
 * Loads and saves voice group definitions as groups.yml in the plugin data folder. load reads each
 * child of the groups section and fills in defaults. It skips bad UUIDs and role names, drops
 * groups with names outside 3 to 24 characters, prunes expired mutes, and removes role assignments
 * that point to undefined roles. The result is keyed by group code in file order. save rebuilds
 * the whole YAML from the given records and passes it to writeAtomically, which writes a temp file
 * and moves it over the target. save writes a version key of 2, which load never reads.
 */
package com.ixtetro.voice.paper;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * YAML-backed persistence for group metadata and memberships.
 */
final class GroupRepository {
    /**
     * Snapshot of a group's persistent data.
     * maxMembers is clamped to [2, 50] during load.
     *
     * @param mutedMembers map of muted player UUIDs to expiration times (System.currentTimeMillis() units),
     *                     Long.MAX_VALUE for a mute without expiry
     */
    record GroupRecord(
        String code,
        String name,
        int maxMembers,
        String passwordHash,
        boolean pinned,
        String openPolicy,
        List<UUID> members,
        UUID ownerUuid,
        String description,
        List<RoleRecord> roles,
        Map<UUID, String> memberRoles,
        Map<UUID, Long> mutedMembers
    ) {}

    /**
     * Role definition for permission management.
     *
     * @param name the role name
     * @param permissions bitmask of permissions
     */
    record RoleRecord(String name, int permissions) {}

    private final JavaPlugin plugin;
    private final File file;

    GroupRepository(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "groups.yml");
    }

    /**
     * Returns an empty map when the file or the groups section is missing. LinkedHashMap keeps the
     * YAML key order.
     */
    Map<String, GroupRecord> load() {
        Map<String, GroupRecord> results = new LinkedHashMap<>();
        if (!file.exists()) {
            return results;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection groupsSection = yaml.getConfigurationSection("groups");
        if (groupsSection == null) {
            return results;
        }

        for (String code : groupsSection.getKeys(false)) {
            ConfigurationSection section = groupsSection.getConfigurationSection(code);
            if (section == null) {
                continue;
            }

            String name = section.getString("name", "").trim();
            // The default is 10 before clamping; a stored 1 becomes 2 and a stored 80 becomes 50.
            int maxMembers = clamp(section.getInt("maxMembers", 10), 2, 50);
            String passwordHash = section.getString("passwordHash", "");
            boolean pinned = section.getBoolean("pinned", false);
            // With no openPolicy key, pinned groups default to ALWAYS_OPEN and the rest to NORMAL.
            String openPolicy = section.getString("openPolicy", pinned ? "ALWAYS_OPEN" : "NORMAL");
            String description = section.getString("description", "");

            List<UUID> members = new ArrayList<>();
            // Each bad UUID is skipped alone and the rest of the group still loads; duplicate
            // entries are kept as they are.
            for (String raw : section.getStringList("members")) {
                try {
                    members.add(UUID.fromString(raw));
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Skipping invalid group member UUID: " + raw + " in " + code);
                }
            }

            // The name was trimmed when read, so "  ab  " counts as length 2 and the group is
            // skipped. This check comes after member parsing, so member warnings can be logged for
            // a group that is then dropped.
            if (name.length() < 3 || name.length() > 24) {
                plugin.getLogger().warning("Skipping invalid group name for code " + code);
                continue;
            }

            // Load owner UUID
            UUID ownerUuid = null;
            String ownerRaw = section.getString("ownerUuid", "");
            // An empty or unparsable owner leaves ownerUuid null and the group still loads.
            if (!ownerRaw.isEmpty()) {
                try {
                    ownerUuid = UUID.fromString(ownerRaw);
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Skipping invalid ownerUuid for group " + code);
                }
            }

            // Load roles
            List<RoleRecord> roles = new ArrayList<>();

            ConfigurationSection rolesSection = section.getConfigurationSection("roles");
            if (rolesSection != null) {
                for (String roleName : rolesSection.getKeys(false)) {
                    // Role names must be 1 to 32 characters of lowercase letters, digits or
                    // underscores, so "Admin" is skipped for its capital letter.
                    if (!isValidRoleName(roleName)) {
                        plugin.getLogger().warning("Skipping invalid role name in group " + code + ": " + roleName);
                        continue;
                    }

                    // Permissions come from the nested key <role>.permissions; a missing value
                    // gives an empty bitmask of 0.
                    int perms = rolesSection.getInt(roleName + ".permissions", 0);
                    roles.add(new RoleRecord(roleName, perms));
                }
            }

            // Load member role assignments
            Map<UUID, String> memberRoles = new HashMap<>();
            ConfigurationSection memberRolesSection = section.getConfigurationSection("memberRoles");
            if (memberRolesSection != null) {
                for (String uuidStr : memberRolesSection.getKeys(false)) {
                    try {
                        UUID memberId = UUID.fromString(uuidStr);
                        String roleName = memberRolesSection.getString(uuidStr, "");
                        // Blank role names are not stored, so that member loads with no role.
                        if (!roleName.isBlank()) {
                            memberRoles.put(memberId, roleName);
                        }
                    } catch (IllegalArgumentException ex) {
                        plugin.getLogger().warning("Skipping invalid memberRole UUID: " + uuidStr + " in " + code);
                    }
                }
            }

            // Load muted members and prune expired entries.
            Map<UUID, Long> mutedMembers = new HashMap<>();
            ConfigurationSection mutedSection = section.getConfigurationSection("mutedMembers");
            if (mutedSection != null) {
                long now = System.currentTimeMillis();
                for (String uuidStr : mutedSection.getKeys(false)) {
                    try {
                        UUID memberId = UUID.fromString(uuidStr);
                        // A missing or non-numeric value reads as 0, which is never later than
                        // now, so the entry is pruned. An entry equal to now is also pruned, since
                        // it must be strictly later to be kept.
                        long until = mutedSection.getLong(uuidStr, 0);
                        if (until == Long.MAX_VALUE || until > now) {
                            mutedMembers.put(memberId, until);
                        }
                    } catch (IllegalArgumentException ex) {
                        plugin.getLogger().warning("Skipping invalid mutedMember UUID: " + uuidStr + " in " + code);
                    }
                }
            }

            // Validate that all member roles reference existing roles
            Set<String> validRoleNames = roles.stream()
                .map(r -> r.name())
                .collect(Collectors.toSet());
            // Runs after roles are parsed. Example: a member assigned "mod" when only "admin" is
            // defined loses the assignment. Assignments to roles skipped for invalid names are
            // dropped the same way.
            memberRoles.entrySet().removeIf(e -> !validRoleNames.contains(e.getValue()));

            results.put(code, new GroupRecord(
                code,
                name,
                maxMembers,
                passwordHash,
                pinned,
                openPolicy,
                members,
                ownerUuid,
                description,
                roles,
                memberRoles,
                mutedMembers
            ));
        }

        return results;
    }

    void save(Collection<GroupRecord> groups) {
        // If the folder can't be created, nothing is written and the existing file stays as it
        // was.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder for group persistence");
            return;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", 2);
        for (GroupRecord group : groups) {
            String base = "groups." + group.code();
            yaml.set(base + ".name", group.name());
            yaml.set(base + ".maxMembers", group.maxMembers());
            yaml.set(base + ".passwordHash", group.passwordHash());
            yaml.set(base + ".pinned", group.pinned());
            yaml.set(base + ".openPolicy", group.openPolicy());

            // A null owner leaves the key out; load then reads an empty string and restores null.
            if (group.ownerUuid() != null) {
                yaml.set(base + ".ownerUuid", group.ownerUuid().toString());
            }
            // A null description is stored as an empty string, which load's default of "" matches.
            yaml.set(base + ".description", group.description() != null ? group.description() : "");

            // Save basic member list.
            List<String> members = new ArrayList<>(group.members().size());
            for (UUID memberId : group.members()) {
                members.add(memberId.toString());
            }
            yaml.set(base + ".members", members);

            // Save role definitions
            if (group.roles() != null) {
                for (RoleRecord role : group.roles()) {
                    // The role name becomes part of the YAML path. The same pattern load uses
                    // rules out dots, which would otherwise split the name into nested sections.
                    if (!isValidRoleName(role.name())) {
                        plugin.getLogger().warning("Skipping invalid role name while saving group " + group.code() + ": " + role.name());
                        continue;
                    }
                    yaml.set(base + ".roles." + role.name() + ".permissions", role.permissions());
                }
            }

            // Save member role assignments
            if (group.memberRoles() != null) {
                for (Map.Entry<UUID, String> entry : group.memberRoles().entrySet()) {
                    // Assignments are written without checking that the role exists; load filters
                    // out the ones that point nowhere.
                    yaml.set(base + ".memberRoles." + entry.getKey().toString(), entry.getValue());
                }
            }

            // Save muted members
            if (group.mutedMembers() != null) {
                for (Map.Entry<UUID, Long> entry : group.mutedMembers().entrySet()) {
                    // Mutes are written as given, expired or not; load prunes the expired ones on
                    // the next read.
                    yaml.set(base + ".mutedMembers." + entry.getKey().toString(), entry.getValue());
                }
            }
        }

        // The whole file is rebuilt from the given collection, so any group not passed in
        // disappears from disk.
        writeAtomically(plugin, yaml, file, "groups");
    }

    /** Writes the YAML to the file atomically via temp file + move; mutes.yml is written the same way. */
    static void writeAtomically(JavaPlugin plugin, YamlConfiguration yaml, File file, String kind) {
        // Write atomically via temp file + move.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        // The temp file sits in the same directory as the target, named with a .tmp suffix, so the
        // move stays within one directory.
        try {
            // Writing to a temp file first means the file is never seen half-written.
            yaml.save(tmp);
            try {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicEx) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            // IO failures are only logged; the caller gets no signal that the save failed.
            plugin.getLogger().warning("Failed to persist " + file.getName() + ": " + ex.getMessage());
        } finally {
            // After a successful move the temp file no longer exists, so the delete only runs when
            // the write or the move failed partway.
            if (tmp.exists() && !tmp.delete()) {
                plugin.getLogger().warning("Failed to cleanup temporary " + kind + " file");
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        // Bounds value to [min, max]; for example, clamp(80, 2, 50) gives 50.
        return Math.max(min, Math.min(max, value));
    }

    static boolean isValidRoleName(String roleName) {
        // String.matches must match the whole string, so "ok role" with its space fails.
        return roleName != null && roleName.matches("[a-z0-9_]{1,32}");
    }
}
