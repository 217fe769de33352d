// Stand-in for Minecraft's Window: the game window's handle and GUI-scaled size (no real window is opened).
package com.mojang.blaze3d.platform;

public final class Window {
    private final long window;
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(long handle, int guiScaledWidth, int guiScaledHeight) {
        this.window = handle;
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    /** getWindow: the native handle */
    public long m_85439_() {
        return window;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        return guiScaledWidth;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return guiScaledHeight;
    }
}
