/*
 * Keeps the client's copy of the voice group list and routes each create, join or leave request's
 * answer back to whoever asked. The list is rebuilt wholesale from server sync entries by
 * replaceAll, or updated one group at a time by handleActionResult, which matches groups by code.
 * Each request method puts its callback into a single shared slot before sending the action to the
 * server. handleActionResult empties that slot and hands it the result. A newer request ends the
 * older one by failing its callback with SERVER_ERROR.
 */
package com.ixtetro.voice.client.group;

import com.ixtetro.voice.net.c2s.GroupActionC2SPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;
import com.ixtetro.voice.platform.IxtetroNetworking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class IxtetroGroupRegistry {

	/**
	 * Failure reasons callers receive; fromErrorKey maps server keys onto these.
	 */
	public enum JoinError {
		INVALID_CODE, INVALID_NAME, WRONG_PASSWORD, FULL, MAX_GROUPS_REACHED, RATE_LIMITED, PROTOCOL_MISMATCH, INVITE_EXPIRED, NO_PERMISSION, SERVER_ERROR
	}

	/**
	 * Outcome handed to request callbacks; the factories keep error null on success and group null
	 * on failure.
	 */
	public record JoinResult(boolean success, JoinError error, GroupInfo group) {

		public static JoinResult ok(GroupInfo group) {
			return new JoinResult(true, null, group);
		}

		public static JoinResult error(JoinError error) {
			return new JoinResult(false, error, null);
		}
	}

	/**
	 * Client-side snapshot of one group. Null strings are stored as empty strings, so code
	 * comparisons never meet null. The member ID list is copied into a set, so later changes to
	 * the caller's list do not reach it and repeated IDs collapse into one.
	 */
	public static final class GroupInfo {

		private final String name;
		private final String code;
		private final int maxMembers;
		private final boolean locked;
		/**
		 * Member count as reported, stored apart from memberIds, so the two can disagree.
		 */
		private int members;
		private final String description;
		private final boolean isOwner;
		private final Set<UUID> memberIds;
		private final UUID ownerId;

		/**
		 * For callers without an owner ID; ownerId is then null.
		 */
		public GroupInfo(String name, String code, int maxMembers, boolean locked, int members, String description, boolean isOwner, List<UUID> memberIds) {
			this(name, code, maxMembers, locked, members, description, isOwner, memberIds, null);
		}

		public GroupInfo(String name, String code, int maxMembers, boolean locked, int members, String description, boolean isOwner, List<UUID> memberIds, UUID ownerId) {
			this.name = name == null ? "" : name;
			this.code = code == null ? "" : code;
			this.maxMembers = maxMembers;
			this.locked = locked;
			this.members = members;
			this.description = description == null ? "" : description;
			this.isOwner = isOwner;
			this.memberIds = memberIds != null ? new HashSet<>(memberIds) : new HashSet<>();
			this.ownerId = ownerId;
		}

		public String name() {
			return name;
		}

		public String code() {
			return code;
		}

		public int maxMembers() {
			return maxMembers;
		}

		public int members() {
			return members;
		}

		public boolean locked() {
			return locked;
		}
		public String description() {
			return description;
		}
		public boolean isOwner() {
			return isOwner;
		}

		public boolean hasMember(UUID id) {
			return memberIds.contains(id);
		}

		/**
		 * Read-only view over the internal set, so callers cannot add or remove members through
		 * it.
		 */
		public Set<UUID> memberIds() {
			return Collections.unmodifiableSet(memberIds);
		}

		public UUID ownerId() {
			return ownerId;
		}
	}

	/**
	 * Copy-on-write list, so readers can iterate while a sync rewrites it; each write copies the
	 * backing array.
	 */
	private static final CopyOnWriteArrayList<GroupInfo> GROUPS = new CopyOnWriteArrayList<>();
	/**
	 * Holds the callback of the one request in flight; getAndSet lets a new request take the slot
	 * and get the previous callback back in one atomic step.
	 */
	private static final AtomicReference<Consumer<JoinResult>> pendingCallback = new AtomicReference<>();
	/**
	 * Set by create and join so handleActionResult can mark the returned group as owned when it
	 * came from a create; requestLeave leaves it as it was.
	 */
	private static volatile boolean pendingIsCreate = false;

	private IxtetroGroupRegistry() {}

	public static boolean hasPendingCallback() {
		return pendingCallback.get() != null;
	}

	/**
	 * Read-only view over the live list, so it reflects later syncs rather than a snapshot.
	 */
	public static List<GroupInfo> listGroups() {
		return Collections.unmodifiableList(GROUPS);
	}

	/**
	 * Linear scan by exact, case-sensitive code; a null or unknown code gives null.
	 */
	public static GroupInfo findByCode(String code) {
		if (code == null) {
			return null;
		}
		for (GroupInfo group : GROUPS) {
			if (group.code.equals(code)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Null, blank and unrecognised keys all fall to SERVER_ERROR, so the result is never null.
	 */
	public static JoinError fromErrorKey(String errorKey) {
		if (errorKey == null || errorKey.isBlank()) {
			return JoinError.SERVER_ERROR;
		}
		return switch (errorKey) {
			case "invalid_code" -> JoinError.INVALID_CODE;
			case "invalid_name" -> JoinError.INVALID_NAME;
			case "wrong_password" -> JoinError.WRONG_PASSWORD;
			case "full" -> JoinError.FULL;
			case "max_groups_reached" -> JoinError.MAX_GROUPS_REACHED;
			case "rate_limited" -> JoinError.RATE_LIMITED;
			case "protocol_mismatch" -> JoinError.PROTOCOL_MISMATCH;
			case "invite_expired" -> JoinError.INVITE_EXPIRED;
			case "no_permission" -> JoinError.NO_PERMISSION;
			default -> JoinError.SERVER_ERROR;
		};
	}

	/**
	 * Clears first and then re-adds, so a concurrent reader can briefly see an empty or partial
	 * list.
	 */
	public static void replaceAll(List<GroupSyncS2CPayload.GroupEntry> serverGroups) {
		GROUPS.clear();
		for (GroupSyncS2CPayload.GroupEntry entry : serverGroups) {
			GROUPS.add(new GroupInfo(entry.name(), entry.code(), entry.maxMembers(), entry.locked(), entry.members(), entry.description(), entry.isOwner(), entry.memberIds(), entry.ownerId()));
		}
	}

	/**
	 * Drops the pending callback without calling it, so a caller still waiting on a request gets
	 * no answer.
	 */
	public static void clear() {
		GROUPS.clear();
		pendingCallback.set(null);
		pendingIsCreate = false;
	}

	/**
	 * The old callback is failed before the new packet is sent. Null name and password become
	 * empty strings, and the code field is left empty because the server assigns it.
	 */
	public static void requestCreate(String name, int maxMembers, String password, Consumer<JoinResult> callback) {
		pendingIsCreate = true;
		Consumer<JoinResult> old = pendingCallback.getAndSet(callback);
		if (old != null) old.accept(JoinResult.error(JoinError.SERVER_ERROR));
		IxtetroNetworking.sendToServer(new GroupActionC2SPayload(GroupActionC2SPayload.Action.CREATE, "", name == null ? "" : name, password == null ? "" : password, maxMembers, 2));
	}

	/**
	 * Resets the ownership flag, so a successful join is recorded as not owned.
	 */
	public static void requestJoin(String code, String password, Consumer<JoinResult> callback) {
		pendingIsCreate = false;
		Consumer<JoinResult> old = pendingCallback.getAndSet(callback);
		if (old != null) old.accept(JoinResult.error(JoinError.SERVER_ERROR));
		IxtetroNetworking.sendToServer(new GroupActionC2SPayload(GroupActionC2SPayload.Action.JOIN, code == null ? "" : code, "", password == null ? "" : password, 0, 2));
	}

	public static void requestLeave(String code, Consumer<JoinResult> callback) {
		Consumer<JoinResult> old = pendingCallback.getAndSet(callback);
		if (old != null) old.accept(JoinResult.error(JoinError.SERVER_ERROR));
		IxtetroNetworking.sendToServer(new GroupActionC2SPayload(GroupActionC2SPayload.Action.LEAVE, code == null ? "" : code, "", "", 0, 2));
	}

	/**
	 * Replaces the first group with the same code in place, keeping list order, or appends when
	 * none matches.
	 */
	public static void addOrReplace(GroupInfo info) {
		for (int i = 0; i < GROUPS.size(); i++) {
			if (GROUPS.get(i).code.equals(info.code)) {
				GROUPS.set(i, info);
				return;
			}
		}
		GROUPS.add(info);
	}

	/**
	 * On success with a group, the group is rebuilt with isOwner taken from pendingIsCreate in
	 * place of the server's flag, then stored. Failure leaves the list alone, and the list is
	 * updated even when no callback is waiting. The callback is removed from the slot before it
	 * runs, so a callback that starts a new request gets an empty slot. Example: requestCreate,
	 * then a successful result for code ABC stores ABC with isOwner true.
	 */
	public static void handleActionResult(JoinResult result) {
		if (result.success() && result.group() != null) {
			GroupInfo g = result.group();
			GroupInfo optimistic = new GroupInfo(g.name(), g.code(), g.maxMembers(), g.locked(), g.members(), g.description(), pendingIsCreate, new ArrayList<>(g.memberIds()), g.ownerId());
			addOrReplace(optimistic);
		}
		Consumer<JoinResult> cb = pendingCallback.getAndSet(null);
		if (cb != null) {
			cb.accept(result);
		}
	}
}
