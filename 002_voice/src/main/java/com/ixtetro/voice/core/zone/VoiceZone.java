package com.ixtetro.voice.core.zone;

/**
 * A named box in one world (dimension id) that changes who hears whom. The two corners may be
 * given in any order; both are inside. Stored as JSON by {@link VoiceZoneManager}.
 */
public record VoiceZone(String name, String world,
                        double x1, double y1, double z1,
                        double x2, double y2, double z2,
                        ZoneType type) {

    public enum ZoneType {
        /** Listeners inside hear a speaker in the same zone whatever the distance. */
        AMPLIFY,
        /** Nobody inside is heard or hears. */
        MUTE,
        /** Speakers inside reach only listeners inside a zone of the same name. */
        ISOLATE
    }

    public boolean contains(double x, double y, double z) {
        return between(x, x1, x2) && between(y, y1, y2) && between(z, z1, z2);
    }

    private static boolean between(double v, double a, double b) {
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }
}
