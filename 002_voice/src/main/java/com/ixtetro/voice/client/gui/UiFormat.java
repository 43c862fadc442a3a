/*
 * Builds translated percentage labels, clamping the value into the given range before formatting
 * it.
 */
package com.ixtetro.voice.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class UiFormat {

	private UiFormat() {}

	public static Component percentText(int value, int min, int max) {
		int clamped = Mth.clamp(value, min, max);
		return Component.translatable("voxasvoice.unit.percent", clamped);
	}

	/**
	 * Appends to a copy, so the caller's label component is left unchanged.
	 */
	public static Component labeledPercent(Component label, int value, int min, int max) {
		return label.copy().append(": ").append(percentText(value, min, max));
	}
}
