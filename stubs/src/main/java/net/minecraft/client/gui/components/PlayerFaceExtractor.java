// Stand-in for the game's PlayerFaceExtractor (net.minecraft.client.gui.components): draws a player's head. With no
// skin images here it draws a square whose colour comes from the skin object the player list hands out.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor g, Object skin, int x, int y, int size) {
        int rgb = skin == null ? 0x808080 : (skin.hashCode() & 0x7F7F7F) + 0x404040;
        g.fill(x, y, x + size, y + size, 0xFF000000 | rgb);
        int eye = Math.max(1, size / 8);
        g.fill(x + size / 4, y + size / 2, x + size / 4 + eye, y + size / 2 + eye, 0xFFFFFFFF);
        g.fill(x + size * 3 / 4 - eye, y + size / 2, x + size * 3 / 4, y + size / 2 + eye, 0xFFFFFFFF);
    }
}
