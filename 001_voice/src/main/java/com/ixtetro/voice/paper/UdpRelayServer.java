/*
 * Relays proximity voice between players over one UDP socket. A receiver thread copies each
 * datagram into a pooled slot and queues it for a processor thread, with a cap on how many slots
 * one sender may hold at a time. The processor handles two kinds of input. Bare HELLO packets open
 * or renew a session, but only from the player's game-connection host, and the reply carries a
 * signed token. Enveloped packets must present that token and then pass a rate limit, a sequence
 * check and a mute check before VoiceRouter fans frames out to other sessions. A repeating sync
 * task writes player positions and addresses into snapshots that the processor reads; call start
 * before use, and stop resets all state.
 */
package com.ixtetro.voice.paper;

import com.ixtetro.voice.core.math.Vec3;
import com.ixtetro.voice.core.protocol.ControlPacket;
import com.ixtetro.voice.core.protocol.ControlType;
import com.ixtetro.voice.core.protocol.HelloAckPacket;
import com.ixtetro.voice.core.protocol.HelloPacket;
import com.ixtetro.voice.core.protocol.PacketCodec;
import com.ixtetro.voice.core.protocol.PacketType;
import com.ixtetro.voice.core.protocol.VoiceFramePacket;
import com.ixtetro.voice.core.protocol.VoicePacket;
import com.ixtetro.voice.core.security.TokenSigner;
import com.ixtetro.voice.core.server.VoiceRouter;
import com.ixtetro.voice.core.transport.udp.UdpEnvelope;
import com.ixtetro.voice.core.util.TokenBucket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The run method of this Runnable is the receiver loop; processLoop runs on a second thread.
 */
public final class UdpRelayServer implements Runnable {
    /**
     * The largest UDP payload over IPv4 (65535 minus 8 header bytes and 20 IP bytes); it sizes
     * both the receive buffer and every slot.
     */
    private static final int MAX_DATAGRAM = 65507;
    /**
     * Thirty seconds with no authenticated packet expires a session, and sendVoiceToPlayer also
     * refuses targets silent for that long.
     */
    private static final long SESSION_TIMEOUT_NANOS = 30_000_000_000L;
    /**
     * The token age limit is applied only when a packet arrives from a new address and would
     * rebind the session.
     */
    private static final long TOKEN_TTL_SECONDS = 60L;
    /**
     * Each pong entry is 24 bytes, so a pong payload is at most 128 × 24 = 3072 bytes.
     */
    private static final int PONG_MAPPING_LIMIT = 128;
    /**
     * The channel is non-blocking, so the receiver sleeps this long whenever receive finds
     * nothing.
     */
    private static final long IDLE_SLEEP_MILLIS = 2L;
    /**
     * Each log key is printed at most once per five seconds.
     */
    private static final long LOG_THROTTLE_NANOS = 5_000_000_000L;

    private final IxtetroVoicePaper plugin;
    private final SchedulerAdapter scheduler;
    private final InetSocketAddress bindAddress;
    private final TokenSigner signer;
    private final VoiceRouter router;
    private final int rateLimitPps;
    private final int rateLimitBurst;
    private final int queueCapacity;
    private final int perSenderPendingLimit;
    private final long rebindGraceNanos;

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Maps a session id to its session; it is kept in step with sessionByPlayer by handleHello,
     * removePlayer and expireSessions.
     */
    private final Map<Long, Session> sessionsById = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sessionByPlayer = new ConcurrentHashMap<>();
    /**
     * Written by the sync snapshot task and read by the processor thread, which is why it is a
     * concurrent map.
     */
    private final Map<UUID, PlayerSnapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Scratch set that only refreshSnapshots uses to find players who went offline since the last
     * run.
     */
    private final Set<UUID> snapshotSeenPlayers = new HashSet<>();
    private final Map<String, Long> throttledLogsNanos = new ConcurrentHashMap<>();
    /**
     * Count of slots that each ip:port currently has queued or in processing; the receiver
     * increments it and releasePending decrements it.
     */
    private final Map<InetSocketAddress, AtomicInteger> pendingByRemote = new ConcurrentHashMap<>();

    /**
     * Slot pool: every slot is either free, pending, or held by one of the two threads, so no
     * buffer is allocated per datagram.
     */
    private final ArrayBlockingQueue<DatagramSlot> freeSlots;
    private final ArrayBlockingQueue<DatagramSlot> pendingSlots;

    /**
     * Volatile because it is set from outside and read on the receiver, processor and sync
     * threads.
     */
    private volatile boolean logConnectionIssues = false;

    private DatagramChannel channel;
    private Thread receiverThread;
    private Thread processorThread;
    /**
     * -1 means no repeating task is scheduled.
     */
    private int snapshotTaskId = -1;

    /**
     * Arguments are clamped so the relay always works. For example, pps 0 and burst 0 become 1 and
     * 1, and a queue capacity of 64 becomes 128. That allocates 128 slots of 65507 bytes, about
     * 8.4 MB.
     */
    public UdpRelayServer(IxtetroVoicePaper plugin,
                          SchedulerAdapter scheduler,
                          InetSocketAddress bindAddress,
                          String tokenSecret,
                          int rangeBlocks,
                          int rateLimitPps,
                          int rateLimitBurst,
                          int queueCapacity,
                          int perSenderPendingLimit,
                          int rebindGraceSeconds) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.bindAddress = bindAddress;
        // All session tokens are signed and verified with this one key derived from the configured
        // secret.
        this.signer = new TokenSigner(TokenSigner.keyFromString(tokenSecret));
        this.router = new VoiceRouter(rangeBlocks);
        this.rateLimitPps = Math.max(1, rateLimitPps);
        this.rateLimitBurst = Math.max(this.rateLimitPps, rateLimitBurst);
        this.queueCapacity = Math.max(128, queueCapacity);
        this.perSenderPendingLimit = Math.max(1, perSenderPendingLimit);
        // A negative or zero grace gives 0 nanoseconds, which makes allowRebind refuse every
        // address change.
        this.rebindGraceNanos = TimeUnit.SECONDS.toNanos(Math.max(0, rebindGraceSeconds));
        this.freeSlots = new ArrayBlockingQueue<>(this.queueCapacity);
        this.pendingSlots = new ArrayBlockingQueue<>(this.queueCapacity);
        for (int i = 0; i < this.queueCapacity; i++) {
            freeSlots.offer(new DatagramSlot());
        }
    }

    public void setLogConnectionIssues(boolean value) {
        this.logConnectionIssues = value;
    }

    public void start() {
        // Only the first call after construction or stop proceeds; repeated calls are no-ops.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            channel = DatagramChannel.open();
            channel.bind(bindAddress);
            // Non-blocking mode lets the receiver loop return from receive and notice when running
            // has been cleared.
            channel.configureBlocking(false);
        } catch (IOException ex) {
            // Resetting the flag lets a later start retry the bind.
            running.set(false);
            plugin.getLogger().severe("UDP bind failed: " + ex.getMessage());
            return;
        }
        // The consumer starts before the producer, and both threads are daemons so they do not
        // keep the JVM alive.
        processorThread = new Thread(this::processLoop, "voxasvoice-udp-processor");
        processorThread.setDaemon(true);
        processorThread.start();
        receiverThread = new Thread(this, "voxasvoice-udp-receiver");
        receiverThread.setDaemon(true);
        receiverThread.start();
        snapshotTaskId = scheduler.scheduleSyncRepeating(this::refreshSnapshots, 1L, 1L);
        try {
            // The bound address is logged as well, since it can differ from the configured one,
            // for example when port 0 is configured.
            SocketAddress localAddress = channel.getLocalAddress();
            plugin.getLogger().info("IxtetroVoice UDP relay listening on " + localAddress
                    + " (configured " + bindAddress + ")");
        } catch (IOException ex) {
            plugin.getLogger().info("IxtetroVoice UDP relay listening on " + bindAddress);
        }
    }

    public void stop() {
        // Clearing the flag first makes both loops exit on their next check; the interrupts wake
        // any sleep or queue poll that is in progress.
        running.set(false);
        if (snapshotTaskId != -1) {
            scheduler.cancelTask(snapshotTaskId);
            snapshotTaskId = -1;
        }
        if (receiverThread != null) {
            receiverThread.interrupt();
        }
        if (processorThread != null) {
            processorThread.interrupt();
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ex) {
                plugin.getLogger().warning("UDP relay close failed: " + ex.getMessage());
            }
        }
        // Each join waits at most 500 ms, so stop can return while a thread is still finishing.
        joinThread(receiverThread);
        joinThread(processorThread);
        receiverThread = null;
        processorThread = null;
        // The pool is rebuilt to full capacity, whatever slots were in flight when the threads
        // stopped.
        pendingSlots.clear();
        freeSlots.clear();
        for (int i = 0; i < queueCapacity; i++) {
            freeSlots.offer(new DatagramSlot());
        }
        sessionsById.clear();
        sessionByPlayer.clear();
        snapshots.clear();
        snapshotSeenPlayers.clear();
        pendingByRemote.clear();
        throttledLogsNanos.clear();
        plugin.metrics().setActiveSessions(0);
    }

    public boolean isRunning() {
        return running.get();
    }

    public void updateFrequency(UUID playerId, int frequency) {
        router.updateFrequency(playerId, frequency);
    }

    /**
     * Returns "none" for a null id, "inactive" without a live session, or a summary string. For
     * example, a session last seen 1.5 s ago with a token issued 40 s ago shows
     * lastSeenMsAgo=1500, tokenAgeSec=40.
     */
    public String describeSession(UUID playerId) {
        if (playerId == null) {
            return "none";
        }
        Long sessionId = sessionByPlayer.get(playerId);
        if (sessionId == null) {
            return "inactive";
        }
        Session session = sessionsById.get(sessionId);
        if (session == null) {
            return "inactive";
        }
        // Last-seen time uses the monotonic clock, while token age uses wall-clock epoch seconds
        // to match issuedAtEpochSeconds; both are clamped at zero.
        long lastSeenMsAgo = TimeUnit.NANOSECONDS.toMillis(Math.max(0L, System.nanoTime() - session.lastSeenNanos));
        long tokenAgeSec = Math.max(0L, System.currentTimeMillis() / 1000L - session.issuedAtEpochSeconds);
        return "active(session=" + session.sessionId
                + ", remote=" + session.address.getHostString() + ":" + session.address.getPort()
                + ", lastSeenMsAgo=" + lastSeenMsAgo
                + ", tokenAgeSec=" + tokenAgeSec
                + ")";
    }

    public void removePlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // Dropping the snapshot also makes any HELLO from this player fail until refreshSnapshots
        // sees him online again.
        snapshots.remove(playerId);
        Long sessionId = sessionByPlayer.remove(playerId);
        if (sessionId == null) {
            return;
        }
        Session session = sessionsById.remove(sessionId);
        if (session != null) {
            router.unregisterSession(session.sessionId);
            plugin.metrics().setActiveSessions(sessionsById.size());
            if (logConnectionIssues) {
                logThrottled("udp.session.disconnect." + playerId, Level.INFO,
                        "UDP session disconnected: player=" + playerId);
            }
        }
    }

    @Override
    public void run() {
        // One direct buffer is allocated per receiver thread and reused for every datagram,
        // because each payload is copied out into a slot.
        ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(MAX_DATAGRAM).order(ByteOrder.BIG_ENDIAN);
        while (running.get()) {
            try {
                receiveBuffer.clear();
                SocketAddress remote = channel.receive(receiveBuffer);
                // A null return means no datagram was waiting on the non-blocking channel.
                if (remote == null) {
                    Thread.sleep(IDLE_SLEEP_MILLIS);
                    continue;
                }
                // Only IP sockets can be answered or counted per sender, so any other address type
                // is dropped.
                if (!(remote instanceof InetSocketAddress inetRemote)) {
                    plugin.metrics().incrementDrops(BridgeMetrics.DropReason.OTHER);
                    continue;
                }
                receiveBuffer.flip();
                DatagramSlot slot = freeSlots.poll();
                if (slot == null) {
                    plugin.metrics().incrementDrops(BridgeMetrics.DropReason.QUEUE_FULL);
                    logThrottled("udp.queue.full", Level.WARNING, "UDP input queue full; dropping datagram");
                    continue;
                }
                int length = receiveBuffer.remaining();
                receiveBuffer.get(slot.payload, 0, length);
                slot.length = length;
                slot.remote = inetRemote;
                // The count is incremented first and rolled back if it goes over the limit. With a
                // limit of 4, a fifth datagram from the same ip:port is dropped while four are
                // still pending.
                AtomicInteger pendingCount = pendingByRemote.computeIfAbsent(inetRemote, key -> new AtomicInteger());
                int next = pendingCount.incrementAndGet();
                if (next > perSenderPendingLimit) {
                    pendingCount.decrementAndGet();
                    slot.clear();
                    freeSlots.offer(slot);
                    plugin.metrics().incrementDrops(BridgeMetrics.DropReason.QUEUE_FAIR);
                    logThrottled("udp.queue.fair." + inetRemote, Level.WARNING,
                            "UDP sender queue limit hit: remote=" + inetRemote);
                    continue;
                }
                // If the pending queue refuses the slot, the sender count and the slot are both
                // returned, so the pool stays whole.
                if (!pendingSlots.offer(slot)) {
                    pendingCount.decrementAndGet();
                    slot.clear();
                    freeSlots.offer(slot);
                    plugin.metrics().incrementDrops(BridgeMetrics.DropReason.QUEUE_FULL);
                    logThrottled("udp.queue.offer_fail", Level.WARNING,
                            "UDP input queue saturated; dropping datagram");
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ex) {
                logThrottled("udp.receive.error", Level.WARNING, "UDP receive error: " + ex.getMessage());
                plugin.metrics().incrementDrops(BridgeMetrics.DropReason.OTHER);
            }
        }
    }

    private void processLoop() {
        // After running is cleared the loop keeps draining queued slots, unless it is interrupted.
        while (running.get() || !pendingSlots.isEmpty()) {
            DatagramSlot slot = null;
            try {
                // The 5 ms timeout makes expireSessions run regularly even when no traffic
                // arrives.
                slot = pendingSlots.poll(5L, TimeUnit.MILLISECONDS);
                if (slot == null) {
                    expireSessions();
                    continue;
                }
                ByteBuffer view = slot.view;
                // The view wraps the slot's payload array; resetting it and limiting it to the
                // datagram length hides bytes left over from earlier, longer datagrams.
                view.clear();
                view.limit(slot.length);
                handleDatagram(view, slot.remote);
                expireSessions();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ex) {
                // Decode failures and other handler exceptions land here and are counted as OTHER
                // drops.
                logThrottled("udp.process.error", Level.WARNING, "UDP process error: " + ex.getMessage());
                plugin.metrics().incrementDrops(BridgeMetrics.DropReason.OTHER);
            } finally {
                // Runs on success or exception alike, so the sender count and the slot are always
                // given back.
                if (slot != null) {
                    releasePending(slot.remote);
                    slot.clear();
                    freeSlots.offer(slot);
                }
            }
        }
    }

    private void handleDatagram(ByteBuffer buffer, InetSocketAddress remote) throws IOException {
        // Only HELLO is accepted without an envelope; any other bare packet type is ignored
        // without a drop count.
        if (UdpEnvelope.looksLikeEnvelope(buffer)) {
            UdpEnvelope envelope = UdpEnvelope.decode(buffer);
            handleEnvelope(envelope, remote);
        } else {
            VoicePacket packet = PacketCodec.decode(buffer);
            if (packet.type() == PacketType.HELLO) {
                handleHello((HelloPacket) packet, remote);
            }
        }
    }

    private void handleHello(HelloPacket hello, InetSocketAddress remote) throws IOException {
        // Only client protocol version 2 is accepted.
        if (hello.clientVersion() != 2) {
            logThrottled("udp.hello.protocol." + hello.playerId(), Level.WARNING,
                    "UDP hello dropped (protocol mismatch): player=" + hello.playerId()
                            + " client=" + hello.clientVersion());
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.PROTOCOL_MISMATCH);
            return;
        }
        // The player must be online and must have had a snapshot taken in a world; otherwise the
        // hello is dropped.
        PlayerSnapshot snapshot = snapshots.get(hello.playerId());
        if (snapshot == null) {
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.OTHER);
            return;
        }
        // Only the host of the player's game connection may open or take over his session.
        if (!remote.getAddress().equals(snapshot.address)) {
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.SOURCE_MISMATCH);
            return;
        }
        Long previousSessionId = sessionByPlayer.get(hello.playerId());
        Session previous = previousSessionId == null ? null : sessionsById.get(previousSessionId);
        // The session id is kept only when the new hello comes from exactly the same ip:port. Even
        // then a new nonce, a new token and a fresh Session object are made, which resets the rate
        // bucket and lastSeq.
        boolean reuseSession = previous != null && previous.address.equals(remote);
        long sessionId = reuseSession ? previous.sessionId : ThreadLocalRandom.current().nextLong();
        long serverNonce = ThreadLocalRandom.current().nextLong();
        // Epoch seconds, so the token age can later be compared with TOKEN_TTL_SECONDS.
        long issuedAt = System.currentTimeMillis() / 1000;
        byte[] token = signer.sign(sessionId, hello.playerId(), hello.randomNonce(), serverNonce, issuedAt);
        Session session = new Session(
                sessionId,
                hello.playerId(),
                remote,
                token,
                hello.randomNonce(),
                serverNonce,
                issuedAt,
                rateLimitPps,
                rateLimitBurst
        );
        // The player's pointer moves to the new id before the old session is removed and
        // unregistered from the router.
        sessionByPlayer.put(hello.playerId(), sessionId);
        if (previous != null && !reuseSession) {
            sessionsById.remove(previous.sessionId);
            router.unregisterSession(previous.sessionId);
        }
        sessionsById.put(sessionId, session);
        router.registerSession(sessionId, hello.playerId());
        router.updatePosition(hello.playerId(), snapshot.position, snapshot.worldKey);
        plugin.metrics().setActiveSessions(sessionsById.size());

        // Send the connecting client the mapping of every other active session.
        for (Session existing : sessionsById.values()) {
            if (existing.sessionId == sessionId) {
                continue;
            }
            // The mapping payload is the other session's id as 8 big-endian bytes, ByteBuffer's
            // default order.
            ByteBuffer mapping = PacketCodec.encode(new ControlPacket(
                    ControlType.SESSION_MAPPING,
                    existing.playerId,
                    ByteBuffer.allocate(Long.BYTES).putLong(existing.sessionId).array()
            ));
            sendRaw(remote, mapping);
        }

        // Other clients are told only when the id changed; a reused id already matches what they
        // hold.
        if (!reuseSession) {
            ByteBuffer newMapping = PacketCodec.encode(new ControlPacket(
                    ControlType.SESSION_MAPPING,
                    hello.playerId(),
                    ByteBuffer.allocate(Long.BYTES).putLong(sessionId).array()
            ));
            // One encoded buffer is sent to many addresses; sendRaw duplicates it, so each send
            // starts from the beginning.
            for (Session existing : sessionsById.values()) {
                if (existing.sessionId == sessionId) {
                    continue;
                }
                sendRaw(existing.address, newMapping);
            }
        }

        if (logConnectionIssues) {
            logThrottled("udp.session.connect." + hello.playerId(), Level.INFO,
                    "UDP session connected: player=" + hello.playerId());
        }

        // The ack carries the configured bind port, the server nonce and the token the client must
        // present in every envelope.
        HelloAckPacket ack = new HelloAckPacket(sessionId, bindAddress.getPort(), serverNonce, token);
        sendRaw(remote, PacketCodec.encode(ack));
    }

    private void handleEnvelope(UdpEnvelope envelope, InetSocketAddress remote) throws IOException {
        // The envelope names its session, and the token check then ties the packet to that
        // session's player.
        Session session = sessionsById.get(envelope.sessionId());
        if (session == null) {
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.OTHER);
            return;
        }
        // This call may also rebind the session to a new address, as a side effect of a successful
        // check.
        MatchResult matchResult = session.matches(remote, envelope.token(), signer);
        if (matchResult != MatchResult.OK) {
            plugin.metrics().incrementDrops(mapDropReason(matchResult));
            if (matchResult == MatchResult.INVALID_TOKEN || matchResult == MatchResult.TOKEN_EXPIRED) {
                plugin.metrics().incrementInvalidTokens();
            }
            logThrottled("udp.match." + matchResult + "." + session.playerId, Level.WARNING,
                    "Dropped UDP packet: player=" + session.playerId + " reason=" + matchResult);
            return;
        }
        // The rate bucket is charged only after authentication, so forged packets cannot use up a
        // player's allowance.
        if (!session.rateLimit.tryConsume()) {
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.RATE_LIMIT);
            logThrottled("udp.rate." + session.playerId, Level.WARNING,
                    "UDP frame rate limited: player=" + session.playerId);
            return;
        }
        // Any authenticated packet that is not rate limited, including a control packet such as
        // PING, keeps the session alive.
        session.lastSeenNanos = System.nanoTime();
        VoicePacket packet = envelope.packet();
        if (packet.type() == PacketType.VOICE_FRAME) {
            VoiceFramePacket frame = (VoiceFramePacket) packet;
            // Frames are counted as received before the replay and mute checks can drop them.
            plugin.metrics().incrementFramesIn();
            if (!session.acceptSeq(frame.seq())) {
                plugin.metrics().incrementDrops(BridgeMetrics.DropReason.REPLAY);
                return;
            }
            if (plugin.isVoiceMuted(session.playerId)) {
                plugin.metrics().incrementDrops(BridgeMetrics.DropReason.MUTED);
                return;
            }
            // The newest snapshot position is pushed before routing, so range decisions do not
            // wait for the next snapshot refresh.
            PlayerSnapshot snapshot = snapshots.get(session.playerId);
            if (snapshot != null) {
                router.updatePosition(session.playerId, snapshot.position, snapshot.worldKey);
            }
            // The router picks target sessions and calls back once per target with the frame to
            // send.
            router.routeVoiceFrame(session.sessionId, frame.seq(), frame.opusBytes(), frame.metadata(), (targetSessionId, routedFrame) -> {
                sendFrameTo(targetSessionId, routedFrame);
            });
        } else if (packet.type() == PacketType.CONTROL) {
            ControlPacket control = (ControlPacket) packet;
            handleControl(session, control);
        }
    }

    private void handleControl(Session session, ControlPacket control) {
        // MUTE and UNMUTE set this listener's mute of the target player in the router; control
        // types not handled here are ignored.
        if (control.controlType() == ControlType.MUTE) {
            router.setMuted(session.playerId, control.targetPlayer(), true);
        } else if (control.controlType() == ControlType.UNMUTE) {
            router.setMuted(session.playerId, control.targetPlayer(), false);
        } else if (control.controlType() == ControlType.PING) {
            sendPong(session);
        }
    }

    private void sendPong(Session session) {
        // Sessions can be removed while the map is being read, so the array is later cut to the
        // bytes actually written. For example, 3 sessions give 72 bytes, and the requester's own
        // entry is included.
        int count = Math.min(sessionsById.size(), PONG_MAPPING_LIMIT);
        ByteBuffer payload = ByteBuffer.allocate(count * 24).order(ByteOrder.BIG_ENDIAN);
        int written = 0;
        for (Session existing : sessionsById.values()) {
            if (written >= count) {
                break;
            }
            // Each entry is the player UUID's high and low longs, then the session id, all
            // big-endian.
            payload.putLong(existing.playerId.getMostSignificantBits());
            payload.putLong(existing.playerId.getLeastSignificantBits());
            payload.putLong(existing.sessionId);
            written += 1;
        }
        byte[] payloadBytes = new byte[payload.position()];
        payload.flip();
        payload.get(payloadBytes);
        ControlPacket pong = new ControlPacket(ControlType.PONG, session.playerId, payloadBytes);
        try {
            sendRaw(session.address, PacketCodec.encode(pong));
        } catch (IOException ex) {
            logThrottled("udp.pong.error", Level.WARNING, "Failed to send pong: " + ex.getMessage());
        }
    }

    private void sendFrameTo(long targetSessionId, VoiceFramePacket frame) {
        // The target may have expired between routing and sending; in that case the frame is
        // skipped without a drop count.
        Session target = sessionsById.get(targetSessionId);
        if (target == null) {
            return;
        }
        try {
            ByteBuffer buffer = PacketCodec.encode(frame);
            channel.send(buffer, target.address);
            plugin.metrics().incrementFramesOut(1L);
        } catch (IOException ex) {
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.OTHER);
            logThrottled("udp.send.error", Level.WARNING, "Failed to send frame: " + ex.getMessage());
        }
    }

    /**
     * Sends one frame straight to a target's address under the speaker's session id, without going
     * through the router's range or mute rules and without the sender's rate limit.
     */
    public boolean sendVoiceToPlayer(UUID speakerId, UUID targetId, int seq, byte[] opusBytes, byte[] metadata) {
        if (!running.get()) {
            return false;
        }
        Long speakerSessionId = sessionByPlayer.get(speakerId);
        Long targetSessionId = sessionByPlayer.get(targetId);
        if (speakerSessionId == null || targetSessionId == null) {
            return false;
        }
        Session target = sessionsById.get(targetSessionId);
        if (target == null) {
            return false;
        }
        // Returns false if the target has sent no authenticated packet for over 30 s, even when
        // expireSessions has not removed it yet.
        if (System.nanoTime() - target.lastSeenNanos > SESSION_TIMEOUT_NANOS) {
            return false;
        }
        try {
            VoiceFramePacket frame = new VoiceFramePacket(speakerSessionId, seq, opusBytes, metadata);
            channel.send(PacketCodec.encode(frame), target.address);
            // True means send returned without an exception.
            return true;
        } catch (IOException ex) {
            logThrottled("udp.send.error", Level.WARNING, "Failed to send frame: " + ex.getMessage());
            return false;
        }
    }

    private void sendRaw(SocketAddress remote, ByteBuffer buffer) throws IOException {
        // A read-only duplicate rewound to position 0 leaves the caller's buffer untouched, so one
        // encoded packet can be sent to several peers.
        ByteBuffer sendBuffer = buffer.asReadOnlyBuffer();
        sendBuffer.rewind();
        channel.send(sendBuffer, remote);
    }

    /**
     * Runs on the processor thread after every datagram and every empty poll.
     */
    private void expireSessions() {
        long now = System.nanoTime();
        Iterator<Session> it = sessionsById.values().iterator();
        while (it.hasNext()) {
            Session session = it.next();
            if (now - session.lastSeenNanos > SESSION_TIMEOUT_NANOS) {
                // Removing through the iterator is supported by ConcurrentHashMap's value view.
                it.remove();
                sessionByPlayer.remove(session.playerId);
                router.unregisterSession(session.sessionId);
                // The session count is published after each single removal.
                plugin.metrics().setActiveSessions(sessionsById.size());
                if (logConnectionIssues) {
                    logThrottled("udp.session.expire." + session.playerId, Level.INFO,
                            "UDP session expired: player=" + session.playerId);
                }
            }
        }
    }

    /**
     * Runs as a sync repeating task because it reads the server's player API.
     */
    private void refreshSnapshots() {
        snapshotSeenPlayers.clear();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            // Players are marked as seen before the location check, so a player without a world
            // keeps his old snapshot instead of losing it.
            snapshotSeenPlayers.add(playerId);
            Location location = player.getLocation();
            if (location == null || location.getWorld() == null) {
                continue;
            }
            String worldKey = location.getWorld().getUID().toString();
            PlayerSnapshot snapshot = snapshots.get(playerId);
            if (snapshot == null) {
                // The game-connection address is captured only when the snapshot is created;
                // update never changes it.
                snapshots.put(playerId, new PlayerSnapshot(new Vec3(
                        location.getX(), location.getY(), location.getZ()), worldKey, player.getAddress()));
            } else {
                snapshot.update(location.getX(), location.getY(), location.getZ(), worldKey);
            }
            router.updatePosition(playerId, snapshots.get(playerId).position, worldKey);
        }
        // Snapshots of players who are no longer online are dropped, which blocks their later
        // hellos.
        snapshots.keySet().removeIf(playerId -> !snapshotSeenPlayers.contains(playerId));
    }

    /**
     * Holds one client's identity, token inputs, rate bucket and replay state; it is replaced on
     * every accepted hello.
     */
    private final class Session {
        private final long sessionId;
        private final UUID playerId;
        /**
         * Volatile because matches can rebind it on the processor thread while other threads read
         * it to send.
         */
        private volatile InetSocketAddress address;
        private final byte[] token;
        private final long clientNonce;
        private final long serverNonce;
        private final long issuedAtEpochSeconds;
        private final TokenBucket rateLimit;
        private volatile long lastSeenNanos;
        /**
         * -1 means no frame has been accepted yet.
         */
        private volatile int lastSeq = -1;
        private volatile long lastRebindNanos = 0L;

        private Session(long sessionId, UUID playerId, InetSocketAddress address, byte[] token, long clientNonce,
                        long serverNonce, long issuedAtEpochSeconds, int rateLimitPps, int rateLimitBurst) {
            this.sessionId = sessionId;
            this.playerId = playerId;
            this.address = address;
            this.token = token;
            this.clientNonce = clientNonce;
            this.serverNonce = serverNonce;
            this.issuedAtEpochSeconds = issuedAtEpochSeconds;
            // The bucket holds up to rateLimitBurst tokens and refills at rateLimitPps.
            this.rateLimit = new TokenBucket(rateLimitBurst, rateLimitPps);
            this.lastSeenNanos = System.nanoTime();
            this.lastRebindNanos = 0L;
        }

        /**
         * Checks the token and source address; it rebinds the session and returns OK if the packet
         * comes from a valid new address.
         */
        private MatchResult matches(InetSocketAddress remote, byte[] presentedToken, TokenSigner signer) {
            if (presentedToken == null || presentedToken.length == 0) {
                return MatchResult.MISSING_TOKEN;
            }
            boolean boundAddress = address.equals(remote);
            // From the bound address the token is checked without any age limit, so it stays valid
            // for the life of the session.
            if (boundAddress) {
                if (!signer.verify(
                        presentedToken,
                        sessionId,
                        playerId,
                        clientNonce,
                        serverNonce,
                        issuedAtEpochSeconds
                )) {
                    return MatchResult.INVALID_TOKEN;
                }
                return MatchResult.OK;
            }
            // From any other address the token must also be at most 60 s old. For example, a token
            // issued at T can rebind at T+45, but at T+61 the check fails and the result is
            // TOKEN_EXPIRED.
            long nowSeconds = System.currentTimeMillis() / 1000L;
            long ageSeconds = nowSeconds - issuedAtEpochSeconds;
            if (!signer.verify(
                    presentedToken,
                    sessionId,
                    playerId,
                    clientNonce,
                    serverNonce,
                    issuedAtEpochSeconds,
                    nowSeconds,
                    TOKEN_TTL_SECONDS
            )) {
                // Any failed check is reported as expired once the age passes 60 s, and as invalid
                // otherwise.
                return (ageSeconds > TOKEN_TTL_SECONDS) ? MatchResult.TOKEN_EXPIRED : MatchResult.INVALID_TOKEN;
            }
            if (!allowRebind(remote)) {
                return MatchResult.SOURCE_MISMATCH;
            }
            // The session now answers to the new address; lastSeenNanos is updated afterwards by
            // the caller.
            address = remote;
            lastRebindNanos = System.nanoTime();
            if (logConnectionIssues) {
                logThrottled("udp.rebind." + playerId, Level.INFO,
                        "UDP session rebound: player=" + playerId + " remote=" + remote);
            }
            return MatchResult.OK;
        }

        /**
         * A rebind needs a positive grace, a session heard from within that grace, and at least
         * one second since the previous rebind. With a 10 s grace, a session that has been silent
         * for 12 s is refused.
         */
        private boolean allowRebind(InetSocketAddress remote) {
            if (rebindGraceNanos <= 0) {
                return false;
            }
            long now = System.nanoTime();
            long sinceLastPacket = now - lastSeenNanos;
            if (sinceLastPacket > rebindGraceNanos) {
                return false;
            }
            // A lastRebindNanos of 0 means this session has never been rebound.
            if (lastRebindNanos > 0 && now - lastRebindNanos < TimeUnit.SECONDS.toNanos(1)) {
                return false;
            }
            return remote != null;
        }

        /**
         * Called only from the processor thread, so the separate read and write of lastSeq do not
         * race. Sequences must rise strictly, and gaps are allowed. After 10, frames 10 and 9 are
         * rejected while 11 or 15 are accepted.
         */
        private boolean acceptSeq(int seq) {
            if (seq < 0) return false;
            int last = lastSeq;
            if (last >= 0 && seq <= last) return false;
            lastSeq = seq;
            return true;
        }
    }

    /**
     * Holds the latest position, world and connection host of one online player, written by the
     * sync task and read by the processor.
     */
    private static final class PlayerSnapshot {
        private volatile Vec3 position;
        private volatile String worldKey;
        /** The host of the player's game connection; it stays the same while he is online. */
        private final InetAddress address;

        private PlayerSnapshot(Vec3 position, String worldKey, InetSocketAddress address) {
            this.position = position;
            this.worldKey = worldKey;
            // This stays null when the player's address is unavailable, which makes every hello
            // from him fail the source check.
            this.address = address == null ? null : address.getAddress();
        }

        private void update(double x, double y, double z, String worldKey) {
            // A new vector is stored rather than the old one mutated, so readers always see a
            // whole position.
            this.position = new Vec3(x, y, z);
            this.worldKey = worldKey;
        }
    }

    /**
     * Outcome of a session's token and address check; handleEnvelope drops the packet for any
     * value other than OK.
     */
    private enum MatchResult {
        OK,
        SOURCE_MISMATCH,
        MISSING_TOKEN,
        TOKEN_EXPIRED,
        INVALID_TOKEN
    }

    /**
     * The conditional remove deletes the entry only if it still holds this same counter.
     */
    private void releasePending(InetSocketAddress remote) {
        if (remote == null) {
            return;
        }
        AtomicInteger pending = pendingByRemote.get(remote);
        if (pending == null) {
            return;
        }
        int remaining = pending.decrementAndGet();
        if (remaining <= 0) {
            pendingByRemote.remove(remote, pending);
        }
    }

    /**
     * Missing and invalid tokens share one metric. OK maps to OTHER only to make the switch
     * complete, since callers pass only failures.
     */
    private static BridgeMetrics.DropReason mapDropReason(MatchResult matchResult) {
        return switch (matchResult) {
            case SOURCE_MISMATCH -> BridgeMetrics.DropReason.SOURCE_MISMATCH;
            case TOKEN_EXPIRED -> BridgeMetrics.DropReason.TOKEN_EXPIRED;
            case MISSING_TOKEN, INVALID_TOKEN -> BridgeMetrics.DropReason.INVALID_TOKEN;
            case OK -> BridgeMetrics.DropReason.OTHER;
        };
    }

    private void logThrottled(String key, Level level, String message) {
        long now = System.nanoTime();
        // Keys include player ids and addresses, so the map is wiped past 5000 entries; after a
        // wipe every key logs once more.
        if (throttledLogsNanos.size() > 5000) {
            throttledLogsNanos.clear();
        }
        // The first message for a key is always logged; later ones are logged only after at least
        // 5 s have passed.
        Long last = throttledLogsNanos.putIfAbsent(key, now);
        if (last == null) {
            plugin.getLogger().log(level, message);
            return;
        }
        if (now - last < LOG_THROTTLE_NANOS) {
            return;
        }
        throttledLogsNanos.put(key, now);
        plugin.getLogger().log(level, message);
    }

    /**
     * Waits at most 500 ms, and keeps the caller's interrupt status if the wait is interrupted.
     */
    private static void joinThread(Thread thread) {
        if (thread == null) {
            return;
        }
        try {
            thread.join(500L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A reusable buffer that carries one datagram from the receiver to the processor.
     */
    private static final class DatagramSlot {
        private final byte[] payload = new byte[MAX_DATAGRAM];
        /**
         * The view shares the payload array, so the processor reads the datagram without copying
         * it.
         */
        private final ByteBuffer view = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        private int length;
        private InetSocketAddress remote;

        /**
         * Only the length and sender are reset; old payload bytes stay but sit outside the next
         * view limit.
         */
        private void clear() {
            length = 0;
            remote = null;
        }
    }

}
