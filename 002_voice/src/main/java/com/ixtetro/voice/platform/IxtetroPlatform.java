package com.ixtetro.voice.platform;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Holds directory suppliers registered at init time.
 */
public final class IxtetroPlatform {
    private static Supplier<Path> configDir;
    private static Supplier<Path> gameDir;

    private IxtetroPlatform() {}

    /**
     * Only the suppliers are stored. Each getter calls its supplier again, so paths are resolved
     * when requested rather than at init.
     */
    public static void init(Supplier<Path> configDirSupplier, Supplier<Path> gameDirSupplier) {
        configDir = configDirSupplier;
        gameDir = gameDirSupplier;
    }

    /** Returns the config directory from the registered supplier. */
    public static Path getConfigDir() {
        // Until init runs, both getters throw instead of returning null.
        if (configDir == null) {
            throw new IllegalStateException("IxtetroPlatform not initialized");
        }
        return configDir.get();
    }

    /** Returns the game directory from the registered supplier. */
    public static Path getGameDir() {
        if (gameDir == null) {
            throw new IllegalStateException("IxtetroPlatform not initialized");
        }
        return gameDir.get();
    }
}
