/*
 * Converts the voxasvoice plugin-channel messages between raw byte arrays and Java values. Each
 * decoder wraps the bytes in an In reader and reads fields in a fixed order into a record. Missing
 * trailing fields take defaults, and out-of-range lengths, ordinals or sequence numbers throw
 * IllegalArgumentException. Each encoder appends fields to a fresh Out writer in the same fixed
 * order and returns its bytes. The class holds no state beyond the two size limits, which both
 * directions check.
 */
package com.ixtetro.voice.paper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bytes of the voxasvoice:* plugin channels, laid out exactly as the client mod's payload codecs
 * write them (the game's buffer rules: VarInt/VarLong in 7-bit groups, low group first; strings as
 * VarInt byte length + UTF-8; UUIDs and longs big-endian; booleans as one byte). Decoders give the
 * trailing fields an older client may leave out their defaults, as the mod's decoders do; malformed
 * input throws.
 */
final class BridgePayloadCodec {
    /**
     * Caps an Opus frame in both directions: In.bytes checks a decoded length against it before
     * allocating, and encodeVoiceFrameS2C checks it before writing anything.
     */
    private static final int MAX_OPUS_FRAME_SIZE = 4096;
    /**
     * A limit in UTF-16 chars. The byte limit on the wire is three times this, because a UTF-8
     * char takes at most three bytes per Java char (a four-byte sequence is two chars), so any
     * string within this limit fits.
     */
    private static final int MAX_STRING_LENGTH = 32767;

    /**
     * Only static methods, so the class is never instantiated.
     */
    private BridgePayloadCodec() {
    }

    /**
     * The last four booleans come from one flags byte, with bits 1, 2, 4 and 8 in that order.
     */
    record VoiceFrameC2S(UUID sender, int seq, long clientTimeNanos, byte[] opusFrame, boolean pttHeld,
                         int protocolVersion, boolean whisper, boolean priority, boolean megaphone,
                         boolean walkieTalkie) {}

    record MicStateC2S(boolean muted, int protocolVersion) {}

    /** Ordinals on the wire, so the order must match the mod's GroupActionC2SPayload.Action. */
    enum GroupAction { CREATE, JOIN, LEAVE }

    record GroupActionC2S(GroupAction action, String code, String name, String password, int maxMembers,
                          int protocolVersion) {}

    record GroupInviteC2S(String groupCode, UUID targetPlayerId, int protocolVersion) {}

    record GroupInviteResponseC2S(String groupCode, boolean accepted, int protocolVersion) {}

    /** Ordinals on the wire, so the order must match the mod's GroupAdminActionC2SPayload.AdminAction. */
    enum AdminAction { UPDATE_INFO, CREATE_ROLE, DELETE_ROLE, SET_ROLE, KICK_MEMBER, MUTE_MEMBER, UNMUTE_MEMBER, QUERY_ADMIN }

    /**
     * targetMemberId stays a string here and is not parsed as a UUID; every field is present
     * whatever the action.
     */
    record GroupAdminActionC2S(String groupCode, AdminAction action, String targetMemberId, String roleName,
                               int rolePermissions, String groupDescription, int newMaxMembers,
                               int muteDurationMinutes, int protocolVersion) {}

    /**
     * description, memberIds and ownerId may be null; encodeGroupSyncS2C writes substitutes for
     * them.
     */
    record GroupSyncEntry(String name, String code, int members, int maxMembers, boolean locked, boolean isMember,
                          String description, boolean isOwner, List<UUID> memberIds, UUID ownerId) {}

    record RoleEntry(String name, int permissions) {}

    record MemberRoleEntry(UUID memberId, String memberName, String roleName, boolean isOwner, boolean isMuted) {}

    // ---- client to server ----

    static VoiceFrameC2S decodeVoiceFrameC2S(byte[] data) {
        // A field cut short makes ByteBuffer throw BufferUnderflowException rather than
        // IllegalArgumentException, so callers see both kinds of exception.
        In in = new In(data);
        UUID sender = in.uuid();
        int seq = in.varInt();
        // A five-byte VarInt can fill the sign bit, so the wire can carry a negative seq even
        // though the value reads as a plain int.
        if (seq < 0) {
            throw new IllegalArgumentException("Invalid seq (negative): " + seq);
        }
        // ByteBuffer reads big-endian by default, which matches Out.longValue on the other side.
        long time = in.buf.getLong();
        byte[] frame = in.bytes(MAX_OPUS_FRAME_SIZE);
        // The optional fields only work in this order: a client that sends protocolVersion must
        // also send pttHeld. If the flags byte is missing, all four modifiers read as false.
        boolean pttHeld = in.readable() && in.bool();
        int protocolVersion = in.readable() ? in.varInt() : 0;
        byte flags = in.readable() ? in.buf.get() : 0;
        return new VoiceFrameC2S(sender, seq, time, frame, pttHeld, protocolVersion,
                (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0);
    }

    static MicStateC2S decodeMicStateC2S(byte[] data) {
        In in = new In(data);
        boolean muted = in.bool();
        // Only the protocol version is optional; an empty array throws on the muted byte.
        return new MicStateC2S(muted, in.readable() ? in.varInt() : 0);
    }

    static GroupActionC2S decodeGroupActionC2S(byte[] data) {
        In in = new In(data);
        // Reading the ordinal before any string means an unknown action throws before the rest of
        // the payload is parsed.
        GroupAction action = ordinal(GroupAction.values(), in.varInt());
        String code = in.utf();
        String name = in.utf();
        String password = in.utf();
        // maxMembers is not range-checked here and can decode as negative.
        int maxMembers = in.varInt();
        return new GroupActionC2S(action, code, name, password, maxMembers, in.readable() ? in.varInt() : 0);
    }

    static GroupInviteC2S decodeGroupInviteC2S(byte[] data) {
        In in = new In(data);
        String groupCode = in.utf();
        UUID target = in.uuid();
        return new GroupInviteC2S(groupCode, target, in.readable() ? in.varInt() : 0);
    }

    static GroupInviteResponseC2S decodeGroupInviteResponseC2S(byte[] data) {
        In in = new In(data);
        String groupCode = in.utf();
        boolean accepted = in.bool();
        return new GroupInviteResponseC2S(groupCode, accepted, in.readable() ? in.varInt() : 0);
    }

    static GroupAdminActionC2S decodeGroupAdminActionC2S(byte[] data) {
        In in = new In(data);
        String groupCode = in.utf();
        // Unlike GroupActionC2S, the group code comes before the action ordinal.
        AdminAction action = ordinal(AdminAction.values(), in.varInt());
        String targetMemberId = in.utf();
        String roleName = in.utf();
        int rolePermissions = in.varInt();
        String groupDescription = in.utf();
        int newMaxMembers = in.varInt();
        int muteDurationMinutes = in.varInt();
        return new GroupAdminActionC2S(groupCode, action, targetMemberId, roleName, rolePermissions,
                groupDescription, newMaxMembers, muteDurationMinutes, in.readable() ? in.varInt() : 0);
    }

    // ---- server to client ----

    static byte[] encodeVoiceFrameS2C(UUID speaker, int seq, long serverTimeNanos, byte[] opus, boolean whisper,
                                      boolean priority, boolean megaphone, boolean walkieTalkie) {
        // Writes distance-bypass reason 0.
        return encodeVoiceFrameS2C(speaker, seq, serverTimeNanos, opus, whisper, priority, megaphone, walkieTalkie, 0);
    }

    static byte[] encodeVoiceFrameS2C(UUID speaker, int seq, long serverTimeNanos, byte[] opus, boolean whisper,
                                      boolean priority, boolean megaphone, boolean walkieTalkie,
                                      int distanceBypassReason) {
        // Checked before the Out is created, so an oversized frame produces no partial bytes.
        if (opus.length > MAX_OPUS_FRAME_SIZE) {
            throw new IllegalArgumentException("Opus frame too large: " + opus.length);
        }
        Out out = new Out();
        out.uuid(speaker);
        out.varInt(seq);
        out.longValue(serverTimeNanos);
        out.varInt(opus.length);
        out.write(opus, 0, opus.length);
        // Uses the same bit layout as the client-to-server flags byte that decodeVoiceFrameC2S
        // unpacks.
        out.write((whisper ? 1 : 0) | (priority ? 2 : 0) | (megaphone ? 4 : 0) | (walkieTalkie ? 8 : 0));
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so the reason travels as
        // a single byte.
        out.write(distanceBypassReason);
        return out.toByteArray();
    }

    static byte[] encodeServerConfigS2C(int voiceRange, boolean serverLocked, boolean forcedPtt, int maxBitrateKbps,
                                        boolean udpRelayEnabled, int udpPort, int protocolVersion,
                                        byte[] encryptionKey, boolean megaphoneAllowed, boolean priorityAllowed) {
        Out out = new Out();
        out.varInt(voiceRange);
        out.bool(serverLocked);
        out.bool(forcedPtt);
        out.varInt(maxBitrateKbps);
        out.bool(udpRelayEnabled);
        out.varInt(udpPort);
        out.varInt(protocolVersion);
        // The key is written as a VarInt length and then its raw bytes, with no cap. An empty key
        // is one zero byte.
        out.varInt(encryptionKey.length);
        out.write(encryptionKey, 0, encryptionKey.length);
        // Two flag bits: 1 for megaphone, 2 for priority.
        out.write((megaphoneAllowed ? 1 : 0) | (priorityAllowed ? 2 : 0));
        return out.toByteArray();
    }

    static byte[] encodeMicStateS2C(UUID player, boolean muted) {
        Out out = new Out();
        out.uuid(player);
        out.bool(muted);
        return out.toByteArray();
    }

    static byte[] encodeGroupActionResultS2C(boolean success, String errorKey, String groupName, String groupCode,
                                             int groupMax, boolean groupLocked) {
        Out out = new Out();
        out.bool(success);
        // Out.utf calls value.length(), so a null string here throws NullPointerException. Only
        // the sync encoders replace null with "".
        out.utf(errorKey);
        out.utf(groupName);
        out.utf(groupCode);
        out.varInt(groupMax);
        out.bool(groupLocked);
        return out.toByteArray();
    }

    static byte[] encodeGroupSyncS2C(List<GroupSyncEntry> groups) {
        Out out = new Out();
        out.varInt(groups.size());
        for (GroupSyncEntry entry : groups) {
            out.utf(entry.name());
            out.utf(entry.code());
            // members is written as given and is not derived from memberIds, so the two counts can
            // differ.
            out.varInt(entry.members());
            out.varInt(entry.maxMembers());
            out.bool(entry.locked());
            out.bool(entry.isMember());
            out.utf(entry.description() != null ? entry.description() : "");
            out.bool(entry.isOwner());
            List<UUID> ids = entry.memberIds() != null ? entry.memberIds() : List.of();
            out.varInt(ids.size());
            for (UUID id : ids) {
                out.uuid(id);
            }
            // A null owner goes out as the UUID made of two zero longs, so the field always takes
            // sixteen bytes.
            out.uuid(entry.ownerId() != null ? entry.ownerId() : new UUID(0L, 0L));
        }
        return out.toByteArray();
    }

    static byte[] encodeGroupInviteS2C(String groupCode, String groupName, UUID inviterId, String inviterName,
                                       long expiresAtEpochMs) {
        Out out = new Out();
        out.utf(groupCode);
        out.utf(groupName);
        out.uuid(inviterId);
        out.utf(inviterName);
        out.longValue(expiresAtEpochMs);
        return out.toByteArray();
    }

    static byte[] encodeGroupInviteResponseS2C(String groupCode, boolean accepted, UUID targetPlayerId) {
        Out out = new Out();
        out.utf(groupCode);
        out.bool(accepted);
        out.uuid(targetPlayerId);
        return out.toByteArray();
    }

    static byte[] encodeGroupAdminSyncS2C(String groupCode, String description, int maxMembers, List<RoleEntry> roles,
                                          List<MemberRoleEntry> memberRoles) {
        Out out = new Out();
        out.utf(groupCode);
        out.utf(description != null ? description : "");
        out.varInt(maxMembers);
        out.varInt(roles.size());
        for (RoleEntry role : roles) {
            out.utf(role.name());
            out.varInt(role.permissions());
        }
        out.varInt(memberRoles.size());
        for (MemberRoleEntry member : memberRoles) {
            out.uuid(member.memberId());
            out.utf(member.memberName());
            // memberName has no null substitute, unlike description and roleName.
            out.utf(member.roleName() != null ? member.roleName() : "");
            out.bool(member.isOwner());
            out.bool(member.isMuted());
        }
        return out.toByteArray();
    }

    static byte[] encodeVoiceDiagnosticsS2C(long framesIn, long dropsMuted, long dropsForcedPtt, long dropsRateLimit,
                                            long dropsDecrypt, int lastRelayRecipients, boolean encryptionActive) {
        Out out = new Out();
        // Counts are VarLongs. A negative count takes ten bytes because the unsigned shift runs
        // through all 64 bits.
        out.varLong(framesIn);
        out.varLong(dropsMuted);
        out.varLong(dropsForcedPtt);
        out.varLong(dropsRateLimit);
        out.varLong(dropsDecrypt);
        // -1 (nothing relayed yet) travels as 0, any count n as n + 1.
        out.varInt(lastRelayRecipients < 0 ? 0 : lastRelayRecipients + 1);
        out.bool(encryptionActive);
        return out.toByteArray();
    }

    /** Unknown ordinals throw, so a packet from a newer peer is rejected rather than misread. */
    private static <E extends Enum<E>> E ordinal(E[] values, int ordinal) {
        // Both bounds are checked, since a five-byte VarInt can decode as negative.
        if (ordinal < 0 || ordinal >= values.length) {
            // The message names the enum type, for example "Unknown GroupAction ordinal: 3".
            throw new IllegalArgumentException("Unknown " + values.getClass().getComponentType().getSimpleName()
                    + " ordinal: " + ordinal);
        }
        return values[ordinal];
    }

    /** Reader over one message; running past the end throws BufferUnderflowException. */
    private static final class In {
        /**
         * Every read advances the buffer's position, so fields must be read in wire order.
         */
        final ByteBuffer buf;

        In(byte[] data) {
            buf = ByteBuffer.wrap(data);
        }

        boolean readable() {
            // This is the test that decides whether an optional trailing field is present.
            return buf.hasRemaining();
        }

        boolean bool() {
            // Any non-zero byte reads as true, not only 1.
            return buf.get() != 0;
        }

        UUID uuid() {
            // Java evaluates arguments left to right, so the most significant long is read first,
            // matching Out.uuid.
            return new UUID(buf.getLong(), buf.getLong());
        }

        int varInt() {
            // Low group first. For example, 0xAC 0x02 gives 44 | (2 << 7) = 300. On a fifth byte
            // (shift 28), bits shifted past 32 are dropped, which is how -1 decodes from FF FF FF
            // FF 0F. A sixth byte reaches shift 35 and throws.
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 35) {
                    throw new IllegalArgumentException("VarInt too big");
                }
                byte b = buf.get();
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
        }

        byte[] bytes(int maxLength) {
            int len = varInt();
            // The length is checked before the array is allocated, so a huge prefix cannot force a
            // large allocation. The message mentions Opus because this is the only caller.
            if (len < 0 || len > maxLength) {
                throw new IllegalArgumentException("Opus frame too large: " + len);
            }
            byte[] bytes = new byte[len];
            // If fewer than len bytes remain, this throws BufferUnderflowException.
            buf.get(bytes);
            return bytes;
        }

        String utf() {
            int len = varInt();
            // The byte length is bounded at 3 × 32767 = 98301 before allocation, following the
            // three-bytes-per-char rule.
            if (len < 0 || len > MAX_STRING_LENGTH * 3) {
                throw new IllegalArgumentException("String byte length out of range: " + len);
            }
            byte[] bytes = new byte[len];
            buf.get(bytes);
            String value = new String(bytes, StandardCharsets.UTF_8);
            // Malformed UTF-8 does not throw: the String constructor replaces it. After decoding,
            // only the char count is checked.
            if (value.length() > MAX_STRING_LENGTH) {
                throw new IllegalArgumentException("String too long: " + value.length());
            }
            return value;
        }
    }

    /** Writer for one message. */
    private static final class Out extends ByteArrayOutputStream {
        void bool(boolean value) {
            write(value ? 1 : 0);
        }

        void longValue(long value) {
            for (int shift = 56; shift >= 0; shift -= 8) {
                // Shifts from 56 down to 0 write eight bytes, most significant first (big-endian).
                write((int) (value >>> shift));
            }
        }

        void uuid(UUID id) {
            longValue(id.getMostSignificantBits());
            longValue(id.getLeastSignificantBits());
        }

        void varInt(int value) {
            // The unsigned shift always terminates. A negative value fills all 32 bits and takes
            // five bytes, so -1 becomes FF FF FF FF 0F.
            while ((value & ~0x7F) != 0) {
                write((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            write(value);
        }

        void varLong(long value) {
            while ((value & ~0x7FL) != 0L) {
                write((int) (value & 0x7F) | 0x80);
                value >>>= 7;
            }
            write((int) value);
        }

        void utf(String value) {
            // Only the char count is checked. The UTF-8 byte length can then reach three times
            // this, which In.utf allows.
            if (value.length() > MAX_STRING_LENGTH) {
                throw new IllegalArgumentException("String too long: " + value.length());
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            varInt(bytes.length);
            write(bytes, 0, bytes.length);
        }
    }
}
