package com.ixtetro.voice.core.transport;

import com.ixtetro.voice.core.protocol.HelloPacket;
import com.ixtetro.voice.core.protocol.VoicePacket;

import java.net.SocketAddress;

/**
 * Server-side transport callbacks.
 */
public interface TransportServerListener {
    /**
     * Handle a client hello/handshake.
     */
    void onHello(HelloPacket hello, SocketAddress sender);

    /**
     * Handle a live relay packet.
     */
    void onPacket(long sender, VoicePacket packet, SocketAddress origin);

    /**
     * Handle transport-level errors.
     */
    void onError(Throwable error);
}
