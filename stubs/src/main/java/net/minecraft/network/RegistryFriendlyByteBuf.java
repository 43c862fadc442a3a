// Stand-in for the game's RegistryFriendlyByteBuf (net.minecraft.network): the play-phase buffer custom
// payload codecs write to; here the plain FriendlyByteBuf encodings with no registry access.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
    }

    public RegistryFriendlyByteBuf(byte[] bytes) {
        super(bytes);
    }
}
