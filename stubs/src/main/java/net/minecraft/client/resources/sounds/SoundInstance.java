// Stand-in for the game's SoundInstance (net.minecraft.client.resources.sounds): one playing of a sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public interface SoundInstance {
    SoundEvent sound();
}
