package com.valdenor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client screen flash for the event maker: a full-screen tinted rect whose alpha fades out over its duration. */
@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class EventMakerFlashOverlay implements IGuiOverlay {

    private static int color;      // ARGB; the top byte is the full (fresh-flash) alpha
    private static int ticksLeft;
    /**
     * Starts at 1 so the fade division never divides by zero before the first flash.
     */
    private static int total = 1;

    public static void flash(int argb, int ticks) {
        color = argb;
        // Durations below 1 become 1 so a flash always shows for at least one tick.
        ticksLeft = Math.max(1, ticks);
        total = ticksLeft;
    }

    public static void clear() { ticksLeft = 0; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counts down once per tick, at tick end only.
        if (event.phase != TickEvent.Phase.END) return;
        // Drop any flash while there is no local player (e.g. after leaving the world).
        if (Minecraft.m_91087_().f_91074_ == null) { ticksLeft = 0; return; }
        if (ticksLeft > 0) ticksLeft--;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        if (ticksLeft <= 0) return;
        // The last visible frame has fade 1/total; e.g. total 10 gives alpha 0x80 with fade 0.5
        // for an authored 0xFF.
        float fade = (float) ticksLeft / total;             // 1 -> 0 as the flash decays
        int authoredAlpha = (color >>> 24) & 0xFF;
        int a = (int) (authoredAlpha * fade);
        // Low authored alpha can round to 0 before ticks run out; nothing is drawn then.
        if (a <= 0) return;
        g.m_280509_(0, 0, width, height, (a << 24) | (color & 0xFFFFFF));
    }
}
