/*
 * Full-screen tape browser for one camera stack. Initialisation copies each tape's Ticks value
 * from the stack's Tapes list into tapeTicks and adds arrow and PLAY buttons. The arrows move the
 * selected index with wrap-around, and PLAY sends that index to the server in a PlayTapePacket and
 * closes the screen. Each frame draws a black fill, static, the buttons, then the tape label and
 * its length.
 */
package com.valdenor.client;

import com.valdenor.network.CameraNetwork;
import com.valdenor.network.PlayTapePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Tape browser: VHS static backdrop, prev/next tape navigation and a PLAY
 * button that asks the server to play the selected tape via {@link PlayTapePacket}.
 */
public final class CameraPlaybackScreen extends Screen {

    private static final int DOT_COUNT = 1400;
    private static final float NOISE_ALPHA = 0.55F;

    private final ItemStack stack;
    /**
     * Indexed like the Tapes list, so a tape's position here is exactly the index sent to the
     * server.
     */
    private final List<Integer> tapeTicks = new ArrayList<>();
    /**
     * -1 means there are no tapes; otherwise it stays within 0 to size-1.
     */
    private int selected = -1;

    public CameraPlaybackScreen(ItemStack stack) {
        super(Component.m_237113_("Camera"));
        this.stack = stack;
    }

    @Override
    protected void m_7856_() {
        // Cleared first because init runs again whenever the screen is re-initialised, for example
        // on resize, which also resets the selection to the last tape.
        tapeTicks.clear();
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            // Type 10 asks for compound entries only.
            ListTag tapes = tag.m_128437_("Tapes", 10);
            for (int i = 0; i < tapes.size(); i++) {
                tapeTicks.add(tapes.m_128728_(i).m_128451_("Ticks"));
            }
        }
        selected = tapeTicks.isEmpty() ? -1 : tapeTicks.size() - 1;   // default: last tape

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> cycle(-1))
                .m_252987_(cx - 150, cy - 12, 24, 24).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> cycle(1))
                .m_252987_(cx + 126, cy - 12, 24, 24).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("PLAY \u25B6"), b -> play())
                .m_252987_(24, 24, 80, 20).m_253136_());
    }

    private void cycle(int dir) {
        if (tapeTicks.isEmpty()) {
            return;
        }
        // floorMod wraps in both directions: from 0 with dir -1 and 3 tapes, (0 - 1) mod 3 gives
        // 2, the last tape.
        selected = Math.floorMod(selected + dir, tapeTicks.size());
    }

    private void play() {
        // With no tapes there is no index to send, so the screen stays open.
        if (selected < 0) {
            return;
        }
        CameraNetwork.CHANNEL.sendToServer(new PlayTapePacket(selected));
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF000000);
        RandomSource rng = RandomSource.m_216335_(System.nanoTime());
        VhsStatic.render(graphics, this.f_96543_, this.f_96544_, DOT_COUNT, NOISE_ALPHA, rng);
        // The superclass draws the buttons after the backdrop, so they appear over the static.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        graphics.m_280056_(this.f_96547_, "SP", 24, this.f_96544_ - 30, 0xFFAAAAAA, true);
        if (tapeTicks.isEmpty()) {
            graphics.m_280137_(this.f_96547_, "NO TAPES RECORDED", this.f_96543_ / 2, this.f_96544_ / 2, 0xFFFFFFFF);
            return;
        }
        String label = "TAPE " + (selected + 1) + " / " + tapeTicks.size();
        graphics.m_280137_(this.f_96547_, label, this.f_96543_ / 2, this.f_96544_ / 2 - 4, 0xFFFFFFFF);
        // Ticks over 20 give seconds; for example 2460 ticks gives 123 s, shown as 02:03.
        int secs = tapeTicks.get(selected) / 20;
        String timer = String.format("%02d:%02d", secs / 60, secs % 60);
        graphics.m_280056_(this.f_96547_, timer, this.f_96543_ - 90, this.f_96544_ - 30, 0xFFFFFFFF, true);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the browser is open.
        return false;
    }
}
