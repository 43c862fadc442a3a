// Stand-in for the game's CharacterEvent (net.minecraft.client.input): one typed character for the focused text field.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
