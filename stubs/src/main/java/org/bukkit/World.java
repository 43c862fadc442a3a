// Stand-in for Bukkit's World (org.bukkit): a world with its id and its dimension kind.
package org.bukkit;

import java.util.UUID;

public final class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final UUID uid;
    private final Environment environment;

    public World(String name, Environment environment) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Environment getEnvironment() {
        return environment;
    }
}
