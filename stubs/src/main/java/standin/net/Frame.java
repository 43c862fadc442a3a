// Stand-in game network (not part of the game): one frame of the loopback TCP protocol between the stand-in
// server hosts and the stand-in game client. Wire form: int32 length of the rest, 1 type byte, then the fields
// written with DataOutputStream (writeUTF strings, two longs per UUID, int32 length + bytes, doubles).
package standin.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class Frame {
    public static final byte LOGIN = 1, CHANNELS = 2, PAYLOAD = 3, COMMAND = 4, SYSTEM = 5, OVERLAY = 6, MOVE = 7,
            PLAYERS = 8, LEAVE = 9;

    public final byte type;
    public final Object[] fields;

    public Frame(byte type, Object... fields) {
        this.type = type;
        this.fields = fields;
    }

    public String string(int i) { return (String) fields[i]; }
    public UUID uuid(int i) { return (UUID) fields[i]; }
    public byte[] bytes(int i) { return (byte[]) fields[i]; }
    public double number(int i) { return (Double) fields[i]; }
    @SuppressWarnings("unchecked")
    public List<String> strings(int i) { return (List<String>) fields[i]; }
    @SuppressWarnings("unchecked")
    public List<PlayerEntry> players(int i) { return (List<PlayerEntry>) fields[i]; }

    public static Frame channels(Collection<String> channels) { return new Frame(CHANNELS, new ArrayList<>(channels)); }

    /** Writes this frame (length, type, body) and flushes. */
    public void write(DataOutputStream out) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(buf);
        body.writeByte(type);
        switch (type) {
            case LOGIN -> { body.writeUTF(string(0)); writeUuid(body, uuid(1)); }
            case CHANNELS -> { body.writeInt(strings(0).size()); for (String s : strings(0)) body.writeUTF(s); }
            case PAYLOAD -> { body.writeUTF(string(0)); body.writeInt(bytes(1).length); body.write(bytes(1)); }
            case COMMAND, SYSTEM, OVERLAY -> body.writeUTF(string(0));
            case MOVE -> { body.writeDouble(number(0)); body.writeDouble(number(1)); body.writeDouble(number(2)); body.writeUTF(string(3)); }
            case PLAYERS -> {
                body.writeInt(players(0).size());
                for (PlayerEntry p : players(0)) {
                    writeUuid(body, p.uuid()); body.writeUTF(p.name());
                    body.writeDouble(p.x()); body.writeDouble(p.y()); body.writeDouble(p.z()); body.writeUTF(p.dimension());
                }
            }
            case LEAVE -> { }
            default -> throw new IOException("unknown frame type " + type);
        }
        synchronized (out) {
            out.writeInt(buf.size());
            buf.writeTo(out);
            out.flush();
        }
    }

    /** Reads one frame; throws EOFException at the end of the stream. */
    public static Frame read(DataInputStream in) throws IOException {
        int length = in.readInt();
        byte[] raw = new byte[length];
        in.readFully(raw);
        DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(raw));
        byte type = body.readByte();
        return switch (type) {
            case LOGIN -> new Frame(type, body.readUTF(), readUuid(body));
            case CHANNELS -> {
                int n = body.readInt();
                List<String> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(body.readUTF());
                yield new Frame(type, list);
            }
            case PAYLOAD -> {
                String channel = body.readUTF();
                byte[] data = new byte[body.readInt()];
                body.readFully(data);
                yield new Frame(type, channel, data);
            }
            case COMMAND, SYSTEM, OVERLAY -> new Frame(type, body.readUTF());
            case MOVE -> new Frame(type, body.readDouble(), body.readDouble(), body.readDouble(), body.readUTF());
            case PLAYERS -> {
                int n = body.readInt();
                List<PlayerEntry> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(new PlayerEntry(readUuid(body), body.readUTF(), body.readDouble(), body.readDouble(),
                            body.readDouble(), body.readUTF()));
                }
                yield new Frame(type, list);
            }
            case LEAVE -> new Frame(type);
            default -> throw new IOException("unknown frame type " + type);
        };
    }

    private static void writeUuid(DataOutputStream out, UUID uuid) throws IOException {
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /** Offline-mode player UUID for a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
