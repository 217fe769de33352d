/*
 * HUD quick-time prompt for breaking free of a grab. The server pushes state through update. Each
 * client tick sends a GrabQteInputPacket when one of four key mappings, labelled W, A, S and D,
 * goes from up to down, and render draws a panel with the key letter, a marker bar with a target
 * zone, and success and fail pips. All state is static and shared by the tick handler and the
 * overlay instance. The fail ratio ("panic") drives camera shake, sway and tint, and the prompt
 * clears when the server ends it, the player is gone or updates stop.
 */
package com.valdenor.client;

import com.valdenor.network.CameraNetwork;
import com.valdenor.network.GrabQteInputPacket;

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

@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class GrabQteOverlay implements IGuiOverlay {

    /**
     * Indexed both by key and by the input index sent to the server, so the order must match the
     * order of the down array.
     */
    private static final String[] LABELS = {"W", "A", "S", "D"};
    private static final int STALE_TICKS = 8;

    private static boolean active;
    private static int key;
    /**
     * Marker and zone values are fractions of the bar width. lastMarker is the start point for
     * interpolation, and drawnMarker is the value last rendered, which is the value key presses
     * report.
     */
    private static float marker;
    private static float lastMarker;
    private static float drawnMarker;
    private static float zoneCenter;
    private static float zoneHalf;
    private static int done;
    private static int needed;
    private static int fails;
    private static int allowedFails;
    private static int sinceUpdate;

    /**
     * flashTicks counts down from 5 after a hit or miss. promptAge resets when the requested key
     * changes and drives the label highlight. swayTicks advances only while the prompt is active.
     */
    private static int flashTicks;
    private static boolean flashGood;
    private static int promptAge;
    private static int swayTicks;

    /**
     * Key states from the previous tick, used to detect fresh presses.
     */
    private static final boolean[] wasDown = new boolean[4];

    public static void update(boolean nowActive, int newKey, float newMarker, float newZoneCenter, float newZoneHalf,
                              int newDone, int newNeeded, int newFails, int newAllowedFails, int newFlash) {
        // The check runs before key is overwritten, so only a change of key restarts the
        // highlight.
        if (nowActive && newKey != key) {
            promptAge = 0;
        }
        active = nowActive;
        key = newKey;
        // active now equals nowActive, so while active the glide starts from the previous marker;
        // otherwise both ends are the new value.
        lastMarker = nowActive && active ? marker : newMarker;
        marker = newMarker;
        zoneCenter = newZoneCenter;
        zoneHalf = newZoneHalf;
        done = newDone;
        needed = newNeeded;
        fails = newFails;
        allowedFails = newAllowedFails;
        sinceUpdate = 0;
        // A positive flash marks a hit and a negative one a miss; zero leaves any running flash
        // untouched.
        if (newFlash != 0) {
            flashTicks = 5;
            flashGood = newFlash > 0;
        }
        if (!nowActive) {
            clear();
        }
    }

    /**
     * Resets only the transient effects and key edges, and zeroes CameraMotion shake; the numbers
     * from the last update are kept.
     */
    private static void clear() {
        active = false;
        flashTicks = 0;
        swayTicks = 0;
        CameraMotion.setQteShake(0f);
        for (int i = 0; i < wasDown.length; i++) {
            wasDown[i] = false;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The flash countdown and promptAge keep advancing even while the prompt is inactive.
        if (flashTicks > 0) {
            flashTicks--;
        }
        promptAge++;
        if (active) {
            swayTicks++;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (!active) {
            clear();
            return;
        }
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_()) {
            clear();
            return;
        }
        // Drop the prompt if the server stopped sending updates
        if (++sinceUpdate > STALE_TICKS) {
            clear();
            return;
        }

        boolean[] down = {
                mc.f_91066_.f_92085_.m_90857_(),
                mc.f_91066_.f_92086_.m_90857_(),
                mc.f_91066_.f_92087_.m_90857_(),
                mc.f_91066_.f_92088_.m_90857_()
        };
        for (int i = 0; i < 4; i++) {
            // Only a fresh press sends, so holding a key sends once, and each press carries the
            // marker position from the last render.
            if (down[i] && !wasDown[i]) {
                CameraNetwork.CHANNEL.sendToServer(new GrabQteInputPacket(i, drawnMarker));
            }
            wasDown[i] = down[i];
        }

        // Example: 1 of 3 allowed fails gives panic ≈ 0.33 and base ≈ 2.6 + 1.13 = 3.73. A miss
        // flash adds 4.5 scaled by flashTicks/5, and allowedFails 0 is treated as 1 to avoid
        // dividing by zero.
        float panic = (float) fails / Math.max(1, allowedFails);
        float base = 2.6f + panic * 3.4f;
        float spike = flashTicks > 0 ? (flashGood ? 2.0f : 4.5f) * (flashTicks / 5.0f) : 0f;
        CameraMotion.setQteShake(base + spike);
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int w, int h) {
        if (!active) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();

        drawScreenVfx(graphics, w, h);

        int panelW = 182;
        int panelH = 58;

        float panic = (float) fails / Math.max(1, allowedFails);
        // The panel wobbles sideways by up to sway pixels and vertically by 0.6 of that at another
        // frequency; sway ranges from 1.5 with no fails to 4 at panic 1.
        float sway = 1.5f + panic * 2.5f;
        float st = swayTicks * 0.09f;
        int cx = w / 2 + (int) (Mth.m_14031_(st) * sway);
        int py = (int) (h * 0.78) - panelH / 2
                + (int) (Mth.m_14031_(st * 1.7f + 1.1f) * sway * 0.6f);
        int px = cx - panelW / 2;

        // Alpha grows from 40 to 130 with panic and is shifted into the top byte over a dark red.
        int bleed = (int) (40 + panic * 90);
        graphics.m_280509_(px - 6, py - 5, px + panelW + 6, py + panelH + 5, bleed << 24 | 0x220000);

        // During a flash the border is pale on a hit and red on a miss; otherwise its red channel
        // rises from 80 to 160 with panic.
        int edge = flashTicks > 0
                ? (flashGood ? 0xFFD8D2B0 : 0xFFD03A3A)
                : (0xFF000000 | ((80 + (int) (panic * 80)) << 16));
        graphics.m_280509_(px - 1, py - 1, px + panelW + 1, py + panelH + 1, edge);
        graphics.m_280509_(px, py, px + panelW, py + panelH, 0xF00A0507);

        graphics.m_280653_(mc.f_91062_, Component.m_237113_("BREAK FREE"),
                cx, py + 5, 0xFFB03030);

        // pop falls from 1 to 0 over four ticks, so the label is pure white for promptAge 0–3 (pop
        // 1, 0.75, 0.5, 0.25) and cream afterwards.
        float pop = Mth.m_14036_(1.0f - promptAge / 4.0f, 0f, 1f);
        // The clamp keeps any key value from the server inside LABELS.
        String label = LABELS[Mth.m_14045_(key, 0, 3)];
        int capY = py + 17;
        // A dark red copy, jittered by −1 to 1 pixels each frame, is drawn behind the label.
        graphics.m_280653_(mc.f_91062_, Component.m_237113_(label),
                cx + 1 + rand(-1, 1), capY + rand(-1, 1), 0xFF7A0F0F);
        graphics.m_280653_(mc.f_91062_, Component.m_237113_(label), cx, capY,
                pop > 0.2f ? 0xFFFFFFFF : 0xFFE8DCC0);

        int barW = panelW - 26;
        int barX = cx - barW / 2;
        int barY = py + panelH - 17;
        int barH = 7;
        graphics.m_280509_(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF1A0E10);
        graphics.m_280509_(barX, barY, barX + barW, barY + barH, 0xFF0A0406);
        // Zone edges are clamped to the bar; a centre of 0.9 with half-width 0.2 is drawn from 0.7
        // to 1.0 rather than past the right end.
        int zoneA = barX + (int) (barW * Mth.m_14036_(zoneCenter - zoneHalf, 0f, 1f));
        int zoneB = barX + (int) (barW * Mth.m_14036_(zoneCenter + zoneHalf, 0f, 1f));
        float glide = Mth.m_14179_(Mth.m_14036_(partialTick, 0f, 1f), lastMarker, marker);
        // Large jumps (wrap-around) snap instead of gliding across the bar
        drawnMarker = Math.abs(marker - lastMarker) > 0.4f ? marker : glide;
        // inZone tests the unclamped zone against the drawn marker, so the colour matches what is
        // on screen.
        boolean inZone = Math.abs(drawnMarker - zoneCenter) <= zoneHalf;
        graphics.m_280509_(zoneA, barY, zoneB, barY + barH, inZone ? 0xFFE8DCC0 : 0xFF5A1414);
        graphics.m_280509_(zoneA - 1, barY - 2, zoneA, barY + barH + 2, 0xFF8A2020);
        graphics.m_280509_(zoneB, barY - 2, zoneB + 1, barY + barH + 2, 0xFF8A2020);
        int mx = barX + (int) (barW * Mth.m_14036_(drawnMarker, 0f, 1f));
        graphics.m_280509_(mx - 1, barY - 3, mx + 1, barY + barH + 3,
                inZone ? 0xFFFFFFFF : 0xFFB8B0A0);

        // Progress pips sit on the left; fail pips are right-aligned with pipWidth so they end 8
        // pixels inside the panel edge.
        drawPips(graphics, px + 8, capY + 1, done, needed, 0xFFE8DCC0, 0xFF2A1A1A);
        drawPips(graphics, px + panelW - 8 - pipWidth(allowedFails), capY + 1,
                fails, allowedFails, 0xFFD03A3A, 0xFF2A1A1A);
    }

    private static void drawScreenVfx(GuiGraphics g, int w, int h) {
        float panic = (float) fails / Math.max(1, allowedFails);
        // The band grows from 12% to 22% of the smaller screen side, and its alpha from 30 to 110,
        // as panic rises.
        int band = (int) (Math.min(w, h) * (0.12f + panic * 0.10f));
        int vignetteA = (int) (30 + panic * 80);
        if (vignetteA > 0) {
            int col = vignetteA << 24 | 0x300000;
            g.m_280509_(0, 0, w, band, col);
            g.m_280509_(0, h - band, w, h, col);
            g.m_280509_(0, 0, band, h, col);
            g.m_280509_(w - band, 0, w, h, col);
        }
        int fringe = 3;
        // Thin red and cyan strips on the left and right screen edges, drawn whatever the panic
        // level.
        g.m_280509_(0, 0, fringe, h, 0x30FF3030);
        g.m_280509_(w - fringe, 0, w, h, 0x3030FFFF);

        if (flashTicks > 0) {
            // Flash alpha peaks at 60 for a hit and 90 for a miss, scaled by flashTicks/5. A hit
            // also draws a white streak that moves from about 0.3h to 0.62h down the screen as
            // flashTicks falls from 5 to 1.
            int alpha = (int) ((flashTicks / 5.0f) * (flashGood ? 60 : 90));
            int tint = flashGood ? 0x00FFFFFF : 0x00FF2020;
            g.m_280509_(0, 0, w, h, alpha << 24 | tint);
            if (flashGood) {
                int streakY = (h / 2) + (int) ((1f - flashTicks / 5.0f) * h * 0.4f) - h / 5;
                g.m_280509_(0, streakY, w, streakY + 3, 0x90FFFFFF);
            }
        }
    }

    /**
     * Uniform integer from lo to hi inclusive; rand(-1, 1) gives −1, 0 or 1.
     */
    private static int rand(int lo, int hi) {
        return lo + (int) (Math.random() * (hi - lo + 1));
    }

    /**
     * Each pip is 4 pixels wide with a 2-pixel gap, minus the trailing gap; 3 pips take 16 pixels.
     */
    private static int pipWidth(int count) {
        return count * 6 - 2;
    }

    /**
     * Draws total 4×4 squares 6 pixels apart; the first filled squares use onColor.
     */
    private static void drawPips(GuiGraphics graphics, int x, int y, int filled, int total, int onColor, int offColor) {
        for (int i = 0; i < total; i++) {
            int bx = x + i * 6;
            graphics.m_280509_(bx, y, bx + 4, y + 4, i < filled ? onColor : offColor);
        }
    }
}
