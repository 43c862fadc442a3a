/*
 * Holds the mod identifier and one shared logger named after it, for use across the voice code.
 */
package com.ixtetro.voice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ixtetro Voice shared constants.
 */
public final class IxtetroVoice {
    public static final String MOD_ID = "voxasvoice";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private IxtetroVoice() {
    }
}
