/*
 * Checks that a group invite sent by another player reaches the client under test and shows as a
 * toast in the top right of its HUD. Bob's client runs in this JVM and is ticked by hand, and the
 * Fabric server runs in its own process. Carol is a bare network client that sends the mod's
 * payloads herself. She first creates a group, waits for the server's action result to learn the
 * group code, and then invites Bob with that code. The test then renders every HUD element into an
 * off-screen image and looks for the toast text among the recorded draws.
 */
package com.ixtetro.voice.fabric.client;

import com.ixtetro.voice.client.gui.IxtetroVoiceInviteNotification;
import com.ixtetro.voice.net.c2s.GroupActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteC2SPayload;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientMain;
import standin.net.ClientNetwork;
import standin.net.Frame;
import standin.net.PlayerEntry;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FC9: a group invite from another player shows the invite toast on the HUD (top right), and ticking with it shown
 * (the client polls the mouse button through GLFW on the window's handle) goes on with no display.
 */
class FabricClientInviteTest {
    @TempDir
    Path dir;

    @Test
    void inviteShowsTheHudToast() throws Exception {
        // Bob boots before the server starts, and the finally block quits him even if the server
        // or the connection fails.
        ClientMain bob = new ClientMain("Bob", dir.resolve("bob"), System.out::println);
        bob.boot();
        UUID bobId = Frame.offlineUuid("Bob");
        try (HostProcess server = HostProcess.fabricServer(dir.resolve("server"))) {
            int port = server.port();
            bob.connect("127.0.0.1:" + port);
            // Carol: another player's mod client, sending the mod's payloads by hand.
            CompletableFuture<String> code = new CompletableFuture<>();
            // The listener only reacts to the group action result. It completes the future with
            // the decoded group code, which is the code the invite needs.
            ClientNetwork carol = new ClientNetwork("127.0.0.1", port, "Carol", Frame.offlineUuid("Carol"), new ClientNetwork.Listener() {
                public void onChannels(List<String> channels) { }
                public void onPayload(String channel, byte[] data) {
                    if (channel.equals(GroupActionResultS2CPayload.ID.id().toString())) {
                        code.complete(GroupActionResultS2CPayload.CODEC.decode(new RegistryFriendlyByteBuf(data)).groupCode());
                    }
                }
                public void onSystem(String text) { }
                public void onOverlay(String text) { }
                public void onPlayers(List<PlayerEntry> players) { }
                public void onDisconnect() { }
            });
            // Carol advertises the channels the mod's client registers, so the server treats her
            // like a modded client and sends her the action result.
            carol.sendChannels(ClientPlayNetworking.receivedChannels());
            // The invite is sent only after Bob's connection has Carol's player info, so Bob can
            // put a name to the sender when the invite arrives.
            HostProcess.tickUntil(bob, 3000, () -> bob.minecraft().getConnection().getPlayerInfo(Frame.offlineUuid("Carol")) != null);
            send(carol, GroupActionC2SPayload.CODEC, new GroupActionC2SPayload(GroupActionC2SPayload.Action.CREATE, "", "Choir", "", 4, 2));
            // This blocks for up to 5 s until the create has been answered. If no result arrives,
            // get throws and the test fails.
            send(carol, GroupInviteC2SPayload.CODEC, new GroupInviteC2SPayload(code.get(5, TimeUnit.SECONDS), bobId, 2));

            HostProcess.tickUntil(bob, 3000, () -> IxtetroVoiceInviteNotification.get() != null);
            // These ticks run while the toast is shown, so the mouse polling done during such
            // ticks is exercised with no display.
            for (int i = 0; i < 5; i++) bob.tick();
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB));
            HudElementRegistry.renderAll(graphics, bob.minecraft().getDeltaTracker());
            // The image is 854 by 480, so a centre x above 700 and a centre y below 40 places the
            // text in the top-right corner.
            assertTrue(graphics.drawnTexts().stream().anyMatch(t -> t.text().equals("Carol \u00bb Choir") && t.centerX() > 700 && t.centerY() < 40),
                    "the toast names Carol and her group, top right: " + graphics.drawnTexts());
            carol.leave();
        } finally {
            bob.quit();
        }
    }

    /**
     * The payload is encoded with its own codec and sent on the channel named by its type id,
     * which is the same id the receiving side matches on.
     */
    private static <T extends CustomPacketPayload> void send(ClientNetwork client, StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        client.sendPayload(payload.type().id().toString(), buf.toByteArray());
    }
}
