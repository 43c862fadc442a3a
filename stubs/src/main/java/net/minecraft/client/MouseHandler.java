// Stand-in for the game's MouseHandler (net.minecraft.client): the cursor position in window pixels, moved by the
// stand-in host's console (click).
package net.minecraft.client;

public class MouseHandler {
    private volatile double xpos;
    private volatile double ypos;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
