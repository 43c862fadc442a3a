// Stand-in for the game's Window (com.mojang.blaze3d.platform): an 854x480 window at GUI scale 1, with no display.
// The handle is a non-zero value that no GLFW window owns: GLFW is never initialised here, so a query such as
// glfwGetMouseButton on it answers "released" instead of failing the call.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private final long handle;

    public Window(int width, int height, long handle) {
        this.width = width;
        this.height = height;
        this.handle = handle;
    }

    public long handle() { return handle; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScaledWidth() { return width; }
    public int getGuiScaledHeight() { return height; }
}
