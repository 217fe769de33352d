package com.valdenor.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side overlay for Verity's jumpscare. Uses the latest progress value
 * (0..1 through the attack) and renders:
 *
 * <ul>
 *   <li><b>0.00..0.71</b> — nothing.</li>
 *   <li><b>0.71..1.00</b> — a red fill over the screen that grows more opaque
 *       towards the end.</li>
 * </ul>
 *
 * {@link #update} feeds the state.
 */
@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class VerityJumpscareOverlay implements IGuiOverlay {

    /** Progress value at which the bite begins. */
    private static final float EAT_AT = 0.71f;

    private static boolean active;
    private static float progress;

    /** Feed the latest state and progress value. */
    public static void update(boolean nowActive, float value) {
        active = nowActive;
        progress = value;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int w, int h) {
        if (!active) return;
        if (progress > EAT_AT) {
            // Maps progress 0.71..1 onto 0..1; e.g. 0.855 gives 0.5.
            float bite = Math.min(1f, (progress - EAT_AT) / (1f - EAT_AT));
            // Alpha of at most 0xC8 (200 of 255), so the screen never goes fully opaque; at bite
            // 0.5 it is 100.
            int red = (int) (0xC8 * bite); // alpha of the blood-red fill
            // Alpha in the top byte, combined with a fixed red RGB.
            graphics.m_280509_(0, 0, w, h, (red << 24) | 0x700808);
        }
    }
}
