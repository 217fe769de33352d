package com.valdenor.client;

import com.valdenor.ValdeNor;
import com.valdenor.network.AnguishSpaceTapPacket;
import com.valdenor.network.CameraNetwork;
import com.valdenor.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Full-screen overlay shown while possessed by Anguish: a flashing tint, jittering taunt lines,
 *  a horror sound, and a struggle meter filled by tapping space. */
@Mod.EventBusSubscriber(modid = ValdeNor.MOD_ID, value = Dist.CLIENT)
public final class AnguishPossessionOverlay implements IGuiOverlay {

    /** Taunts, shown one at a time in a repeating cycle. */
    private static final String[] LINES = {
            "YOU SHOULDN'T HAVE LOOKED",
            "IT SEES EVERYTHING YOU ARE",
            "THERE IS NOTHING LEFT OF YOU",
            "YOU WILL NEVER BE ENOUGH",
            "NOBODY IS COMING",
            "IT WILL NEVER STOP NOW",
            "YOU DID THIS TO YOURSELF",
            "LOOK AWAY. IT'S TOO LATE.",
            "YOU ALREADY KNOW HOW THIS ENDS",
            "STOP FIGHTING IT",
            "YOU ARE ALREADY GONE"
    };
    /**
     * At 20 ticks per second, 9 ticks is 0.45 s; the 11 lines loop every 99 ticks.
     */
    private static final int LINE_HOLD_TICKS = 9;     // ~0.45s per line
    /**
     * With 3 ticks per phase, a full on and off flash cycle takes 6 ticks.
     */
    private static final int FLASH_INTERVAL = 3;      // ticks between red-shift on/off flashes

    /**
     * Static state shared by the single overlay instance and the tick handler; it is driven only
     * by update().
     */
    private static boolean active;
    private static int ticks;
    private static float meterFraction;
    private static SimpleSoundInstance sound;
    // Edge detection for the "fight back" space taps.
    private static boolean spaceWasDown;

    /**
     * Called with the server's state; only the transitions start or stop the sound, so repeated
     * calls with the same flag do nothing more than refresh the meter.
     */
    public static void update(boolean nowActive, float fraction) {
        meterFraction = fraction;
        Minecraft mc = Minecraft.m_91087_();
        if (nowActive && !active) {
            active = true;
            // Restarting at zero makes each possession begin on the first taunt line.
            ticks = 0;
            sound = SimpleSoundInstance.m_119745_(ModSounds.HORROR_HIT.get());
            mc.m_91106_().m_120367_(sound);
        } else if (!nowActive && active) {
            active = false;
            if (sound != null) {
                mc.m_91106_().m_120399_(sound);
                sound = null;
            }
        }
    }

    /** Advances the animation and forwards each fresh space press to the server while active. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Clearing the edge state while inactive means a key already held when possession begins
        // counts as a new tap.
        if (!active) {
            spaceWasDown = false;
            return;
        }
        ticks++;

        // Poll the jump key directly and edge-detect it, so each distinct tap sends one packet.
        Minecraft mc = Minecraft.m_91087_();
        boolean spaceDown = mc.f_91066_.f_92089_.m_90857_();
        // Only a rising edge sends a packet, so holding space sends just one tap.
        if (spaceDown && !spaceWasDown) {
            CameraNetwork.CHANNEL.sendToServer(new AnguishSpaceTapPacket());
        }
        spaceWasDown = spaceDown;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int w, int h) {
        if (!active) return;
        Minecraft mc = Minecraft.m_91087_();

        // Red-shifting backdrop: the base dark tint flashes toward a dim red.
        boolean flashOn = (ticks / FLASH_INTERVAL) % 2 == 0;
        // flashOn alternates every 3 ticks between a darker black tint and a lighter red tint.
        int overlayColor = flashOn ? 0xB0000000 : 0x60660000;
        graphics.m_280509_(0, 0, w, h, overlayColor);

        // One line at a time, centered, with a flickering jitter.
        String line = LINES[(ticks / LINE_HOLD_TICKS) % LINES.length];
        // The x jitter cycles from -2 to 2, and the y jitter cycles from -1 to 1, changing in step
        // with the flash.
        int jitterX = (ticks % 5) - 2;
        int jitterY = (ticks / FLASH_INTERVAL) % 3 - 1;
        int textX = w / 2 + jitterX;
        int textY = h / 2 + jitterY;
        graphics.m_280653_(mc.f_91062_, Component.m_237113_(line), textX, textY, 0xFFCC1111);

        // The struggle bar, filled from the server-sent fraction.
        drawMeter(graphics, mc, w, h);
    }

    private void drawMeter(GuiGraphics graphics, Minecraft mc, int w, int h) {
        // The 200 pixel bar is centred horizontally and sits 60 pixels above the bottom of the
        // screen.
        int barW = 200;
        int barH = 14;
        int barX = w / 2 - barW / 2;
        int barY = h - 60;

        // Frame + dim track.
        graphics.m_280509_(barX - 2, barY - 2, barX + barW + 2, barY + barH + 2, 0xFF000000);
        graphics.m_280509_(barX, barY, barX + barW, barY + barH, 0xFF330000);

        // Filled portion in a sicklier red so it reads as the action's meter, not the backdrop.
        int fillW = (int) (barW * Math.max(0f, Math.min(1f, meterFraction)));
        if (fillW > 0) {
            graphics.m_280509_(barX, barY, barX + fillW, barY + barH, 0xFFDD2222);
        }

        graphics.m_280653_(mc.f_91062_, Component.m_237113_("FIGHT BACK - SPAM SPACE"), w / 2, barY - 12, 0xFFFFFFFF);
    }
}
