package com.ixtetro.voice.core.transport;

import com.ixtetro.voice.core.protocol.VoicePacket;

/**
 * Server transport abstraction used by the relay logic.
 */
public interface TransportServer {
    /**
     * Bind/open the transport so clients can connect.
     */
    void bind();

    /**
     * Start processing transport events.
     */
    void start();

    /**
     * Stop the transport and release resources.
     */
    void stop();

    /**
     * Send a packet to a specific target.
     */
    void send(long target, VoicePacket packet);

    /**
     * Register callbacks for inbound transport events.
     */
    void setListener(TransportServerListener listener);
}
