// Stand-in for the game's KeyEvent (net.minecraft.client.input): a key press handed to screens and KeyMapping.matches.
package net.minecraft.client.input;

/** key is a GLFW key code (letters and digits are their upper-case ASCII codes, 256 escape, 259 backspace). */
public record KeyEvent(int key, int scancode, int modifiers) {
}
