package com.valdenor.client;

import com.valdenor.entity.ButlerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * TV-static overlay that fades in as a Butler with an active lookout draws near.
 *
 * <p>The nearest active lookout drives intensity, found by a throttled client
 * scan, so static creeps in as the Butler walks toward the player.
 */
public final class StaticOverlay implements IGuiOverlay {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("valdenor", "textures/misc/static.png");

    private static final int TEX_SIZE = 64;        // width/height of static.png source
    private static final double MAX_DIST = 24.0;   // static starts fading in inside this
    private static final double MIN_DIST = 3.0;    // at/inside this it is fully saturated
    private static final float MAX_ALPHA = 0.55f;  // never fully opaque

    /** Ticks between scans for nearby lookouts. */
    private static final long RESCAN_INTERVAL = 4;
    /** Last tick a scan ran, and what it found (Double.MAX_VALUE = none). */
    private static long lastScanTick = -RESCAN_INTERVAL;
    private static double cachedClosest = Double.MAX_VALUE;

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
                       int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn until both a player and a level exist.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
            return;
        }

        // Throttled scan for the nearest active lookout; the result is cached
        // across frames to avoid scanning every frame.
        long now = mc.f_91073_.m_46467_();
        // A world time earlier than the last scan, such as after a level change, also forces a
        // rescan.
        if (now - lastScanTick >= RESCAN_INTERVAL || now < lastScanTick) {
            lastScanTick = now;
            double closest = Double.MAX_VALUE;
            for (Entity entity : mc.f_91073_.m_104735_()) {
                // Only Butlers with an active lookout count, and every other entity is ignored.
                if (entity instanceof ButlerEntity butler && butler.isLookoutActive()) {
                    double dist = butler.m_20270_(mc.f_91074_);
                    if (dist < closest) {
                        closest = dist;
                    }
                }
            }
            cachedClosest = closest;
        }
        // Between scans the last result is reused, so intensity changes in steps every 4 ticks.
        double closest = cachedClosest;
        if (closest > MAX_DIST) {
            return;
        }

        // 0 at MAX_DIST -> 1 at MIN_DIST; squared so static rises sharply in the near band.
        double t = 1.0 - Mth.m_14008_((closest - MIN_DIST) / (MAX_DIST - MIN_DIST), 0.0, 1.0);
        float alpha = (float) (t * t * MAX_ALPHA);
        // Alpha drops below 0.01 when t < 0.135, which is beyond about 21.2 blocks, so the
        // near-invisible band skips drawing.
        if (alpha < 0.01f) {
            return;
        }

        // Jitter which region of the static is shown so it crawls rather than being
        // a frozen image. Re-seeds only every other tick.
        RandomSource rng = RandomSource.m_216335_(mc.f_91073_.m_46467_() / 2);
        int uOffset = rng.m_188503_(TEX_SIZE);
        int vOffset = rng.m_188503_(TEX_SIZE);

        // Draw the texture over the whole screen at a random offset.
        graphics.m_280246_(1f, 1f, 1f, alpha);
        // The 64x64 region starts at a random offset inside the texture and is stretched over the
        // whole screen.
        graphics.m_280543_(TEXTURE, 0, 0, screenWidth, screenHeight,
                uOffset, vOffset, TEX_SIZE, TEX_SIZE);
        graphics.m_280246_(1f, 1f, 1f, 1f); // restore so we don't tint the rest of the HUD
    }
}
