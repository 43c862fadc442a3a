/*
 * Checks that a zone's box accepts its two corners in any order with inclusive bounds. It also
 * checks that the zone manager saves to its JSON file and reloads from it. Reloaded zones are
 * found by name in any case and by position. A later malformed file leaves the zones already
 * loaded in place.
 */
package com.ixtetro.voice.core.zone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoiceZoneTest {
    @Test
    void containsWithCornersInAnyOrder() {
        // Each array is a corner pair given max-first, min-first or mixed per axis, so contains
        // must order each axis on its own.
        for (double[] c : List.of(new double[] {0, 60, -10, 10, 70, 10}, new double[] {10, 70, 10, 0, 60, -10},
                                  new double[] {10, 60, -10, 0, 70, 10})) {
            VoiceZone zone = new VoiceZone("z", "minecraft:overworld", c[0], c[1], c[2], c[3], c[4], c[5], VoiceZone.ZoneType.MUTE);
            assertTrue(zone.contains(5, 65, 0));
            assertTrue(zone.contains(10, 60, -10), "corners are inside");
            // 10.5 is just past the largest x, and y 59 and z 11 each fall outside on one other
            // axis.
            assertFalse(zone.contains(10.5, 65, 0));
            assertFalse(zone.contains(5, 59, 0));
            assertFalse(zone.contains(5, 65, 11));
        }
    }

    @Test
    void zonesRoundTripThroughTheZonesFile(@TempDir Path dir) throws Exception {
        VoiceZone zone = new VoiceZone("Quiet-Room", "minecraft:the_nether", -4.5, 0, 3, 8, 20, -3, VoiceZone.ZoneType.ISOLATE);
        Path first = Files.createDirectories(dir.resolve("a"));
        VoiceZoneManager.init(first);
        assertTrue(VoiceZoneManager.addZone(zone));
        Path second = Files.createDirectories(dir.resolve("b"));
        // The file is copied before the removal, so the second directory still holds the saved
        // zone and the next init can only find it by reading that file.
        Files.copy(first.resolve("voxasvoice-zones.json"), second.resolve("voxasvoice-zones.json"));
        VoiceZoneManager.removeZone("Quiet-Room");

        VoiceZoneManager.init(second);
        assertEquals(zone, VoiceZoneManager.getByName("quiet-room"));
        // (0, 10, 0) lies inside x -4.5..8, y 0..20 and z -3..3, and the world string must match
        // too.
        assertEquals(List.of(zone), VoiceZoneManager.getZonesAt(0, 10, 0, "minecraft:the_nether"));

        Path broken = Files.createDirectories(dir.resolve("c"));
        Files.writeString(broken.resolve("voxasvoice-zones.json"), "[{\"name\": ");
        VoiceZoneManager.init(broken);
        assertEquals(zone, VoiceZoneManager.getByName("quiet-room"), "a malformed file is logged and skipped");
    }
}
