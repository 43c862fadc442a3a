// Stand-in for Bukkit's FileConfiguration (org.bukkit.configuration.file): a configuration that is read from and
// written to text (the return type of JavaPlugin.getConfig()).
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() {}

    /** Writes the configuration to the file as UTF-8, creating the parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    /** Replaces the whole content with the one read from the text. */
    public abstract void loadFromString(String contents);
}
