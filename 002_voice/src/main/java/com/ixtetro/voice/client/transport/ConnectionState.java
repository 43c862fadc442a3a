/*
 * States of the UDP voice client, including failure and TCP fallback.
 */
package com.ixtetro.voice.client.transport;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    TCP_ONLY,
    FAILED,
    FALLBACK_TCP
}
