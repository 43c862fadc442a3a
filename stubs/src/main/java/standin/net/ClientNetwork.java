// Stand-in game network (not part of the game): the client side, used by the stand-in game client host.
// Connects over TCP, sends LOGIN, reads the server's frames on a thread.
package standin.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class ClientNetwork {
    private final Socket socket;
    private final DataOutputStream out;
    private final DataInputStream in;
    private final Listener listener;

    public ClientNetwork(String host, int port, String name, UUID uuid, Listener listener) throws IOException {
        this.listener = listener;
        this.socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        send(new Frame(Frame.LOGIN, name, uuid));
        Thread reader = new Thread(this::readLoop, "Client network reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void sendChannels(Collection<String> channels) { send(Frame.channels(channels)); }
    public void sendPayload(String channel, byte[] data) { send(new Frame(Frame.PAYLOAD, channel, data)); }
    public void sendCommand(String line) { send(new Frame(Frame.COMMAND, line)); }
    public void sendMove(double x, double y, double z, String dimension) { send(new Frame(Frame.MOVE, x, y, z, dimension)); }

    /** Sends LEAVE and closes. */
    public void leave() {
        send(new Frame(Frame.LEAVE));
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void send(Frame frame) {
        if (socket.isClosed()) return;
        try {
            frame.write(out);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readLoop() {
        try {
            while (true) {
                Frame f = Frame.read(in);
                switch (f.type) {
                    case Frame.CHANNELS -> listener.onChannels(f.strings(0));
                    case Frame.PAYLOAD -> listener.onPayload(f.string(0), f.bytes(1));
                    case Frame.SYSTEM -> listener.onSystem(f.string(0));
                    case Frame.OVERLAY -> listener.onOverlay(f.string(0));
                    case Frame.PLAYERS -> listener.onPlayers(f.players(0));
                    default -> throw new IOException("unexpected frame " + f.type + " from server");
                }
            }
        } catch (EOFException ignored) {
        } catch (IOException e) {
            if (!socket.isClosed()) System.err.println("[network] " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            listener.onDisconnect();
        }
    }

    /** Called on the network thread. */
    public interface Listener {
        void onChannels(List<String> channels);
        void onPayload(String channel, byte[] data);
        void onSystem(String text);
        void onOverlay(String text);
        void onPlayers(List<PlayerEntry> players);
        void onDisconnect();
    }
}
