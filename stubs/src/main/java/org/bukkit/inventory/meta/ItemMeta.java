// Stand-in for Bukkit's ItemMeta (org.bukkit.inventory.meta): an item's display name and custom model data.
package org.bukkit.inventory.meta;

public class ItemMeta implements Cloneable {
    private String displayName;
    private Integer customModelData;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    /**
     * When unset, this throws NullPointerException from unboxing, where Bukkit throws
     * IllegalStateException.
     */
    public int getCustomModelData() {
        return customModelData;
    }

    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
