package com.ixtetro.voice.core.transport;

import com.ixtetro.voice.core.protocol.VoicePacket;

/**
 * Client transport abstraction for connecting to a relay server.
 */
public interface TransportClient {
    /**
     * Open the transport connection and start receiving packets.
     */
    void connect();

    /**
     * Send a live relay packet to the server.
     */
    void send(VoicePacket packet);

    /**
     * Close transport resources.
     */
    void close();

    /**
     * @return true if the client is connected
     */
    boolean isConnected();

    /**
     * Register callbacks for packet receive/errors/disconnect.
     */
    void setListener(TransportClientListener listener);
}
