/*
 * Tests DeathProcessionOverlay directly, without a host. Its static state is set through arm and
 * onPhase, and its clock moves through onClientTick with paired START and END events. A
 * GuiGraphics that records only fill colours captures each frame. One procession and a re-arm are
 * walked, ending with END so the overlay is left inactive.
 */
package com.valdenor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.entity.DeathProcessionConstants;
import com.valdenor.network.ProcessionPhasePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class DeathProcessionOverlayTest {
    /**
     * Reused across frames: frame clears it first and returns a copy.
     */
    private final List<Integer> fills = new ArrayList<>();
    private final GuiGraphics graphics = new GuiGraphics() {
        @Override
        public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
            fills.add(color);
        }
    };

    /** The colours one frame fills the screen with. */
    private List<Integer> frame() {
        fills.clear();
        new DeathProcessionOverlay().render(new ForgeGui(), graphics, 0f, 320, 240);
        return List.copyOf(fills);
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // Only END advances the overlay's count, so each loop is one tick and the START event
            // is ignored.
            DeathProcessionOverlay.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            DeathProcessionOverlay.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    @Test
    void armedItFollowsThePhasesAndBlacksOutOnItsOwnClock() {
        assertEquals(List.of(), frame());
        DeathProcessionOverlay.arm(10, 64, -3);
        assertTrue(DeathProcessionOverlay.isActive());
        DeathProcessionOverlay.onPhase(ProcessionPhasePacket.RING);
        assertEquals(List.of(0x50300000), frame());
        // After BLACK_START_TICK - 1 ticks the RING wash still shows. One more tick starts the
        // black fill from the clock alone, and it holds through BLACK_HOLD_TICKS.
        ticks(DeathProcessionConstants.BLACK_START_TICK - 1);
        assertEquals(List.of(0x50300000), frame());
        ticks(1);
        assertEquals(List.of(0xFF000000), frame());
        ticks(DeathProcessionConstants.BLACK_HOLD_TICKS - 1);
        assertEquals(List.of(0xFF000000), frame());
        ticks(1);
        // Past the hold, black now comes from the DARK_HIDDEN phase instead.
        DeathProcessionOverlay.onPhase(ProcessionPhasePacket.DARK_HIDDEN);
        assertEquals(List.of(0xFF000000), frame());
        DeathProcessionOverlay.onPhase(ProcessionPhasePacket.DARK_REVEAL);
        assertEquals(List.of(0x90400000), frame());
        DeathProcessionOverlay.onPhase(ProcessionPhasePacket.END);
        assertFalse(DeathProcessionOverlay.isActive());
        assertEquals(List.of(), frame());
        // Arming again starts the clock over.
        DeathProcessionOverlay.arm(0, 64, 0);
        assertEquals(0, DeathProcessionOverlay.phase());
        // The re-armed clock and phase are back at 0, and phase 0 draws no fill, so nothing shows
        // just short of BLACK_START_TICK.
        ticks(DeathProcessionConstants.BLACK_START_TICK - 1);
        assertEquals(List.of(), frame());
        DeathProcessionOverlay.onPhase(ProcessionPhasePacket.END);
    }
}
