package com.ixtetro.voice.core.transport;

import com.ixtetro.voice.core.protocol.VoicePacket;

/**
 * Client-side transport callbacks.
 */
public interface TransportClientListener {
    /**
     * Called for each packet received from the server.
     */
    void onPacket(VoicePacket packet);

    /**
     * Called when transport-level errors occur.
     */
    void onError(Throwable error);

    /**
     * Called when the transport disconnects.
     *
     * @param reason optional reason string
     */
    void onDisconnect(String reason);
}
