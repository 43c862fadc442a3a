// Stand-in for Bukkit's static facade (org.bukkit.Bukkit): the one running server.
package org.bukkit;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Set by the host when it starts. */
    public static void setServer(Server running) {
        server = running;
    }

    /** True on the server's main (tick) thread. */
    public static boolean isPrimaryThread() {
        return server != null && server.isPrimaryThread();
    }
}
