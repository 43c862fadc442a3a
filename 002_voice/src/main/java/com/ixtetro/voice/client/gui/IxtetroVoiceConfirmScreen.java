/*
 * Shows a yes/cancel dialog as a centred panel and returns to the screen it was opened from on
 * either choice. init places the panel from the current screen size, wraps the body text to the
 * content width and puts two buttons side by side at the panel's bottom. The buttons are fully
 * transparent, so extractBackground paints their faces while they still take clicks. Confirm runs
 * the supplied action and then closes, which plays a click and reopens the parent. Glow and accent
 * lines pulse with the system clock and take their colours from IxtetroTheme.
 */
package com.ixtetro.voice.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

public final class IxtetroVoiceConfirmScreen extends Screen {

	private static final int PANEL_WIDTH = 260;
	private static final int PANEL_HEIGHT = 160;
	private static final int PANEL_PADDING = 16;
	private static final int CONTROL_HEIGHT = 20;
	private static final int INNER_DARK = 0xCC120F18;
	private static final int ACCENT_LINE = 0xDDBA33FF;

	private static final int BTN_BG = 0xB015101E;
	private static final int BTN_TEXT = 0xFFF3E7FF;
	private static final int BTN_TEXT_DIM = 0xFFA79FB6;
	private static final int BTN_BG_HOVER = 0xE0251C34;
	/**
	 * Alpha of each glow ring, innermost first; the array length sets how many rings are drawn.
	 */
	private static final int[] GLOW_ALPHAS = {0x18, 0x0D};

	private final Screen parent;
	private final Component titleText;
	private final Component bodyText;
	private final Runnable onConfirm;
	/**
	 * Empty until init wraps the body, so a draw before init shows no body lines.
	 */
	private List<FormattedCharSequence> bodyLines = List.of();
	private int panelX;
	private int panelY;
	private int contentX;
	private int contentW;
	private Button yesButton;
	private Button cancelButton;

	public IxtetroVoiceConfirmScreen(Screen parent, Component title, Component body, Runnable onConfirm) {
		super(title);
		this.parent = parent;
		this.titleText = title;
		this.bodyText = body;
		this.onConfirm = onConfirm;
	}

	/**
	 * Runs on open and on resize, so layout and wrapped lines are recomputed each time. Example:
	 * contentW = 260 - 2*16 = 228, so each button is (228 - 6) / 2 = 111 wide with a 6-pixel gap,
	 * and the button tops sit 16 + 20 = 36 pixels above the panel's bottom edge.
	 */
	@Override
	protected void init() {
		updateLayout();
		if (font != null) {
			bodyLines = font.split(bodyText, contentW);
		}
		int bottomY = panelY + PANEL_HEIGHT - PANEL_PADDING - CONTROL_HEIGHT;
		int half = (contentW - 6) / 2;

		yesButton = addRenderableWidget(
				Button.builder(
						Component.translatable("gui.yes"),
						button -> confirm())
						.bounds(contentX, bottomY, half, CONTROL_HEIGHT)
						.build());
		// Zero alpha hides the built-in rendering while keeping the button clickable;
		// drawNeonButton paints its face instead.
		yesButton.setAlpha(0f);

		cancelButton = addRenderableWidget(
				Button.builder(
						Component.translatable("gui.cancel"),
						button -> onClose())
						.bounds(contentX + half + 6, bottomY, half, CONTROL_HEIGHT)
						.build());
		cancelButton.setAlpha(0f);
	}

	/**
	 * Also reached from the cancel button and from confirm; without a client reference it does
	 * nothing.
	 */
	@Override
	public void onClose() {
		playClick();
		if (minecraft != null) {
			minecraft.setScreen(parent);
		}
	}

	/**
	 * Draws the whole dialog over the default background: the title 12 pixels below the panel top,
	 * body lines from 36 with one pixel of extra spacing, then the custom button faces.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		super.extractBackground(context, mouseX, mouseY, delta);
		drawNeonPanel(context, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);

		context.centeredText(font, titleText, panelX + PANEL_WIDTH / 2, panelY + 12, 0xFFFFFFFF);

		int y = panelY + 36;
		for (var line : bodyLines) {
			context.text(font, line, contentX, y, 0xFFC2C6D4);
			y += font.lineHeight + 1;
		}

		drawNeonButton(context, mouseX, mouseY, yesButton, Component.translatable("gui.yes"), 0xFF88FFAA, false);
		drawNeonButton(context, mouseX, mouseY, cancelButton, Component.translatable("gui.cancel"), BTN_TEXT_DIM, false);
	}

	/**
	 * The action runs before onClose switches back, so a screen the action opens is replaced by
	 * the parent right away.
	 */
	private void confirm() {
		playClick();
		if (onConfirm != null) {
			onConfirm.run();
		}
		onClose();
	}

	/**
	 * Integer halving centres the panel; on a screen narrower than 260 pixels panelX goes
	 * negative.
	 */
	private void updateLayout() {
		panelX = (width - PANEL_WIDTH) / 2;
		panelY = (height - PANEL_HEIGHT) / 2;
		contentX = panelX + PANEL_PADDING;
		contentW = PANEL_WIDTH - PANEL_PADDING * 2;
	}

	/**
	 * Paints fill, a theme-tinted overlay, a one-pixel halo when hovered, an optional pulsing
	 * underline, then the centred label. Null or hidden buttons are skipped. The underline pulse
	 * runs from 0.40 to 1.00, so its alpha runs from 170 + 85*0.40 = 204 to 255.
	 */
	private void drawNeonButton(GuiGraphicsExtractor context, int mouseX, int mouseY, Button button, Component label, int textColor, boolean showUnderline) {
		if (button == null || !button.visible) return;
		int bx = button.getX();
		int by = button.getY();
		int bw = button.getWidth();
		int bh = button.getHeight();
		boolean hovered = isHovered(mouseX, mouseY, button);
		int bg = hovered ? BTN_BG_HOVER : BTN_BG;
		drawPill(context, bx, by, bw, bh, bg);
		int borderColor = withAlpha(IxtetroTheme.NEON_PRIMARY, hovered ? 0x33 : 0x18);
		drawPill(context, bx, by, bw, bh, borderColor);
		if (hovered) {
			context.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, withAlpha(IxtetroTheme.NEON_PRIMARY, 0x18));
		}
		if (showUnderline) {
			float pulse = (float) (0.70 + 0.30 * Math.sin(System.nanoTime() / 500_000_000.0));
			int uAlpha = (int) (170.0f + 85.0f * pulse);
			context.fillGradient(bx + 8, by + bh - 2, bx + bw - 8, by + bh - 1, withAlpha(IxtetroTheme.NEON_PRIMARY, uAlpha), withAlpha(IxtetroTheme.NEON_SECONDARY, uAlpha));
		}
		context.centeredText(font, label, bx + bw / 2, by + (bh - 8) / 2, textColor);
	}

	/**
	 * Two overlapping rectangles, each inset 2 pixels on one axis, leave the 2x2 corners empty for
	 * a rounded shape; translucent colours draw darker where the rectangles overlap.
	 */
	private static void drawPill(GuiGraphicsExtractor context, int x, int y, int w, int h, int color) {
		context.fill(x + 2, y, x + w - 2, y + h, color);
		context.fill(x, y + 2, x + w, y + h - 2, color);
	}

	/**
	 * Half-open bounds: the right and bottom edges count as outside.
	 */
	private static boolean isHovered(int mouseX, int mouseY, Button button) {
		int x = button.getX();
		int y = button.getY();
		return mouseX >= x && mouseY >= y && mouseX < x + button.getWidth() && mouseY < y + button.getHeight();
	}

	/**
	 * Glow rings grow outward one pixel per index, and their alpha pulses between 0.5 and 1.0 of
	 * the base: the inner ring's 0x18 = 24 falls to 12 at the low point.
	 */
	private void drawNeonPanel(GuiGraphicsExtractor context, int x, int y, int w, int h) {
		float glowPulse = (float) (0.75 + 0.25 * Math.sin(System.nanoTime() / 900_000_000.0));
		for (int i = 0; i < GLOW_ALPHAS.length; i++) {
			int alpha = (int) (GLOW_ALPHAS[i] * glowPulse);
			int glowPurple = withAlpha(IxtetroTheme.NEON_PRIMARY, alpha);
			int glowPink = withAlpha(IxtetroTheme.NEON_SECONDARY, alpha);
			int inset = i + 1;
			context.fillGradient(x - inset, y - inset, x + w + inset, y + h + inset, glowPurple, glowPink);
		}

		// Covers the panel area, hiding the glow gradients inside it, so only their outer edges
		// show.
		context.fill(x, y, x + w, y + h, INNER_DARK);

		int borderPurple = withAlpha(IxtetroTheme.NEON_PRIMARY, 0x8A);
		int borderPink = withAlpha(IxtetroTheme.NEON_SECONDARY, 0x8A);
		context.fillGradient(x + 1, y + 1, x + w - 1, y + 2, borderPurple, borderPink);
		context.fillGradient(x + 1, y + h - 2, x + w - 1, y + h - 1, borderPink, borderPurple);
		context.fill(x + 1, y + 1, x + 2, y + h - 1, borderPurple);
		context.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, borderPink);

		// Corner ticks: two 5-pixel strokes along the outer edge at each corner.
		int tickLen = 5;
		context.fill(x, y, x + tickLen, y + 1, borderPurple);
		context.fill(x, y, x + 1, y + tickLen, borderPurple);
		context.fill(x + w - tickLen, y, x + w, y + 1, borderPink);
		context.fill(x + w - 1, y, x + w, y + tickLen, borderPink);
		context.fill(x, y + h - 1, x + tickLen, y + h, borderPurple);
		context.fill(x, y + h - tickLen, x + 1, y + h, borderPurple);
		context.fill(x + w - tickLen, y + h - 1, x + w, y + h, borderPink);
		context.fill(x + w - 1, y + h - tickLen, x + w, y + h, borderPink);

		// The title divider pulses between 0.40 and 1.00, so its alpha runs from 88 to 221.
		float accentPulse = (float) (0.70 + 0.30 * Math.sin(System.nanoTime() / 600_000_000.0));
		int accentAlpha = (int) (221.0f * accentPulse);
		context.fillGradient(x + 10, y + 28, x + w - 10, y + 29, withAlpha(ACCENT_LINE, accentAlpha), withAlpha(borderPink, accentAlpha));
	}

	private void playClick() {
		if (minecraft == null) return;
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
	}

	/**
	 * Keeps the colour's RGB and replaces its top byte; alpha should be 0 to 255, since the shift
	 * drops any higher bits.
	 */
	private static int withAlpha(int color, int alpha) {
		return (alpha << 24) | (color & 0x00FFFFFF);
	}
}
