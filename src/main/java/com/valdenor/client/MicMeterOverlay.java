package com.valdenor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A volume meter shown only while listening is enabled. It shows how loud the
 * player is, with a marker at the danger threshold, and reports silence
 * explicitly: "no voice chat - it can't hear you" when voice chat is
 * unavailable, and "not hearing your mic - check push-to-talk / input device"
 * when no audio has arrived after a short grace period.
 *
 * Level updates arrive independently of the game tick; the latest value is
 * kept as the target and the displayed value is smoothed each client tick.
 */
@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class MicMeterOverlay implements IGuiOverlay {

    /** Level at or above which the meter shows "TOO LOUD". */
    private static final float DANGER_AT = 0.55f;
    private static final float SMOOTHING = 0.35f;
    /** Ticks of listening before reporting that no audio arrives (3 s). */
    private static final int SILENCE_WARN_TICKS = 60;

    private static boolean listening;
    private static boolean canHear;
    /** Set once any level update has reported incoming audio since listening began. */
    private static boolean receiving;
    private static float target, shown;
    private static int ticksListening;

    public static void setListening(boolean live, boolean voiceChatAble) {
        listening = live;
        canHear = voiceChatAble;
        // Starting to listen resets the silence timer and the receiving flag; stopping clears the
        // level so it does not reappear when listening resumes.
        if (live) { ticksListening = 0; receiving = false; } else { target = 0f; shown = 0f; }
    }

    /**
     * Stores the latest level, clamped to 0..1. {@code receivingNow} says
     * whether audio is arriving.
     */
    public static void setLevel(float level, boolean receivingNow) {
        target = Mth.m_14036_(level, 0f, 1f);
        // Once set, receiving stays true until listening is enabled again.
        receiving = receiving || receivingNow;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // With no world loaded the meter is switched off and cleared.
        if (Minecraft.m_91087_().f_91073_ == null) { listening = false; target = 0f; shown = 0f; return; }
        if (listening) ticksListening++;
        // Each tick covers 35% of the gap to the target, e.g. from 0 toward 1: 0.35, then 0.58,
        // then 0.73.
        shown += (target - shown) * SMOOTHING;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        if (!listening) return;
        Minecraft mc = Minecraft.m_91087_();
        final int w = 120, h = 10;
        int x = (width - w) / 2, y = height - 62; // above the hotbar
        if (!canHear) {
            g.m_280653_(mc.f_91062_, Component.m_237113_("no voice chat - it can't hear you"),
                    width / 2, y, 0xFF9A9A9A); // grey
            return;
        }
        // The silence warning waits over 60 ticks so a quiet start is not reported at once.
        if (!receiving && ticksListening > SILENCE_WARN_TICKS) {
            g.m_280653_(mc.f_91062_, Component.m_237113_("not hearing your mic - check push-to-talk / input device"),
                    width / 2, y, 0xFFE0C030);
            return;
        }
        // The colour and label use the smoothed value, not the raw target.
        boolean over = shown >= DANGER_AT;

        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xB0000000); // frame + shade
        g.m_280509_(x, y, x + w, y + h, 0xFF1A1A1A);                 // track
        // The fill is clamped to the bar's 120 pixels; at 0.5 it is 60 wide.
        int fill = Mth.m_14045_((int) (w * shown), 0, w);
        // Green when quiet, amber when getting close, red at or past DANGER_AT.
        int color;
        if (over) color = 0xFFE03030;
        else if (shown > 0.33f) color = 0xFFE0C030;
        else color = 0xFF3FA34D;
        g.m_280509_(x, y, x + fill, y + h, color);

        // The marker sits at 55% of the bar, 66 pixels from its left edge.
        int tx = x + (int) (w * DANGER_AT);
        g.m_280509_(tx, y - 2, tx + 1, y + h + 2, 0xFFFFFFFF); // the threshold line
        g.m_280653_(mc.f_91062_, Component.m_237113_(over ? "TOO LOUD" : "keep quiet"),
                width / 2, y - 12, over ? 0xFFFF5555 : 0xFFBFBFBF);
    }
}
