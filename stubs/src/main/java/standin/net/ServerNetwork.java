// Stand-in game network (not part of the game): the server side, shared by the Fabric and Paper stand-in hosts.
// Binds 127.0.0.1, accepts clients on a thread, reads each client's frames on its own thread.
package standin.net;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;

public final class ServerNetwork {
    private final ServerSocket server;
    private final Listener listener;

    public ServerNetwork(int port, Listener listener) throws IOException {
        this.listener = listener;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "Network accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Connection c = new Connection(socket);
                Thread reader = new Thread(() -> readLoop(c), "Network reader " + socket.getPort());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void readLoop(Connection c) {
        boolean loggedIn = false;
        try {
            while (true) {
                Frame f = Frame.read(c.in);
                if (!loggedIn) {
                    if (f.type != Frame.LOGIN) throw new IOException("first frame must be LOGIN");
                    c.login(f.string(0), f.uuid(1));
                    loggedIn = true;
                    listener.onLogin(c, f.string(0), f.uuid(1));
                    continue;
                }
                switch (f.type) {
                    case Frame.CHANNELS -> listener.onChannels(c, f.strings(0));
                    case Frame.PAYLOAD -> listener.onPayload(c, f.string(0), f.bytes(1));
                    case Frame.COMMAND -> listener.onCommand(c, f.string(0));
                    case Frame.MOVE -> listener.onMove(c, f.number(0), f.number(1), f.number(2), f.string(3));
                    case Frame.LEAVE -> { return; }
                    default -> throw new IOException("unexpected frame " + f.type + " from client");
                }
            }
        } catch (EOFException ignored) {
        } catch (IOException e) {
            if (!server.isClosed()) System.err.println("[network] " + c + ": " + e.getMessage());
        } finally {
            c.close();
            if (loggedIn) listener.onLeave(c);
        }
    }

    /** Called on network threads: hosts hop to their tick thread. */
    public interface Listener {
        void onLogin(Connection c, String name, UUID uuid);
        void onChannels(Connection c, List<String> channels);
        void onPayload(Connection c, String channel, byte[] data);
        void onCommand(Connection c, String line);
        void onMove(Connection c, double x, double y, double z, String dimension);
        /** LEAVE frame or socket closed (called once). */
        void onLeave(Connection c);
    }
}
