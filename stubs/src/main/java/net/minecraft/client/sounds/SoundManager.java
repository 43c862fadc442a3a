// Stand-in for the game's SoundManager (net.minecraft.client.sounds): game sounds are not played by the stand-in;
// each one is printed to standard output.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
        System.out.println("[sound] " + sound.sound().location());
    }
}
