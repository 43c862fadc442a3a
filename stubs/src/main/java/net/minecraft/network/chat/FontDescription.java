// Stand-in for the game's FontDescription (net.minecraft.network.chat): which font a Style draws its text with.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    /** A font defined by a resource pack file (assets/<namespace>/font/<path>.json). */
    record Resource(Identifier id) implements FontDescription {
    }
}
