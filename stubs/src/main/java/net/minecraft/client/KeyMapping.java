// Stand-in for the game's KeyMapping (net.minecraft.client): a named action bound to a key (a GLFW key code).
// The stand-in host's console presses keys (key), and holds and releases them (hold, release), as the keyboard would:
// each press counts one click for consumeClick(), and isDown() follows the key while held.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final int key;
    private final AtomicInteger clickCount = new AtomicInteger();
    private volatile boolean down;

    /** The category only groups mappings in the controls screen, which the stand-in has not. */
    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        ALL.add(this);
    }

    public String getName() { return name; }
    public int getKey() { return key; }

    public boolean consumeClick() {
        return clickCount.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0;
    }

    public boolean isDown() { return down; }

    /** Whether a key press handed to a screen is this mapping's key. */
    public boolean matches(net.minecraft.client.input.KeyEvent event) { return event.key() == key; }

    /** The bound key's name, e.g. "Left Alt". */
    public Component getTranslatedKeyMessage() { return Component.literal(keyName(key)); }

    /** A key went down (true) or up (false); every mapping bound to it follows. */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                if (down) {
                    mapping.clickCount.incrementAndGet();
                }
                mapping.down = down;
            }
        }
    }

    /** Key names as GLFW spells them (GLFW_KEY_LEFT_ALT is "LEFT_ALT"), and their codes. */
    public static int keyCode(String name) {
        try {
            return org.lwjgl.glfw.GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(java.util.Locale.ROOT)).getInt(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    private static String keyName(int key) {
        for (java.lang.reflect.Field field : org.lwjgl.glfw.GLFW.class.getFields()) {
            try {
                if (field.getName().startsWith("GLFW_KEY_") && field.getType() == int.class && field.getInt(null) == key) {
                    StringBuilder name = new StringBuilder();
                    for (String word : field.getName().substring(9).split("_")) {
                        if (!name.isEmpty()) name.append(' ');
                        name.append(word.charAt(0)).append(word.substring(1).toLowerCase(java.util.Locale.ROOT));
                    }
                    return name.toString();
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return "Key " + key;
    }
}
