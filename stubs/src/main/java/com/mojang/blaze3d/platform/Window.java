// Stand-in for Mojang's com.mojang.blaze3d.platform.Window (not the game's code): no real window; a size and a handle GLFW was never given.
package com.mojang.blaze3d.platform;

public class Window {
    /** Not a real GLFW window: GLFW is never initialised here, so GLFW queries on it read "released". */
    private final long handle = 1L;
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public long getWindow() { return handle; }

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }
}
