/*
 * Tracks group invites the client has received, newest first, with their status. onReceive puts an
 * invite at the front after dropping any earlier one for the same group and inviter, then trims
 * the oldest beyond 25 entries. Status moves from PENDING to ACCEPTED or REJECTED through the mark
 * methods. It becomes EXPIRED only when pendingInvites or historyInvites finds a pending entry
 * past its deadline.
 */
package com.ixtetro.voice.client.group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IxtetroInviteManager {

	public enum InviteStatus {
		PENDING, ACCEPTED, REJECTED, EXPIRED
	}

	/**
	 * One received invite; only status changes after creation, and it is volatile so a change made
	 * on one thread is seen on others.
	 */
	public static final class InviteEntry {
		public final String groupCode;
		public final String groupName;
		public final UUID inviterUuid;
		public final String inviterName;
		public final long expiresAtMs;
		private volatile InviteStatus status;

		public InviteEntry(String groupCode, String groupName, UUID inviterUuid, String inviterName, long expiresAtMs) {
			this.groupCode = groupCode;
			this.groupName = groupName;
			this.inviterUuid = inviterUuid;
			this.inviterName = inviterName;
			this.expiresAtMs = expiresAtMs;
			this.status = InviteStatus.PENDING;
		}

		public InviteStatus status() {
			return status;
		}

		/**
		 * Also checks the clock, so an invite past its deadline reads as not pending before its
		 * status is changed to EXPIRED.
		 */
		public boolean isPending() {
			return status == InviteStatus.PENDING && System.currentTimeMillis() < expiresAtMs;
		}

		/**
		 * Clamped at zero, so an expired invite never reports negative time.
		 */
		public long remainingMs() {
			return Math.max(0, expiresAtMs - System.currentTimeMillis());
		}
	}

	private static final CopyOnWriteArrayList<InviteEntry> ALL = new CopyOnWriteArrayList<>();
	private static final int MAX_HISTORY = 20;

	private IxtetroInviteManager() {}

	public static InviteEntry onReceive(String groupCode, String groupName, UUID inviterUuid, String inviterName, long expiresAtMs) {
		// Keeps at most one entry per group and inviter, so a resent invite replaces the old one
		// and restarts its deadline.
		ALL.removeIf(e -> e.groupCode.equals(groupCode) && e.inviterUuid.equals(inviterUuid));
		InviteEntry entry = new InviteEntry(groupCode, groupName, inviterUuid, inviterName, expiresAtMs);
		ALL.add(0, entry);
		trim();
		return entry;
	}

	/**
	 * Changes only the first pending match, which is the newest since entries sit newest first;
	 * expiry is not checked here.
	 */
	public static void markAccepted(String groupCode) {
		for (InviteEntry e : ALL) {
			if (e.groupCode.equals(groupCode) && e.status == InviteStatus.PENDING) {
				e.status = InviteStatus.ACCEPTED;
				break;
			}
		}
	}

	/**
	 * Same first-match rule as markAccepted.
	 */
	public static void markRejected(String groupCode) {
		for (InviteEntry e : ALL) {
			if (e.groupCode.equals(groupCode) && e.status == InviteStatus.PENDING) {
				e.status = InviteStatus.REJECTED;
				break;
			}
		}
	}

	/**
	 * Pending entries found past their deadline are switched to EXPIRED and left out of the
	 * result.
	 */
	public static List<InviteEntry> pendingInvites() {
		List<InviteEntry> result = new ArrayList<>();
		for (InviteEntry e : ALL) {
			if (e.status == InviteStatus.PENDING) {
				if (System.currentTimeMillis() >= e.expiresAtMs) {
					e.status = InviteStatus.EXPIRED;
				} else {
					result.add(e);
				}
			}
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Applies the same expiry check first, so an invite that has just timed out shows up in
	 * history in this call.
	 */
	public static List<InviteEntry> historyInvites() {
		List<InviteEntry> result = new ArrayList<>();
		for (InviteEntry e : ALL) {
			if (e.status == InviteStatus.PENDING && System.currentTimeMillis() >= e.expiresAtMs) {
				e.status = InviteStatus.EXPIRED;
			}
			if (e.status != InviteStatus.PENDING) {
				result.add(e);
			}
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Only reads: expired entries count as not pending but keep their PENDING status.
	 */
	public static boolean hasPending() {
		for (InviteEntry e : ALL) {
			if (e.status == InviteStatus.PENDING && System.currentTimeMillis() < e.expiresAtMs) {
				return true;
			}
		}
		return false;
	}

	public static void clear() {
		ALL.clear();
	}

	public static void clearForGroup(String groupCode) {
		if (groupCode == null || groupCode.isBlank()) {
			return;
		}
		// Accepted, rejected and expired invites for the group stay in the history.
		ALL.removeIf(e -> groupCode.equals(e.groupCode) && e.status == InviteStatus.PENDING);
	}

	/**
	 * Removes from the end, where the oldest entries sit, until at most MAX_HISTORY + 5 = 25
	 * remain.
	 */
	private static void trim() {
		while (ALL.size() > MAX_HISTORY + 5) {
			ALL.remove(ALL.size() - 1);
		}
	}
}
