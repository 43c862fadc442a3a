// Stand-in for the game's SoundEvent (net.minecraft.sounds): a named sound.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
