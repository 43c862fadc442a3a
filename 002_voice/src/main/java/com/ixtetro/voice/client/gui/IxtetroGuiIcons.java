package com.ixtetro.voice.client.gui;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Icons of the screens' buttons. Each icon is the texture
 * assets/voxasvoice/textures/gui/icons/<name>.png; an icon the mod does not ship is not drawn, and the
 * caller draws its text glyph instead.
 */
public final class IxtetroGuiIcons {

	public enum Icon {
		SETTINGS, INVITE_PLAYER, LEAVE, ADMIN, OTHER_GROUPS, INVITES, PLUS, MINUS, MIC, MIC_OFF, SPEAKER, SPEAKER_OFF;

		final String path = "textures/gui/icons/" + name().toLowerCase(Locale.ROOT) + ".png";
		/**
		 * Looked up once: the shipped resources do not change while the game runs.
		 */
		final boolean shipped = IxtetroGuiIcons.class.getResource("/assets/voxasvoice/" + path) != null;
	}

	/**
	 * The icon is at most 16 px and keeps 2 px of the box free on each side.
	 */
	private static final int MAX_SIZE = 16;

	/**
	 * Draws the icon centred in the box, tinted with the ARGB colour (alpha included). Returns false,
	 * drawing nothing, when the icon's texture is not shipped.
	 */
	public static boolean drawCentered(GuiGraphicsExtractor context, Icon icon, int x, int y, int w, int h, int argbTint) {
		if (!icon.shipped) {
			return false;
		}
		int size = Math.min(MAX_SIZE, Math.min(w, h) - 4);
		context.blit(Identifier.fromNamespaceAndPath("voxasvoice", icon.path), x + (w - size) / 2, y + (h - size) / 2, size, size, argbTint);
		return true;
	}

	private IxtetroGuiIcons() {}
}
