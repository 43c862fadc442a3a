// Stand-in for Fabric's FabricLoader (net.fabricmc.loader.api): the loader's directories. The game directory
// comes from the host launcher; the config directory is <gameDir>/config.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /** Host side: the launcher sets the game directory before running entrypoints. */
    public void setGameDir(Path gameDir) { this.gameDir = gameDir.toAbsolutePath(); }
}
