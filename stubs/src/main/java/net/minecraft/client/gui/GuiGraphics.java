// Stand-in for Minecraft's GuiGraphics: the 2D drawing calls of the HUD and screens; draws nothing but keeps the text drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final List<String> text = new ArrayList<>();

    /** The strings drawn so far, in drawing order, for the host to print. */
    public List<String> drawnText() {
        return text;
    }

    /** setColor: the shader colour later draws are tinted with */
    public void m_280246_(float red, float green, float blue, float alpha) {
    }

    /** fill */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** fillGradient */
    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    /** blitRepeating */
    public void m_280543_(ResourceLocation texture, int x, int y, int width, int height, int uOffset, int vOffset,
            int sourceWidth, int sourceHeight) {
    }

    /** drawString(Font, String, x, y, color, dropShadow): returns the x after the text */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        this.text.add(text);
        return x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    /** drawString(Font, Component, x, y, color, dropShadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text.getString(), x, y, color, dropShadow);
    }

    /** drawString(Font, Component, x, y, color) */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    /** drawCenteredString(Font, String, x, y, color) */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString(Font, Component, x, y, color) */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }
}
