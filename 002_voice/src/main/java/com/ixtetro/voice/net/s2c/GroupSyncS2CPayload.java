/*
 * Sends the client the list of groups it can see, each with name, code, member counts, lock and
 * membership flags, description, owner flag, member ids and owner id. The encoder writes a VarInt
 * count and then each entry's fields in order, and the decoder rebuilds one GroupEntry per
 * iteration. A null description, member id list or owner id is sent as an empty string, an empty
 * list or two zero longs, so the decoded entry holds "", an empty list or null.
 */
package com.ixtetro.voice.net.s2c;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GroupSyncS2CPayload(List<GroupEntry> groups) implements CustomPacketPayload {

    public static final Type<GroupSyncS2CPayload> ID = MinecraftCompat.payloadType("group_sync_s2c");

    public static final StreamCodec<RegistryFriendlyByteBuf, GroupSyncS2CPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The entry count comes first, and the reader pre-sizes its list with it.
                buf.writeVarInt(payload.groups().size());
                for (GroupEntry entry : payload.groups()) {
                    buf.writeUtf(entry.name());
                    buf.writeUtf(entry.code());
                    buf.writeVarInt(entry.members());
                    buf.writeVarInt(entry.maxMembers());
                    buf.writeBoolean(entry.locked());
                    buf.writeBoolean(entry.isMember());
                    buf.writeUtf(entry.description() != null ? entry.description() : "");
                    buf.writeBoolean(entry.isOwner());

                    // Each id takes 16 bytes, so three members add a one-byte count plus 48 bytes.
                    List<UUID> ids = entry.memberIds() != null ? entry.memberIds() : List.of();
                    buf.writeVarInt(ids.size());
                    for (UUID id : ids) {
                        buf.writeLong(id.getMostSignificantBits());
                        buf.writeLong(id.getLeastSignificantBits());
                    }

                    UUID owner = entry.ownerId();
                    // A null owner becomes two zero longs, which the decoder maps back to null.
                    buf.writeLong(owner == null ? 0L : owner.getMostSignificantBits());
                    buf.writeLong(owner == null ? 0L : owner.getLeastSignificantBits());
                }
            },
            buf -> {
                int size = buf.readVarInt();
                List<GroupEntry> groups = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    String name = buf.readUtf();
                    String code = buf.readUtf();
                    int members = buf.readVarInt();
                    int maxMembers = buf.readVarInt();
                    boolean locked = buf.readBoolean();
                    boolean isMember = buf.readBoolean();

                    String description = buf.readUtf();
                    boolean isOwner = buf.readBoolean();

                    // When nothing is left to read, the id count defaults to 0 and the list stays
                    // empty.
                    int idCount = buf.isReadable() ? buf.readVarInt() : 0;
                    List<UUID> memberIds = new ArrayList<>(idCount);
                    for (int j = 0; j < idCount; j++) {
                        memberIds.add(new UUID(buf.readLong(), buf.readLong()));
                    }

                    UUID ownerId = null;
                    // The owner id is read only if at least 16 bytes, two longs, remain; otherwise
                    // ownerId stays null.
                    if (buf.readableBytes() >= 16) {
                        long ownerMsb = buf.readLong();
                        long ownerLsb = buf.readLong();
                        // Only a pair that is not both zero becomes a UUID, so the two-zero
                        // encoding of a missing owner decodes back to null.
                        if (ownerMsb != 0L || ownerLsb != 0L) {
                            ownerId = new UUID(ownerMsb, ownerLsb);
                        }
                    }
                    groups.add(new GroupEntry(name, code, members, maxMembers, locked, isMember, description, isOwner, memberIds, ownerId));
                }
                return new GroupSyncS2CPayload(groups);
            }
    );

    @Override
    public Type<GroupSyncS2CPayload> type() { return ID; }

    /**
     * members and maxMembers are sent as counts separate from memberIds, and the codec does not
     * check that members matches the list size.
     */
    public record GroupEntry(String name, String code, int members, int maxMembers, boolean locked, boolean isMember, String description, boolean isOwner, List<UUID> memberIds, UUID ownerId) {
    }
}
