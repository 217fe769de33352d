package com.valdenor.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.RandomSource;

/**
 * VHS "tracking noise" snow, shared by every overlay that grains the frame.
 */
final class VhsStatic {

    private VhsStatic() {}

    /**
     * Scatters {@code count} single-pixel specks over the screen, each a light
     * grey with a random alpha up to {@code maxAlpha}.
     */
    static void render(GuiGraphics graphics, int width, int height, int count,
                       float maxAlpha, RandomSource rng) {
        for (int i = 0; i < count; i++) {
            float a = rng.m_188501_() * maxAlpha;
            int alpha = (int) (a * 255.0f);
            // Specks whose random alpha rounds to zero are skipped, so fewer than count may be
            // drawn.
            if (alpha <= 0) continue;
            // The shade is 140 to 255, always a light grey.
            int shade = 140 + rng.m_188503_(116);
            int x = rng.m_188503_(width);
            int y = rng.m_188503_(height);
            int color = (alpha << 24) | (shade << 16) | (shade << 8) | shade;
            graphics.m_280509_(x, y, x + 1, y + 1, color);
        }
    }
}
