// Stand-in for Fabric's ModInitializer (net.fabricmc.api): the "main" entrypoint of a mod, run at start-up.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
