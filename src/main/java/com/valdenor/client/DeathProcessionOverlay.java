package com.valdenor.client;

import com.valdenor.ValdeNor;
import com.valdenor.entity.DeathProcessionConstants;
import com.valdenor.network.ProcessionPhasePacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client half of the Death Procession: armed by StartProcessionPacket with the spawn ground
 * position, moved on by ProcessionPhasePacket, and ended by its END phase. The black screen
 * between BLACK_START_TICK and the surround has no packet of its own, so it is timed from arm().
 */
@Mod.EventBusSubscriber(modid = ValdeNor.MOD_ID, value = Dist.CLIENT)
public final class DeathProcessionOverlay implements IGuiOverlay {

    /**
     * These fields are static, so a client runs one procession at a time; arm() resets all of
     * them.
     */
    private static boolean active;
    private static int ticks;
    private static int phase;
    private static int spawnX, spawnY, spawnZ;

    /** Starts the procession on this client; the spawn position is kept for the ruin view. */
    public static void arm(int x, int y, int z) {
        // ticks restarts here, so the blackout is timed from this call. Phase 0 draws no fill
        // until the server sends a phase.
        active = true;
        ticks = 0;
        phase = 0;
        spawnX = x;
        spawnY = y;
        spawnZ = z;
    }

    /** Records the phase the server reached; END stops the overlay. */
    public static void onPhase(int newPhase) {
        phase = newPhase;
        // Other phases only change the fill; the tick clock keeps running.
        if (newPhase == ProcessionPhasePacket.END) {
            active = false;
        }
    }

    public static boolean isActive() { return active; }

    public static int phase() { return phase; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END counts, so each client tick adds exactly 1. Nothing counts while inactive.
        if (event.phase != TickEvent.Phase.END || !active) return;
        ticks++;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int w, int h) {
        if (!active) return;
        // The start is inclusive and the end exclusive. If the start were 100 and the hold 40,
        // ticks 100 to 139 would be black.
        boolean black = ticks >= DeathProcessionConstants.BLACK_START_TICK
                && ticks < DeathProcessionConstants.BLACK_START_TICK + DeathProcessionConstants.BLACK_HOLD_TICKS;
        // The timed blackout wins over any phase's tint. Colours are ARGB, so 0xFF000000 is opaque
        // black.
        if (black || phase == ProcessionPhasePacket.DARK_HIDDEN) {
            graphics.m_280509_(0, 0, w, h, 0xFF000000);
        } else if (phase == ProcessionPhasePacket.RING) {
            // A dark red wash while the ring closes in.
            graphics.m_280509_(0, 0, w, h, 0x50300000);
        } else if (phase == ProcessionPhasePacket.RUIN) {
            // Ash grey over the burning spawn.
            graphics.m_280509_(0, 0, w, h, 0x60202020);
        } else if (phase == ProcessionPhasePacket.DARK_REVEAL) {
            // The dark room's reveal, lit a deep red.
            graphics.m_280509_(0, 0, w, h, 0x90400000);
        }
    }
}
