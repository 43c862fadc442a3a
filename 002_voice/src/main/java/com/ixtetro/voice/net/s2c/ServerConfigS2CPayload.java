/*
 * Sends the server's voice settings to the client: range, lock, forced push-to-talk, bitrate cap,
 * UDP relay flag and port, protocol version, an encryption key and two feature permissions. The
 * encoder writes every field, while the decoder reads the first two unconditionally and each later
 * field only while bytes remain, filling in defaults otherwise. As a result, a shorter payload
 * that stops after any field still decodes. Both feature permissions share one flags byte, and the
 * seven-argument constructor builds a config with no key and both features allowed.
 */
package com.ixtetro.voice.net.s2c;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerConfigS2CPayload(
        int voiceRange,
        boolean serverLocked,
        boolean forcedPtt,
        int maxBitrateKbps,
        boolean udpRelayEnabled,
        int udpPort,
        int protocolVersion,
        byte[] encryptionKey,
        boolean megaphoneAllowed,
        boolean priorityAllowed
) implements CustomPacketPayload {

    /**
     * The decoder uses this bitrate when the payload ends before the bitrate field.
     */
    private static final int DEFAULT_MAX_BITRATE_KBPS = 64;
    /**
     * The upper bound, in bytes, on a key length the decoder accepts.
     */
    private static final int AES_KEY_SIZE = 16;

    public static final Type<ServerConfigS2CPayload> ID = MinecraftCompat.payloadType("server_config_s2c");

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerConfigS2CPayload> CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeVarInt(value.voiceRange());
                buf.writeBoolean(value.serverLocked());
                buf.writeBoolean(value.forcedPtt());
                buf.writeVarInt(value.maxBitrateKbps());
                buf.writeBoolean(value.udpRelayEnabled());
                buf.writeVarInt(value.udpPort());
                buf.writeVarInt(value.protocolVersion());
                // Key length is always written; key bytes follow only when non-empty
                byte[] key = value.encryptionKey();
                buf.writeVarInt(key.length);
                if (key.length > 0) {
                    buf.writeBytes(key);
                }
                // Bit 0x01 marks megaphone and 0x02 priority, so both allowed gives 0x03 and only
                // priority gives 0x02.
                byte featureFlags = 0;
                if (value.megaphoneAllowed()) {
                    featureFlags |= 0x01;
                }
                if (value.priorityAllowed()) {
                    featureFlags |= 0x02;
                }
                buf.writeByte(featureFlags);
            },
            buf -> {
                int range = buf.readVarInt();
                boolean locked = buf.readBoolean();
                // Defaults for fields missing from shorter payloads
                boolean forcedPtt = false;
                int maxBitrateKbps = DEFAULT_MAX_BITRATE_KBPS;
                boolean udpRelayEnabled = false;
                int udpPort = 0;
                int protocolVersion = 0;
                byte[] encryptionKey = new byte[0];
                // Read optional trailing fields only when present
                if (buf.isReadable()) forcedPtt = buf.readBoolean();
                // Each probe follows the previous one, so a payload can drop only a trailing run
                // of fields, never one in the middle; a payload ending after udpRelayEnabled
                // yields udpPort 0 and protocolVersion 0.
                if (buf.isReadable()) maxBitrateKbps = buf.readVarInt();
                if (buf.isReadable()) udpRelayEnabled = buf.readBoolean();
                if (buf.isReadable()) udpPort = buf.readVarInt();
                if (buf.isReadable()) protocolVersion = buf.readVarInt();
                if (buf.isReadable()) {
                    // When the length is out of range or the bytes are short, encryptionKey stays
                    // the empty array set above.
                    int keyLen = buf.readVarInt();
                    // Accept the key only if its length is 1..AES_KEY_SIZE and all bytes are present
                    if (keyLen > 0 && keyLen <= AES_KEY_SIZE && buf.readableBytes() >= keyLen) {
                        encryptionKey = new byte[keyLen];
                        buf.readBytes(encryptionKey);
                    }
                }
                // Unlike the false defaults above, both features default to allowed when the flags
                // byte is absent.
                boolean megaphoneAllowed = true;
                boolean priorityAllowed = true;
                if (buf.isReadable()) {
                    byte featureFlags = buf.readByte();
                    megaphoneAllowed = (featureFlags & 0x01) != 0;
                    priorityAllowed = (featureFlags & 0x02) != 0;
                }
                return new ServerConfigS2CPayload(range, locked, forcedPtt, maxBitrateKbps, udpRelayEnabled, udpPort, protocolVersion, encryptionKey, megaphoneAllowed, priorityAllowed);
            }
    );

    /**
     * A convenience constructor for configs without encryption, passing an empty key, which the
     * encoder sends as a zero length, and allowing both features.
     */
    public ServerConfigS2CPayload(int voiceRange, boolean serverLocked, boolean forcedPtt, int maxBitrateKbps, boolean udpRelayEnabled, int udpPort, int protocolVersion) {
        this(voiceRange, serverLocked, forcedPtt, maxBitrateKbps, udpRelayEnabled, udpPort, protocolVersion, new byte[0], true, true);
    }

    @Override
    public Type<ServerConfigS2CPayload> type() {
        return ID;
    }
}
