// Stand-in for Bukkit's Material (org.bukkit): the item types the plugin and the host's `give` use.
package org.bukkit;

public enum Material {
    AIR, COMPASS, STICK
}
