package com.ixtetro.voice.core.protocol;

import java.nio.ByteBuffer;

/**
 * Length-prefixed byte arrays: a big-endian int32 length, then the bytes.
 */
public final class BufferUtils {
    private BufferUtils() {
    }

    /** Writes {@code bytes} with its length; null is written as an empty array. */
    public static void putBytes(ByteBuffer out, byte[] bytes) {
        if (bytes == null) {
            out.putInt(0);
            return;
        }
        out.putInt(bytes.length);
        out.put(bytes);
    }

    /** Reads one length-prefixed array; a length that is negative or past the end is rejected. */
    public static byte[] getBytes(ByteBuffer in) {
        if (in.remaining() < Integer.BYTES) {
            throw new PacketException("Missing byte array length");
        }
        int length = in.getInt();
        if (length < 0 || length > in.remaining()) {
            throw new PacketException("Invalid byte array length: " + length);
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }
}
