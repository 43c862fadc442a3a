/*
 * Runs a UDP voice session with one server. start opens a socket, sends a hello and starts a
 * daemon thread. On each pass that thread receives one datagram, then checks the ack-timeout,
 * ping, keepalive and retry timers. A hello ack supplies a session id and token; after that, pings
 * are wrapped in an envelope carrying them, and voice frames and control packets go to the
 * registered consumers. Failed hellos are retried with growing backoff until three retries are
 * used, then the client falls back to TCP. stop, fallback and start each draw a new run id, so an
 * older loop and its late calls do nothing.
 */
package com.ixtetro.voice.client.transport;

import com.ixtetro.voice.core.protocol.ControlPacket;
import com.ixtetro.voice.core.protocol.ControlType;
import com.ixtetro.voice.core.protocol.HelloAckPacket;
import com.ixtetro.voice.core.protocol.HelloPacket;
import com.ixtetro.voice.core.protocol.PacketCodec;
import com.ixtetro.voice.core.protocol.PacketException;
import com.ixtetro.voice.core.protocol.VoiceFramePacket;
import com.ixtetro.voice.core.protocol.VoicePacket;
import com.ixtetro.voice.core.transport.udp.UdpEnvelope;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UdpTransportClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("voxasvoice");
    /**
     * Largest UDP payload over IPv4 (65535 minus 8 UDP header bytes and 20 IP header bytes), so
     * any datagram fits in the receive buffer.
     */
    private static final int MAX_PACKET_BYTES = 65507;
    private static final long ACK_TIMEOUT_MS = 1000L;
    private static final int MAX_RETRIES = 3;
    /**
     * Indexed by retries already used: the first failure waits 1000 ms, the second 2000 and the
     * third 4000.
     */
    private static final long[] RETRY_BACKOFF_MS = {1000L, 2000L, 4000L};
    // if no packet (ping/ack/voice) arrives within this window, force reconnect
    private static final long KEEPALIVE_TIMEOUT_MS = 12_000L;
    // how often to send a ping to keep the session alive
    private static final long PING_INTERVAL_MS = 4_000L;

    /**
     * Read and swapped from both the caller's thread and the loop thread, hence atomic.
     */
    private final AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.DISCONNECTED);
    /**
     * Source of run ids; start, stop and fallbackToTcp each draw a new value, so an older loop
     * sees a mismatch.
     */
    private final AtomicLong runSequence = new AtomicLong(0);
    /**
     * Reused for every receive; receiveOnce, its only user, runs on the loop thread.
     */
    private final byte[] receiveBuffer = new byte[MAX_PACKET_BYTES];
    private final DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

    private volatile Thread thread;
    private volatile DatagramSocket socket;
    private volatile InetSocketAddress remote;
    private volatile UUID playerUuid;
    private volatile int protocolVersion;
    private volatile long helloNonce;
    private volatile long lastHelloAtMs;
    private volatile long nextRetryAtMs;
    private volatile int retriesUsed;
    /**
     * -1 means no session; set from the hello ack.
     */
    private volatile long sessionId = -1L;
    /**
     * Empty until an ack supplies a token; pings are skipped while it is empty.
     */
    private volatile byte[] token = new byte[0];
    // updated on every received packet (ack, ping reply, voice frame) for keepalive detection
    private volatile long lastReceivedAtMs = 0L;
    private volatile long lastPingSentAtMs = 0L;
    /**
     * Run id the live loop must match; a private method called with any other id returns without
     * effect.
     */
    private volatile long activeRunId = 0L;

    private volatile Consumer<VoiceFramePacket> voiceFrameConsumer;
    private volatile Consumer<ControlPacket> controlPacketConsumer;

    public ConnectionState getState() {
        return state.get();
    }

    public void setVoiceFrameConsumer(Consumer<VoiceFramePacket> consumer) {
        this.voiceFrameConsumer = consumer;
    }

    public void setControlPacketConsumer(Consumer<ControlPacket> consumer) {
        this.controlPacketConsumer = consumer;
    }

    /**
     * Leaves a connected or connecting session alone when the player, host and port all match.
     * Otherwise it tears down, resets the session fields, opens a socket and sends the first hello
     * before the thread starts, so the ack timer is armed when the loop first checks it. A null
     * player id goes straight to TCP fallback.
     */
    public void start(String host, int port, UUID playerUuid, int protocolVersion) {
        if (playerUuid == null) {
            stop();
            fallbackToTcp("missing_player_uuid");
            return;
        }

        ConnectionState current = state.get();
        if (current == ConnectionState.CONNECTED
                || current == ConnectionState.CONNECTING) {
            if (playerUuid.equals(this.playerUuid)
                    && remote != null
                    && remote.getPort() == port
                    && remote.getHostString().equals(host)) {
                return;
            }
        }

        stop();
        remote = new InetSocketAddress(host, port);
        this.playerUuid = playerUuid;
        this.protocolVersion = protocolVersion;
        retriesUsed = 0;
        lastHelloAtMs = 0L;
        nextRetryAtMs = 0L;
        sessionId = -1L;
        token = new byte[0];
        lastPingSentAtMs = 0L;

        try {
            // A failure in the constructor or in setSoTimeout lands in the outer catch and falls
            // back to TCP without any retry.
            DatagramSocket ds = new DatagramSocket();
            try {
                // 250ms timeout allows periodic checking of keepalive, retries, timeouts between receives
                ds.setSoTimeout(250);
            } catch (SocketException e) {
                // Closed before rethrowing so the half-configured socket is not left open.
                ds.close();
                throw e;
            }
            this.socket = ds;
        } catch (SocketException e) {
            LOGGER.warn("[VV-UDP] socket_open_failed: {}", e.toString());
            fallbackToTcp("socket_open_failed");
            return;
        }

        // The lambda below captures this id; the loop runs only while it stays current.
        long runId = runSequence.incrementAndGet();
        activeRunId = runId;
        setState(ConnectionState.CONNECTING, "start");
        // If this send fails, the state becomes FAILED with a retry scheduled, which the loop
        // picks up once it runs.
        sendHelloAttempt(runId, "initial");

        Thread t = new Thread(() -> runLoop(runId), "voxasvoice-udp-client");
        // Daemon, so an open session does not keep the JVM alive.
        t.setDaemon(true);
        this.thread = t;
        t.start();
    }

    /**
     * Bumping activeRunId before closing the socket matters: closing makes a blocked receive
     * throw, and the failure handler then sees a stale run id and does nothing instead of
     * scheduling a retry.
     */
    public void stop() {
        activeRunId = runSequence.incrementAndGet();
        Thread runningThread = this.thread;
        this.thread = null;
        if (runningThread != null) {
            runningThread.interrupt();
        }
        closeSocket();
        remote = null;
        playerUuid = null;
        protocolVersion = 0;
        helloNonce = 0L;
        lastHelloAtMs = 0L;
        nextRetryAtMs = 0L;
        retriesUsed = 0;
        sessionId = -1L;
        token = new byte[0];
        lastReceivedAtMs = 0L;
        setState(ConnectionState.DISCONNECTED, "stop");
    }

    /**
     * Unlike stop, it keeps playerUuid and protocolVersion, and it ends in FALLBACK_TCP, which
     * handleHelloFailure treats as final. It is also reached from the loop thread itself; clearing
     * thread makes that loop's while condition fail on its next check.
     */
    public void fallbackToTcp(String reason) {
        activeRunId = runSequence.incrementAndGet();
        closeSocket();
        Thread runningThread = this.thread;
        this.thread = null;
        if (runningThread != null) {
            runningThread.interrupt();
        }
        remote = null;
        sessionId = -1L;
        token = new byte[0];
        lastHelloAtMs = 0L;
        nextRetryAtMs = 0L;
        retriesUsed = 0;
        lastReceivedAtMs = 0L;
        setState(ConnectionState.FALLBACK_TCP, reason);
    }

    private void runLoop(long runId) {
        // Exits once thread is cleared or replaced, or the run id goes stale. Each receive blocks
        // at most 250 ms, so the timers below are checked roughly that often even with no traffic.
        while (Thread.currentThread() == thread && runId == activeRunId) {
            try {
                receiveOnce(runId);
            } catch (SocketTimeoutException e) {
                // Expected — loop to check other timers.
            } catch (PacketException | IOException e) {
                // A decode or socket error counts as a hello failure even while CONNECTED, moving
                // the state to FAILED with a backed-off retry.
                handleHelloFailure(runId, "receive_failed", e);
            } catch (RuntimeException e) {
                // A frame or control consumer that throws loses that packet; the loop and its timers go on.
                LOGGER.warn("[VV-UDP] consumer_failed err={}", e.toString());
            }
            checkAckTimeout(runId);
            sendPingIfDue(runId);
            checkKeepaliveTimeout(runId);
            retryIfDue(runId);
        }
    }

    /**
     * Pings only when connected with a token. With a 4000 ms interval and a 12000 ms keepalive
     * window, about three pings go out before silence forces a reconnect.
     */
    private void sendPingIfDue(long runId) {
        if (runId != activeRunId) {
            return;
        }
        if (this.state.get() != ConnectionState.CONNECTED) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        if (nowMs - lastPingSentAtMs < PING_INTERVAL_MS) {
            return;
        }
        DatagramSocket active = this.socket;
        UUID localPlayerUuid = this.playerUuid;
        InetSocketAddress target = this.remote;
        long session = this.sessionId;
        byte[] sessionToken = this.token;
        if (active == null || target == null || localPlayerUuid == null || sessionToken.length == 0) {
            return;
        }
        // Stamped before sending, so a failed send still waits a full interval instead of retrying
        // on every pass.
        lastPingSentAtMs = nowMs;
        try {
            ControlPacket ping = new ControlPacket(ControlType.PING, localPlayerUuid, new byte[0]);
            // Unlike the hello, the ping is wrapped in an envelope carrying the session id and
            // token from the ack.
            ByteBuffer buffer = UdpEnvelope.encode(session, sessionToken, ping);
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            active.send(new DatagramPacket(data, data.length, target));
        } catch (IOException e) {
            LOGGER.debug("[VV-UDP] ping_send_failed: {}", e.toString());
        }
    }

    /**
     * Zero means nothing has been received since the last reset, so the check waits. Example: last
     * packet at t=10000; at t=22001 the gap is 12001 > 12000, so a new hello goes out with the
     * retry count reset.
     */
    private void checkKeepaliveTimeout(long runId) {
        if (runId != activeRunId) {
            return;
        }
        if (this.state.get() != ConnectionState.CONNECTED) {
            return;
        }
        long last = lastReceivedAtMs;
        if (last == 0L) {
            return;
        }
        if (System.currentTimeMillis() - last > KEEPALIVE_TIMEOUT_MS) {
            LOGGER.warn("[VV-UDP] keepalive_timeout — no packets for {}ms, reconnecting", KEEPALIVE_TIMEOUT_MS);
            // Cleared so the check cannot fire again while the reconnect is pending; the
            // CONNECTING state also stops pings.
            lastReceivedAtMs = 0L;
            retriesUsed = 0;
            setState(ConnectionState.CONNECTING, "keepalive_timeout");
            sendHelloAttempt(runId, "keepalive_reconnect");
        }
    }

    private void receiveOnce(long runId) throws IOException {
        if (runId != activeRunId) {
            return;
        }
        DatagramSocket active = this.socket;
        if (active == null) {
            return;
        }
        // receive shrinks the packet length to the size of the last datagram; resetting it keeps a
        // later, larger datagram from being truncated.
        receivePacket.setLength(receiveBuffer.length);
        active.receive(receivePacket);
        InetSocketAddress target = this.remote;
        // Datagrams from any other address or port are dropped and do not refresh the keepalive.
        if (target == null || !isFromRemote(target, receivePacket)) {
            LOGGER.debug("[VV-UDP] ignored_datagram from={}", receivePacket.getSocketAddress());
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(receivePacket.getData(), 0, receivePacket.getLength());
        handlePacket(runId, buffer);
    }

    /**
     * Compares resolved address and port; if the remote host did not resolve, getAddress is null
     * and every datagram is rejected.
     */
    private static boolean isFromRemote(InetSocketAddress target, DatagramPacket packet) {
        InetAddress expected = target.getAddress();
        return expected != null
                && expected.equals(packet.getAddress())
                && target.getPort() == packet.getPort();
    }

    private void handlePacket(long runId, ByteBuffer buffer) {
        if (runId != activeRunId) {
            return;
        }
        // Decodes straight from the shared receive buffer; a decode failure propagates to runLoop.
        VoicePacket packet = PacketCodec.decode(buffer);
        if (packet instanceof HelloAckPacket ack) {
            // Any ack within the current run is accepted, whatever the state, and it resets
            // retries, so a late ack after a timeout still connects.
            this.sessionId = ack.sessionId();
            // A null token becomes empty, which keeps sendPingIfDue from sending.
            this.token = ack.token() == null ? new byte[0] : ack.token();
            retriesUsed = 0;
            nextRetryAtMs = 0L;
            lastReceivedAtMs = System.currentTimeMillis();
            // reset ping timer so the first ping goes out right away
            lastPingSentAtMs = 0L;
            setState(ConnectionState.CONNECTED, "ack_received");
            LOGGER.debug("[VV-UDP] connected session={} tokenBytes={}", sessionId, token.length);
            return;
        }
        // any other packet (voice frame, control, pong) also updates keepalive
        lastReceivedAtMs = System.currentTimeMillis();
        // Consumers run on the loop thread, so a slow one delays the timers; other packet types
        // only refresh the keepalive.
        if (packet instanceof VoiceFramePacket frame) {
            var consumer = voiceFrameConsumer;
            if (consumer != null) {
                consumer.accept(frame);
            }
        } else if (packet instanceof ControlPacket control) {
            var consumer = controlPacketConsumer;
            if (consumer != null) {
                consumer.accept(control);
            }
        }
    }

    /**
     * lastHelloAtMs stays zero until a hello has actually been sent. Example: hello sent at t=0;
     * the first pass at or after t=1000 with no ack counts as a failure.
     */
    private void checkAckTimeout(long runId) {
        if (runId != activeRunId) {
            return;
        }
        if (this.state.get() != ConnectionState.CONNECTING) {
            return;
        }
        if (lastHelloAtMs == 0L) {
            return;
        }
        long elapsed = System.currentTimeMillis() - lastHelloAtMs;
        if (elapsed >= ACK_TIMEOUT_MS) {
            handleHelloFailure(runId, "ack_timeout", null);
        }
    }

    /**
     * Fires once the state is FAILED and the scheduled time has passed. The label uses
     * retriesUsed, which the failure already incremented, so the first retry is retry_1.
     */
    private void retryIfDue(long runId) {
        if (runId != activeRunId) {
            return;
        }
        if (this.state.get() != ConnectionState.FAILED) {
            return;
        }
        if (nextRetryAtMs == 0L) {
            return;
        }
        if (System.currentTimeMillis() < nextRetryAtMs) {
            return;
        }
        setState(ConnectionState.CONNECTING, "retrying");
        sendHelloAttempt(runId, "retry_" + retriesUsed);
    }

    /**
     * Each attempt carries a fresh nanoTime nonce. A missing socket, remote or player id means the
     * run cannot go on, so it falls back to TCP.
     */
    private void sendHelloAttempt(long runId, String reason) {
        if (runId != activeRunId) {
            return;
        }
        DatagramSocket active = this.socket;
        UUID localPlayerUuid = this.playerUuid;
        if (active == null || remote == null || localPlayerUuid == null) {
            fallbackToTcp("hello_context_missing");
            return;
        }
        helloNonce = System.nanoTime();
        HelloPacket hello = new HelloPacket(protocolVersion, localPlayerUuid, helloNonce);
        ByteBuffer buffer = PacketCodec.encode(hello);
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        DatagramPacket packet = new DatagramPacket(data, data.length, remote);
        try {
            active.send(packet);
            // Set only after a successful send, so the ack timeout counts from the last hello that
            // went out.
            lastHelloAtMs = System.currentTimeMillis();
            LOGGER.debug("[VV-UDP] hello_sent reason={} host={} port={} attempt={}",
                reason, remote.getHostString(), remote.getPort(), retriesUsed + 1);
        } catch (IOException e) {
            handleHelloFailure(runId, "hello_send_failed", e);
        }
    }

    /**
     * Trace with no ack ever: hello at t=0; timeout near 1000 waits 1000 (retry 1/3); resend near
     * 2000; timeout near 3000 waits 2000; resend near 5000; timeout near 6000 waits 4000; resend
     * near 10000; timeout near 11000 finds three retries used and falls back. Times shift by up to
     * the 250 ms receive wait.
     */
    private void handleHelloFailure(long runId, String reason, Exception error) {
        if (runId != activeRunId) {
            return;
        }
        if (this.state.get() == ConnectionState.DISCONNECTED || this.state.get() == ConnectionState.FALLBACK_TCP) {
            return;
        }
        if (retriesUsed >= MAX_RETRIES) {
            if (error != null) {
                LOGGER.warn("[VV-UDP] fallback_to_tcp reason={} err={}", reason, error.toString());
            } else {
                LOGGER.warn("[VV-UDP] fallback_to_tcp reason={}", reason);
            }
            fallbackToTcp(reason);
            return;
        }
        // retriesUsed picks the delay before it is incremented; Math.min caps the index at the
        // last table entry.
        long backoffMs = RETRY_BACKOFF_MS[Math.min(retriesUsed, RETRY_BACKOFF_MS.length - 1)];
        retriesUsed++;
        nextRetryAtMs = System.currentTimeMillis() + backoffMs;
        if (error != null) {
            LOGGER.warn("[VV-UDP] hello_failed reason={} err={} retry={}/{} in={}ms",
                reason, error.toString(), retriesUsed, MAX_RETRIES, backoffMs);
        } else {
            LOGGER.warn("[VV-UDP] hello_failed reason={} retry={}/{} in={}ms", reason, retriesUsed, MAX_RETRIES, backoffMs);
        }
        // FAILED stops the ack timer and hands control to retryIfDue.
        setState(ConnectionState.FAILED, reason);
    }

    private void closeSocket() {
        // Nulling the field makes later receive and ping calls return early and makes a hello
        // attempt fall back to TCP.
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
    }

    /**
     * Logs only real transitions; setting the same state again is silent.
     */
    private void setState(ConnectionState newState, String reason) {
        ConnectionState prev = this.state.getAndSet(newState);
        if (prev == newState) {
            return;
        }
        LOGGER.debug("[VV-UDP] state={} reason={}", newState, reason);
    }
}
