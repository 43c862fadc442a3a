/*
 * Strips any port from a server address to leave the host, handles bracketed IPv6, and returns
 * loopback for null or blank input.
 */
package com.ixtetro.voice.net;

public final class ServerAddressParser {
    private ServerAddressParser() {
    }

    public static String extractHost(String serverAddress) {
        if (serverAddress == null || serverAddress.isBlank()) {
            return "127.0.0.1";
        }

        String addr = serverAddress.trim();
        if (addr.startsWith("[")) {
            int end = addr.indexOf(']');
            if (end > 1) {
                return addr.substring(1, end);
            }
        }

        int firstColon = addr.indexOf(':');
        int lastColon = addr.lastIndexOf(':');
        // A single colon means host:port, so "host:25565" gives "host"; two or more colons, as in
        // a bare "::1", are kept whole as IPv6.
        if (firstColon >= 0 && firstColon == lastColon) {
            return addr.substring(0, lastColon);
        }
        return addr;
    }
}
