/*
 * Holds the two accent colours the GUI draws with and swaps them between eight fixed presets. The
 * fields are mutable statics that drawing code reads each time, so apply takes effect on the next
 * draw.
 */
package com.ixtetro.voice.client.gui;

public final class IxtetroTheme {

	public static int NEON_PRIMARY = 0xFFB400FF;
	public static int NEON_SECONDARY = 0xFFFF3DCC;

	public static final int PRESET_COUNT = 8;
	private static final int[][] PRESETS = {
		{0xFFB400FF, 0xFFFF3DCC},
		{0xFF0A84FF, 0xFF00CFFF},
		{0xFF00C853, 0xFF69FF47},
		{0xFFFF6D00, 0xFFFF3D00},
		{0xFFE0002B, 0xFFFF6060},
		{0xFFFFB800, 0xFFFFE566},
		{0xFF00E5FF, 0xFF80F4FF},
		{0xFF00FFB0, 0xFF66FFC8},
	};

	/**
	 * Display names, indexed the same way as PRESETS.
	 */
	public static final String[] PRESET_NAMES = {
		"Purple", "Blue", "Green", "Sunset", "Crimson", "Gold", "Ice", "Mint"
	};

	/**
	 * Out-of-range indexes are clamped: -3 selects preset 0 and 12 selects preset 7.
	 */
	public static void apply(int preset) {
		int idx = Math.max(0, Math.min(PRESETS.length - 1, preset));
		NEON_PRIMARY = PRESETS[idx][0];
		NEON_SECONDARY = PRESETS[idx][1];
	}

	private IxtetroTheme() {}
}
