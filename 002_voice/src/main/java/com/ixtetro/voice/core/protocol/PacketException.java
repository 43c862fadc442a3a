package com.ixtetro.voice.core.protocol;

/**
 * Thrown for any malformed or truncated relay packet. Unchecked, and not an IOException, so
 * callers can catch it beside I/O errors.
 */
public class PacketException extends RuntimeException {
    public PacketException(String message) {
        super(message);
    }
}
