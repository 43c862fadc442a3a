// Stand-in game network (not part of the game): one client's connection at a stand-in server.
package standin.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class Connection {
    private final Socket socket;
    private final DataOutputStream out;
    final DataInputStream in;
    private volatile String name;
    private volatile UUID uuid;

    Connection(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    void login(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String name() { return name; }
    public UUID uuid() { return uuid; }
    public InetSocketAddress remoteAddress() { return (InetSocketAddress) socket.getRemoteSocketAddress(); }

    public void sendChannels(Collection<String> channels) { send(Frame.channels(channels)); }
    public void sendPayload(String channel, byte[] data) { send(new Frame(Frame.PAYLOAD, channel, data)); }
    public void sendSystem(String text) { send(new Frame(Frame.SYSTEM, text)); }
    public void sendOverlay(String text) { send(new Frame(Frame.OVERLAY, text)); }
    public void sendPlayers(List<PlayerEntry> players) { send(new Frame(Frame.PLAYERS, List.copyOf(players))); }

    public void close() {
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
            close();
        }
    }

    @Override
    public String toString() { return "Connection[" + name + "]"; }
}
