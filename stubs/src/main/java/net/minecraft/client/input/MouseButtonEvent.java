// Stand-in for the game's MouseButtonEvent (net.minecraft.client.input): a click at GUI coordinates.
package net.minecraft.client.input;

/** button 0 is the left button. */
public record MouseButtonEvent(double x, double y, int button) {
}
