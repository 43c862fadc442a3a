/*
 * Runs a PaperHost with loopback UDP clients that speak the core relay protocol, and checks how
 * sessions are granted, mapped, rebound, dropped and used for routing voice. Each Udp client sends
 * a raw hello, keeps the returned ack, and sends later packets wrapped in an envelope with that
 * ack's session id and token. next polls the socket once per server tick and buffers every decoded
 * packet, so a packet of another type waits for a later call. sync acts as a barrier: after it
 * returns, the relay has handled every earlier datagram from that client, so counters and the
 * received list can be checked.
 */
package com.ixtetro.voice.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtetro.voice.core.protocol.ControlPacket;
import com.ixtetro.voice.core.protocol.ControlType;
import com.ixtetro.voice.core.protocol.HelloAckPacket;
import com.ixtetro.voice.core.protocol.HelloPacket;
import com.ixtetro.voice.core.protocol.PacketCodec;
import com.ixtetro.voice.core.protocol.VoiceFramePacket;
import com.ixtetro.voice.core.protocol.VoicePacket;
import com.ixtetro.voice.core.security.VoiceCrypto;
import com.ixtetro.voice.core.transport.udp.UdpEnvelope;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job PP18 (the UDP relay) and the UDP side of PP3, PP14 and PP15, with clients speaking the core UDP protocol. */
class UdpRelayTest {
    /**
     * Arbitrary bytes used as the voice payload; the tests compare them byte for byte after
     * relaying, or after decryption on the plugin path.
     */
    private static final byte[] OPUS = {9, 8, 7};

    @TempDir
    Path dir;

    /** One client's UDP socket towards the relay. */
    private static final class Udp {
        final PaperHost h;
        final UUID player;
        final DatagramSocket socket;
        /**
         * Packets decoded but not yet taken by next; tests read it directly to assert that nothing
         * else arrived.
         */
        final List<VoicePacket> received = new CopyOnWriteArrayList<>();
        /**
         * Set by hello, or copied from another client; enveloped and ping dereference it, so one
         * of these must happen first.
         */
        HelloAckPacket ack;

        Udp(PaperHost h, UUID player) throws IOException {
            this.h = h;
            this.player = player;
            this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            // A 1 ms timeout makes receive return within each tick instead of blocking tickUntil;
            // the timeout is caught as an idle round.
            socket.setSoTimeout(1);
        }

        void send(ByteBuffer buffer) throws IOException {
            // Copies only the remaining bytes and consumes the buffer; PacketCodec.encode returns
            // a buffer at position 0, so the whole packet is sent.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            socket.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", h.plugin().getUdpRelayPort())));
        }

        Udp hello() throws IOException {
            // Client version 2; the rule test shows that a version 1 hello gets no answer.
            send(PacketCodec.encode(new HelloPacket(2, player, System.nanoTime())));
            // Any control packets that arrive before the ack stay in received for later next
            // calls.
            ack = next(HelloAckPacket.class);
            return this;
        }

        void enveloped(byte[] token, VoicePacket packet) throws IOException {
            send(UdpEnvelope.encode(ack.sessionId(), token, packet));
        }

        void ping() throws IOException {
            enveloped(ack.token(), new ControlPacket(ControlType.PING, player, new byte[0]));
        }

        <T extends VoicePacket> T next(Class<T> type) {
            h.tickUntil(() -> {
                try {
                    // 65507 bytes is the largest UDP payload over IPv4, so no datagram is
                    // truncated.
                    DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
                    socket.receive(packet);
                    received.add(PacketCodec.decode(ByteBuffer.wrap(packet.getData(), 0, packet.getLength())));
                } catch (SocketTimeoutException idle) {
                    // nothing this round
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return received.stream().anyMatch(type::isInstance);
            });
            // Takes the oldest buffered packet of the type and removes only that one, so later
            // packets of the same type stay queued.
            VoicePacket first = received.stream().filter(type::isInstance).findFirst().orElseThrow();
            received.remove(first);
            return type.cast(first);
        }

        /** Pings and waits for the pong: every datagram sent before has been handled. */
        ControlPacket sync() throws IOException {
            ping();
            ControlPacket control;
            // Mapping controls can arrive before the pong; next removes each one, so they are
            // discarded here.
            do {
                control = next(ControlPacket.class);
            } while (control.controlType() != ControlType.PONG);
            return control;
        }
    }

    private PaperHost host(Object... settings) throws Exception {
        // copyOf pads the array with two nulls, which are then filled with udp.port and a free
        // port so parallel hosts do not collide.
        Object[] all = java.util.Arrays.copyOf(settings, settings.length + 2);
        all[settings.length] = "udp.port";
        all[settings.length + 1] = PaperHost.freeUdpPort();
        return new PaperHost(dir, all);
    }

    private static long mappedSession(ControlPacket mapping) {
        // A mapping's payload starts with the mapped session id as a big-endian long.
        return ByteBuffer.wrap(mapping.payload()).getLong();
    }

    // PP18
    @Test
    void helloGivesSignedSessionsThatAreMappedToEveryPeerAndAnsweredByPong() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            Udp a = new Udp(h, alice.uuid).hello();
            assertEquals(h.plugin().getUdpRelayPort(), a.ack.udpPort());
            assertTrue(a.ack.token().length > 0);
            Udp b = new Udp(h, bob.uuid).hello();
            // Bob's hello makes the relay send Bob a mapping for Alice, and Alice a mapping for
            // Bob.
            ControlPacket toBob = b.next(ControlPacket.class);
            assertEquals(ControlType.SESSION_MAPPING, toBob.controlType());
            assertEquals(alice.uuid, toBob.targetPlayer());
            assertEquals(a.ack.sessionId(), mappedSession(toBob));
            ControlPacket toAlice = a.next(ControlPacket.class);
            assertEquals(bob.uuid, toAlice.targetPlayer());
            assertEquals(b.ack.sessionId(), mappedSession(toAlice));
            ControlPacket pong = a.sync();
            assertEquals(ControlType.PONG, pong.controlType());
            // With two live sessions the pong carries 48 bytes; the quit test expects 24 bytes
            // after one session ends.
            assertEquals(48, pong.payload().length);
            assertTrue(h.run("voxasvoice status").startsWith("[IxtetroVoice] sessions=2 "));
            assertTrue(h.run("voxasvoice check Alice").contains("udpSession=active(session=" + a.ack.sessionId() + ", remote=127.0.0.1"));
        }
    }

    // PP18 rules: bad hellos, or a hello from another host than the player's, get no session, bad tokens
    // and replays are dropped, a session is rebound once per second from a new address with its token,
    // and floods are rate limited.
    @Test
    void relayDropsBadHellosTokensReplaysSecondRebindsAndFloods() throws Exception {
        // 1 packet per second with a burst of 4, so the pings at the end run out of allowance.
        try (PaperHost h = host("udp.rateLimitPps", 1, "udp.rateLimitBurst", 4)) {
            PaperHost.Client alice = h.join("Alice", true);
            Udp a = new Udp(h, alice.uuid).hello();
            // Version 1 hello; it gets no session.
            a.send(PacketCodec.encode(new HelloPacket(1, alice.uuid, 1L)));
            // A hello for a player who is not on the server.
            a.send(PacketCodec.encode(new HelloPacket(2, UUID.randomUUID(), 1L)));
            try (DatagramSocket stranger = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
                byte[] hello = PacketCodec.encode(new HelloPacket(2, alice.uuid, 1L)).array();
                stranger.send(new DatagramPacket(hello, hello.length, new InetSocketAddress("127.0.0.1", h.plugin().getUdpRelayPort())));
            }
            // All-zero token: counted in invalidTokens.
            a.enveloped(new byte[16], new ControlPacket(ControlType.PING, alice.uuid, new byte[0]));
            a.enveloped(a.ack.token(), new VoiceFramePacket(0L, 5, OPUS, new byte[2]));
            // The same seq 5 sent a second time is counted as a replay.
            a.enveloped(a.ack.token(), new VoiceFramePacket(0L, 5, OPUS, new byte[2]));
            a.sync();
            // sync removed the pong, so an empty list proves nothing else came back.
            assertTrue(a.received.isEmpty(), a.received.toString());
            Udp moved = new Udp(h, alice.uuid);
            moved.ack = a.ack;
            // A new socket using the old token and session: this sync rebinds the session to the
            // new port.
            moved.sync();
            // One more ping from the old address and two from the new one, within the same second
            // as the rebind, add to the drop and rate-limit counts.
            a.ping();
            moved.ping();
            moved.ping();
            // The regex allows a range for drops and dropRateLimit because how many pings the rate
            // limiter rejects depends on timing.
            h.tickUntil(() -> h.run("voxasvoice status").matches(".* drops=[78] invalidTokens=1 .* dropRateLimit=[12] .* dropReplay=1"));
            assertTrue(h.run("voxasvoice status").contains("sessions=1 "));
            // The session stays bound to the moved socket; the later ping from the old address did
            // not take it back.
            assertTrue(h.run("voxasvoice check Alice").contains("remote=127.0.0.1:" + moved.socket.getLocalPort()));
        }
    }

    // PP3 over UDP, and PP15: a player's session goes when he quits.
    @Test
    void voiceGoesOverUdpToPlayersHoldingASessionAndTheSessionEndsOnQuit() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            PaperHost.Client carol = h.join("Carol", true);
            Udp a = new Udp(h, alice.uuid).hello();
            Udp b = new Udp(h, bob.uuid).hello();
            // Alice talks through the plugin channel, not UDP; the relay fans the frame out.
            alice.talk(OPUS, false, 2);
            VoiceFramePacket frame = b.next(VoiceFramePacket.class);
            assertEquals(a.ack.sessionId(), frame.sessionId());
            assertArrayEquals(new byte[] {0, 0}, frame.metadata());
            // Over UDP the opus bytes arrive encrypted with the receiver's key.
            assertArrayEquals(OPUS, VoiceCrypto.decrypt(frame.opusBytes(), bob.key()));
            // Carol has no UDP session, so she gets the frame on the plugin channel instead.
            carol.next("voice_frame_s2c", com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload.CODEC);
            bob.sync();
            // Bob holds a session, so nothing reaches him on the plugin channel.
            assertTrue(bob.all("voice_frame_s2c").isEmpty());
            bob.net.leave();
            h.tickUntil(() -> h.server.getPlayerExact("Bob") == null);
            assertTrue(h.run("voxasvoice check " + bob.uuid).contains("udpSession=inactive"));
            // The pong shrinks from 48 to 24 bytes once Bob's session is gone.
            assertEquals(24, a.sync().payload().length);
        }
    }

    // PP14: players on the same walkie-talkie channel hear each other over UDP at any distance; PP18: a
    // listener who moves into range hears the speaker.
    @Test
    void aRadioChannelPagesUdpVoiceBeyondRange() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            PaperHost.Client carol = h.join("Carol", true);
            // 500 blocks from Alice, well out of normal hearing range.
            bob.moveTo(500, 0, "minecraft:overworld");
            carol.moveTo(500, 0, "minecraft:overworld");
            for (PaperHost.Client c : List.of(alice, bob)) {
                // Each of Alice and Bob gets a compass before joining channel 7.
                h.run("give " + c.name + " COMPASS");
                c.command("voxasvoice radio set 7");
            }
            Udp a = new Udp(h, alice.uuid).hello();
            Udp b = new Udp(h, bob.uuid).hello();
            Udp c = new Udp(h, carol.uuid).hello();
            // Alice sends straight over UDP with her own session id and metadata {1, 0}.
            a.enveloped(a.ack.token(), new VoiceFramePacket(a.ack.sessionId(), 1, OPUS, new byte[] {1, 0}));
            VoiceFramePacket paged = b.next(VoiceFramePacket.class);
            // Bob's copy arrives with the metadata rewritten to {9, 3}, and with the opus bytes
            // unchanged.
            assertArrayEquals(new byte[] {9, 3}, paged.metadata());
            assertArrayEquals(OPUS, paged.opusBytes());
            a.sync();
            c.sync();
            // Carol is neither on the channel nor in range.
            assertTrue(c.received.stream().noneMatch(VoiceFramePacket.class::isInstance));
            // Carol walks into range with no new hello: the relay routes by where she stands now.
            carol.moveTo(20, 0, "minecraft:overworld");
            // One tick lets the relay see Carol's new position before the next frame.
            h.ticks(1);
            // seq 2 follows seq 1, so the frame is not dropped as a replay.
            a.enveloped(a.ack.token(), new VoiceFramePacket(a.ack.sessionId(), 2, OPUS, new byte[] {0, 0}));
            assertArrayEquals(OPUS, c.next(VoiceFramePacket.class).opusBytes());
        }
    }
}
