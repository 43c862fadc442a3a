package com.ixtetro.voice.platform;

import java.util.function.Consumer;

/**
 * Holds the packet sender registered at init time.
 */
public final class IxtetroNetworking {
    private static Consumer<Object> packetSender;

    private IxtetroNetworking() {}

    /**
     * A later call replaces the earlier sender.
     */
    public static void init(Consumer<Object> sender) {
        packetSender = sender;
    }

    /** Sends a packet to the server from the client. */
    public static void sendToServer(Object payload) {
        // Fails fast if init has not run yet.
        if (packetSender == null) {
            throw new IllegalStateException("IxtetroNetworking not initialized");
        }
        packetSender.accept(payload);
    }
}
