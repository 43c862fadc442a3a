// Stand-in for Bukkit's ConfigurationSection (org.bukkit.configuration): a section of a YAML configuration whose
// values are reached by dotted paths ("a.b.c") through nested sections.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    /** The keys of this section in file order; with deep, also the dotted paths of every nested value. */
    Set<String> getKeys(boolean deep);

    /** Stores the value at the path, creating the sections on the way; a null value removes the path. */
    void set(String path, Object value);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    String getString(String path, String def);

    /** The list at the path with its strings and plain values as strings; empty when there is no list. */
    List<String> getStringList(String path);

    /** The section at the path, or null when the path holds no section. */
    ConfigurationSection getConfigurationSection(String path);
}
