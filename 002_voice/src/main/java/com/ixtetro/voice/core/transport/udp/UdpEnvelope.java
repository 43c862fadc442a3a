package com.ixtetro.voice.core.transport.udp;

import com.ixtetro.voice.core.protocol.BufferUtils;
import com.ixtetro.voice.core.protocol.PacketCodec;
import com.ixtetro.voice.core.protocol.PacketException;
import com.ixtetro.voice.core.protocol.VoicePacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * UDP envelope wrapper: session binding + token + framed voice packet.
 */
public final class UdpEnvelope {
    /** UDP envelope magic: V X U P. */
    public static final int MAGIC = 0x56585550;
    /** Fixed header size of MAGIC + VERSION + SESSION + TOKEN_LEN + PACKET_LEN. */
    public static final int HEADER_SIZE = 4 + 1 + 8 + 4 + 4;

    public static final int VERSION = 1;

    private final long sessionId;
    private final byte[] token;
    private final VoicePacket packet;

    private UdpEnvelope(long sessionId, byte[] token, VoicePacket packet) {
        this.sessionId = sessionId;
        // A null token is stored as empty, so token() never returns null.
        this.token = token == null ? new byte[0] : token;
        this.packet = packet;
    }

    /** @return Ixtetro session id bound to this UDP datagram. */
    public long sessionId() {
        return sessionId;
    }

    /** @return copy of auth token bytes from envelope. */
    public byte[] token() {
        return token.clone();
    }

    /** @return decoded packet payload. */
    public VoicePacket packet() {
        return packet;
    }

    /** Encodes UDP envelope and embedded packet into a ready-to-read buffer. */
    public static ByteBuffer encode(long sessionId, byte[] token, VoicePacket packet) {
        ByteBuffer packetBuf = PacketCodec.encode(packet);
        int packetLen = packetBuf.remaining();
        int tokenLen = token == null ? 0 : token.length;
        // The fixed header is 4+1+8+4+4 = 21 bytes. For example, a 16-byte token and a 40-byte
        // packet give 77.
        int total = HEADER_SIZE + tokenLen + packetLen;

        ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.BIG_ENDIAN);
        out.putInt(MAGIC);
        out.put((byte) VERSION);
        out.putLong(sessionId);
        BufferUtils.putBytes(out, token);
        out.putInt(packetLen);
        // This consumes packetBuf, leaving it with nothing remaining.
        out.put(packetBuf);
        // The buffer is flipped so the caller reads from the magic onward.
        out.flip();
        return out;
    }

    /** Decodes one UDP envelope and nested packet from {@code buffer}. */
    public static UdpEnvelope decode(ByteBuffer buffer) {
        // order() changes the caller's buffer itself, and decoding advances its position.
        ByteBuffer input = buffer.order(ByteOrder.BIG_ENDIAN);
        if (input.remaining() < HEADER_SIZE) {
            throw new PacketException("UDP envelope too short: " + input.remaining());
        }

        int magic = input.getInt();
        if (magic != MAGIC) {
            throw new PacketException("Bad UDP envelope magic: " + Integer.toHexString(magic));
        }

        int version = Byte.toUnsignedInt(input.get());
        if (version != VERSION) {
            throw new PacketException("UDP envelope version mismatch: " + version);
        }

        long sessionId = input.getLong();
        byte[] token = BufferUtils.getBytes(input);
        int packetLen = input.getInt();
        // A negative length or one past the end is rejected before allocating. Bytes after the
        // packet are ignored.
        if (packetLen < 0 || packetLen > input.remaining()) {
            throw new PacketException("Invalid UDP packet length: " + packetLen);
        }

        byte[] packetBytes = new byte[packetLen];
        input.get(packetBytes);
        // The nested packet is decoded from its own copy, so it cannot read past packetLen.
        VoicePacket packet = PacketCodec.decode(ByteBuffer.wrap(packetBytes).order(ByteOrder.BIG_ENDIAN));
        return new UdpEnvelope(sessionId, token, packet);
    }

    /** @return true when buffer starts with the envelope magic value. */
    public static boolean looksLikeEnvelope(ByteBuffer buffer) {
        if (buffer.remaining() < 4) {
            return false;
        }
        // The absolute get leaves the position alone, so the same buffer can still go to decode.
        int magic = buffer.getInt(buffer.position());
        return magic == MAGIC;
    }
}
