/*
 * Keeps a process-wide list of named voice zones and mirrors it to a JSON file in the config
 * directory. init must run first, because it fixes the file path and loads any saved list. Until
 * then save does nothing, so zones added earlier live only in memory. addZone and removeZone
 * rewrite the whole file after each successful change, while getByName, getZonesAt, allZones and
 * count only read the shared list.
 */
package com.ixtetro.voice.core.zone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages all defined voice zones on the server.
 *
 * <p>Thread-safe via {@link CopyOnWriteArrayList}.
 */
public final class VoiceZoneManager {

    private static final Logger LOGGER = Logger.getLogger("IxtetroVoice");

    /**
     * Volatile because load swaps in a whole new list instead of clearing the old one; a loop
     * already iterating the previous list finishes on that list.
     */
    private static volatile List<VoiceZone> ZONES = new CopyOnWriteArrayList<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Path savePath;

    private VoiceZoneManager() {}

    /** Sets the file path and loads saved zones. */
    public static void init(Path configDir) {
        savePath = configDir.resolve("voxasvoice-zones.json");
        load();
    }

    /** Add a zone. Returns false if the name is missing or a zone with that name already exists. */
    public static boolean addZone(VoiceZone zone) {
        // Blank names are rejected because every lookup and removal matches zones by name.
        if (zone == null || zone.name() == null || zone.name().isBlank()) return false;
        // The duplicate check ignores case, so "Spawn" is refused when "spawn" exists.
        if (getByName(zone.name()) != null) return false;
        ZONES.add(zone);
        save();
        return true;
    }

    /** Remove a zone by name. Returns false if not found. */
    public static boolean removeZone(String name) {
        // removeIf drops every zone whose name matches ignoring case; a null name matches none,
        // since equalsIgnoreCase(null) is false.
        boolean removed = ZONES.removeIf(z -> z.name().equalsIgnoreCase(name));
        if (removed) save();
        return removed;
    }

    /** Get a zone by name. */
    public static VoiceZone getByName(String name) {
        for (VoiceZone z : ZONES) {
            // Returns the first match in list order, or null when none matches.
            if (z.name().equalsIgnoreCase(name)) return z;
        }
        return null;
    }

    /**
     * Returns all zones the given position is inside (may overlap).
     */
    public static List<VoiceZone> getZonesAt(double px, double py, double pz, String world) {
        List<VoiceZone> result = new ArrayList<>();
        for (VoiceZone zone : ZONES) {
            // The world must match exactly, case included, unlike zone names; overlapping zones
            // all come back in list order.
            if (zone.world().equals(world) && zone.contains(px, py, pz)) {
                result.add(zone);
            }
        }
        return result;
    }

    /** All defined zones. */
    public static List<VoiceZone> allZones() {
        // List.copyOf gives an unmodifiable snapshot, so callers cannot change the registry and
        // later additions do not appear in it.
        return List.copyOf(ZONES);
    }

    /** Zone count. */
    public static int count() {
        return ZONES.size();
    }

    // ── Persistence ─────────────────────────────────────────────

    private static void load() {
        if (savePath == null || !Files.exists(savePath)) return;
        try (Reader reader = Files.newBufferedReader(savePath, StandardCharsets.UTF_8)) {
            Type listType = new TypeToken<List<VoiceZone>>(){}.getType();
            List<VoiceZone> loaded = GSON.fromJson(reader, listType);
            // Gson yields null for an empty file; the current list is then kept, as it is when
            // reading or parsing fails.
            if (loaded != null) {
                ZONES = new CopyOnWriteArrayList<>(loaded);
                LOGGER.info("Loaded " + ZONES.size() + " voice zones");
            }
        } catch (IOException | JsonParseException e) {
            LOGGER.log(Level.WARNING, "Failed to load voice zones", e);
        }
    }

    private static void save() {
        if (savePath == null) return;
        try {
            Files.createDirectories(savePath.getParent());
            try (Writer writer = Files.newBufferedWriter(savePath, StandardCharsets.UTF_8)) {
                // Serializes a plain ArrayList copy, so the file holds every zone of this moment
                // as one JSON array.
                GSON.toJson(new ArrayList<>(ZONES), writer);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to save voice zones", e);
        }
    }
}
