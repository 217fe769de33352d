/*
 * Draws a timed intro overlay on the client: an emergency-broadcast screen while the voice-over
 * plays, a fade from black, then a tip that fades out. start() resets the shared static tick
 * counter and plays the voice sound. onClientTick advances that counter once per client tick and
 * switches the overlay off at TIP_END, tick 512 with the current constants. Each frame, render
 * picks the phase from the counter. Because render reads only static fields, every instance shows
 * the same state, and calling start() again restarts from tick 0.
 */
package com.valdenor.client;

import com.valdenor.IntroTiming;
import com.valdenor.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client overlay for the opening of a run: a civil-defence <b>emergency broadcast</b>
 * shown while the intro voice-over plays, then a fade to black, then a
 * flashlight tip that fades out.
 *
 * Structure of the {@link IntroTiming#VOICE_TICKS} timeline:
 *  - 0..BARS_TICKS            : test-card colour bars + static
 *  - BARS_TICKS..DROPOUT_TICKS: the bulletin — running clock, staged
 *                               broadcaster cues, scrolling ticker
 *  - DROPOUT_TICKS..END       : the line goes dead — bands tear, static floods in
 */
@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class IntroSequence implements IGuiOverlay {
    private static final ResourceLocation STATIC_TEX =
            new ResourceLocation("valdenor", "textures/misc/static.png");
    private static final int TEX_SIZE = 64;

    private static final int VOICE_TICKS = IntroTiming.VOICE_TICKS;
    private static final int SCREEN_FADE_TICKS = IntroTiming.SCREEN_FADE_TICKS;
    /**
     * With the current constants the tip starts at tick 432, begins fading at 492 and ends at 512.
     */
    private static final int TIP_START = VOICE_TICKS + SCREEN_FADE_TICKS;
    private static final int TIP_FADE_START = TIP_START + IntroTiming.TIP_HOLD_TICKS;
    private static final int TIP_END = TIP_FADE_START + IntroTiming.TIP_FADE_TICKS;

    /** Length of the test card; from DROPOUT_TICKS on, the feed goes dead. */
    private static final int BARS_TICKS = 26;
    /**
     * Tick 382: the last 30 ticks of the voice-over show the dead signal.
     */
    private static final int DROPOUT_TICKS = VOICE_TICKS - 30;

    private static final int BAR_RED = 0xFFB4131A;
    private static final int BAR_DARK = 0xFF07070A;
    private static final int PANEL = 0xFF0B0D10;

    /** Broadcast tick at which each staged cue appears. */
    private static final int[] CUE_AT = {0, 60, 240, 350};
    private static final String[] CUES = {
            "...WE ARE INTERRUPTING THIS PROGRAMME...",
            "DO NOT OPEN THE DOOR. DO NOT ANSWER IT.",
            "LOCK YOUR WINDOWS. STAY INSIDE. STAY QUIET.",
            "IF IT KNOCKS - IT IS NOT A PERSON."
    };

    /**
     * Shared by the tick handler and render; ticks counts client ticks since the last start().
     */
    private static boolean active;
    private static int ticks;

    public static void start() {
        active = true;
        ticks = 0;
        // Play the intro voice-over locally at the player's position.
        Minecraft mc = Minecraft.m_91087_();
        // The sound plays only when both client fields are non-null, but the overlay starts either
        // way.
        if (mc.f_91073_ != null && mc.f_91074_ != null) {
            mc.f_91073_.m_7785_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                    ModSounds.INTRO_VOICE.get(), SoundSource.VOICE, 1.0f, 1.0f, false);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only in the END phase gives one increment per client tick, and nothing counts
        // while inactive, so ticks rests at TIP_END until the next start().
        if (event.phase != TickEvent.Phase.END || !active) return;
        ticks++;
        if (ticks >= TIP_END) active = false;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int w, int h) {
        if (!active) return;
        if (ticks < VOICE_TICKS) {
            drawBroadcast(graphics, w, h);
        } else if (ticks < TIP_START) {
            // t runs from 0 to 0.95 over the fade. For example, tick 422 gives t = 0.5 and alpha
            // 127, so the cover goes from opaque to nearly clear; only the alpha byte is set, so
            // the colour is black.
            float t = (ticks - VOICE_TICKS) / (float) SCREEN_FADE_TICKS;
            graphics.m_280509_(0, 0, w, h, (int) (255 * (1.0f - t)) << 24);
        } else if (ticks < TIP_FADE_START) {
            drawTip(graphics, w, h, 255);
        } else if (ticks < TIP_END) {
            // Same ramp for the tip: tick 502 gives alpha 127 and tick 511 gives 12.
            float t = (ticks - TIP_FADE_START) / (float) IntroTiming.TIP_FADE_TICKS;
            drawTip(graphics, w, h, (int) (255 * (1.0f - t)));
        }
    }

    private static void drawBroadcast(GuiGraphics g, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        g.m_280509_(0, 0, w, h, 0xFF000000);

        if (ticks < BARS_TICKS) {
            drawColourBars(g, w, h);
            drawScanlines(g, w, h);
            drawStatic(g, w, h, 0.35f);
            return;
        }

        boolean dead = ticks >= DROPOUT_TICKS;
        // Seeded with ticks/2 so the torn bands keep their positions for two ticks at a time
        // instead of jumping every frame.
        RandomSource rng = RandomSource.m_216335_(ticks / 2L);
        // The margin scales with height and has a floor of 4; for example, h = 240 gives a
        // 10-pixel border around the panel.
        int m = Math.max(4, h / 24);
        int x0 = m, y0 = m, x1 = w - m, y1 = h - m;
        g.m_280509_(x0, y0, x1, y1, PANEL);

        if (!dead) {
            drawBulletin(g, mc, x0, y0, x1, y1, rng);
        } else {
            g.m_280509_(x0, y0, x1, y1, BAR_DARK);
            // f ramps from 0 at tick 382 to about 0.97 at tick 411, so the static alpha rises from
            // 0.35 to about 0.83.
            float f = (ticks - DROPOUT_TICKS) / 30f;
            drawStatic(g, w, h, 0.35f + 0.5f * f);
            g.m_280653_(mc.f_91062_, Component.m_237113_("SIGNAL LOST"),
                    w / 2, (y0 + y1) / 2, 0xFF8A8A8A);
        }

        drawTornBands(g, w, h, rng, dead);
        drawScanlines(g, w, h);
        // An alpha of 0 makes drawStatic return early, so the dead feed gets only the heavier
        // static layer drawn above.
        drawStatic(g, w, h, dead ? 0.0f : 0.16f);
        drawVignette(g, w, h);
    }

    /** The live bulletin inside the panel. */
    private static void drawBulletin(GuiGraphics g, Minecraft mc,
            int x0, int y0, int x1, int y1, RandomSource rng) {
        // Alert banner with a flashing background and a clock.
        int barH = Math.max(14, (y1 - y0) / 12);
        // Toggles every 8 ticks; the banner and the headline share it, so they flash together.
        boolean flash = ((ticks / 8) % 2) == 0;
        g.m_280509_(x0, y0, x1, y0 + barH, flash ? BAR_RED : 0xFF7A0D12);
        g.m_280614_(mc.f_91062_, Component.m_237113_("EMERGENCY BROADCAST SYSTEM"),
                x0 + 6, y0 + (barH - 8) / 2, 0xFFFFFFFF, false);
        // Fake wall-clock: starts late at night and "ticks" as the broadcast runs.
        String clock = String.format("%02d:%02d:%02d", 3, (ticks / 60) % 60, (ticks / 2) % 60);
        // The hour is fixed at 03, minutes advance every 60 ticks and seconds every 2 ticks; for
        // example, tick 130 shows 03:02:05. The measured width right-aligns the clock 6 pixels
        // from the panel edge.
        int cw = mc.f_91062_.m_92895_(clock);
        g.m_280614_(mc.f_91062_, Component.m_237113_(clock), x1 - cw - 6, y0 + (barH - 8) / 2, 0xFFFFFFFF, false);

        // Blinking "live" indicator.
        int identY = y0 + barH + 6;
        // True on alternate 10-tick periods, so the dot blinks on a 20-tick cycle.
        if (((ticks / 10) % 2) == 0) {
            g.m_280509_(x0 + 6, identY + 1, x0 + 12, identY + 7, 0xFFE03030);
        }
        g.m_280614_(mc.f_91062_, Component.m_237113_("LIVE  -  CIVIL DEFENCE NETWORK"),
                x0 + 16, identY, 0xFFB9C2CC, false);

        int midY = (y0 + y1) / 2;
        // Headline.
        g.m_280653_(mc.f_91062_, Component.m_237113_("DO NOT GO OUTSIDE"),
                (x0 + x1) / 2, midY - 22, flash ? 0xFFFF4444 : 0xFFCC2222);

        // Staged broadcaster messages, with a dim backing strip for readability
        // over the busy background.
        String cue = currentCue();
        // The backing strip extends 4 pixels past the text on each side and is 12 pixels tall
        // around the line.
        if (cue != null) {
            int cy = midY + 2;
            int cWidth = mc.f_91062_.m_92895_(cue);
            g.m_280509_((x0 + x1) / 2 - cWidth / 2 - 4, cy - 2,
                    (x0 + x1) / 2 + cWidth / 2 + 4, cy + 10, 0xB0000000);
            g.m_280653_(mc.f_91062_, Component.m_237113_(cue),
                    (x0 + x1) / 2, cy, 0xFFEDEDED);
        }
        int listY = midY + 24;
        g.m_280653_(mc.f_91062_, Component.m_237113_("ALL DISTRICTS  -  CURFEW IN EFFECT"),
                (x0 + x1) / 2, listY, 0xFF9AA4AE);

        // Scrolling ticker along the bottom of the panel.
        int tickerH = Math.max(12, (y1 - y0) / 14);
        int ty = y1 - tickerH;
        g.m_280509_(x0, ty, x1, y1, 0xFF12151A);
        g.m_280509_(x0, ty, x1, ty + 1, 0xFF3A414B);
        String ticker = "  ***  REMAIN INDOORS  ***  LOCK ALL DOORS AND WINDOWS  ***  DO NOT ANSWER THE DOOR AFTER DARK  "
                + "***  IF SOMETHING ASKS TO BE LET IN, IT IS NOT A NEIGHBOUR  ***  DO NOT LOOK AT IT  ***  ";
        int tw = mc.f_91062_.m_92895_(ticker);
        // The ticker advances 2 pixels per tick and wraps at the text width; Math.max keeps the
        // modulo from dividing by zero.
        int scroll = (ticks * 2) % Math.max(1, tw);
        // Copies are drawn every tw pixels from -scroll until past the panel width, so the text
        // loops without a gap. For example, tw = 600 at tick 350 gives scroll 100, with copies at
        // -100 and 500.
        for (int x = -scroll; x < x1 - x0; x += tw) {
            g.m_280614_(mc.f_91062_, Component.m_237113_(ticker), x0 + x, ty + (tickerH - 8) / 2, 0xFFD8DEE4, false);
        }
    }

    /** The last broadcaster message that should be on screen at the current moment. */
    private static String currentCue() {
        // Cue times count from the end of the test card, so the cues appear at ticks 26, 86, 266
        // and 376.
        int broadcastTick = ticks - BARS_TICKS;
        String cue = null;
        // Keeps the last entry reached, so CUE_AT must stay ascending and the same length as CUES.
        for (int i = 0; i < CUE_AT.length; i++) {
            if (broadcastTick >= CUE_AT[i]) cue = CUES[i];
        }
        return cue;
    }

    private static void drawColourBars(GuiGraphics g, int w, int h) {
        int[] bars = {0xFFC0C0C0, 0xFFC0C000, 0xFF00C0C0, 0xFF00C000,
                0xFFC000C0, 0xFFC00000, 0xFF0000C0, 0xFF101010};
        // The last bar stretches to w to absorb the rounding remainder; for example, w = 427 gives
        // 53-pixel bars and a last bar from 371 to 427.
        int bw = Math.max(1, w / bars.length);
        for (int i = 0; i < bars.length; i++) {
            int x = i * bw;
            g.m_280509_(x, 0, i == bars.length - 1 ? w : x + bw, h, bars[i]);
        }
    }

    private static void drawScanlines(GuiGraphics g, int w, int h) {
        // A one-pixel translucent dark line on every third row.
        for (int y = 0; y < h; y += 3) {
            g.m_280509_(0, y, w, y + 1, 0x40000000);
        }
    }

    private static void drawStatic(GuiGraphics g, int w, int h, float alpha) {
        if (alpha <= 0.01f) return;
        // Seeded with ticks, not ticks/2, so the texture offset, in 0..63 on each axis, changes
        // every tick while the torn bands hold for two.
        RandomSource rng = RandomSource.m_216335_(ticks);
        g.m_280246_(1.0f, 1.0f, 1.0f, Math.min(1.0f, alpha));
        g.m_280543_(STATIC_TEX, 0, 0, w, h, rng.m_188503_(TEX_SIZE), rng.m_188503_(TEX_SIZE), TEX_SIZE, TEX_SIZE);
        // Restores opaque white so later draws are not tinted with the static alpha.
        g.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
    }

    private static void drawTornBands(GuiGraphics g, int w, int h, RandomSource rng, boolean dead) {
        // While live, 3 bands appear for 4 ticks out of every 47 (ticks % 47 in 0..3); once dead,
        // 5 bands appear every frame.
        int bands = dead ? 5 : ((ticks % 47 < 4) ? 3 : 0);
        for (int i = 0; i < bands; i++) {
            int by = rng.m_188503_(Math.max(1, h));
            // Band height is 2 to 9 pixels, and the bottom edge is clamped to h.
            int bh = 2 + rng.m_188503_(8);
            g.m_280509_(0, by, w, Math.min(h, by + bh), 0x30FFFFFF);
        }
    }

    /** A soft dark frame toward the edges, so the feed reads as a screen. */
    private static void drawVignette(GuiGraphics g, int w, int h) {
        int steps = 6;
        for (int i = 0; i < steps; i++) {
            // Alpha falls with i: 26 at the edge, 13 at i = 3 and 4 at i = 5. Overlapping strips
            // stack, so the outermost edge is darkest.
            int a = (int) (26 * (1.0f - i / (float) steps));
            int col = a << 24;
            // The inset steps by h/48 on all four sides, while the side strips are w/80 wide; for
            // example, h = 240 gives insets 0 to 25 in steps of 5.
            int inset = i * Math.max(1, h / 48);
            g.m_280509_(0, inset, w, inset + Math.max(1, h / 48), col);
            g.m_280509_(0, h - inset - Math.max(1, h / 48), w, h - inset, col);
            g.m_280509_(inset, 0, inset + Math.max(1, w / 80), h, col);
            g.m_280509_(w - inset - Math.max(1, w / 80), 0, w - inset, h, col);
        }
    }

    /** Draws the flashlight tip centred near the bottom of the screen with the given alpha. */
    private static void drawTip(GuiGraphics graphics, int screenWidth, int screenHeight, int alpha) {
        Minecraft mc = Minecraft.m_91087_();
        Component text = Component.m_237115_("hud.valdenor.flashlight_tip");
        // Alpha goes in the top byte over white RGB; render passes values from 0 to 255.
        int color = (alpha << 24) | 0x00FFFFFF;
        // The text sits at 80% of the screen height.
        int y = (int) (screenHeight * 0.80);
        graphics.m_280653_(mc.f_91062_, text, screenWidth / 2, y, color);
    }
}
