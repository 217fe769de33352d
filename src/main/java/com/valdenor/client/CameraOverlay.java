/*
 * Draws the client-side camera HUD and opens the tape browser. A client tick handler drains
 * presses of the view key and, when no screen is open and a camera is held but not recording,
 * opens CameraPlaybackScreen for that stack. The overlay's render method draws VHS static plus
 * either a blinking REC timer or a playback label whenever the held camera's tag has Recording or
 * Playing set. Both paths find the camera through heldCameraStack, which checks the main hand
 * before the off hand.
 */
package com.valdenor.client;

import com.valdenor.item.CameraItem;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While the player is recording or watching a tape: a static screen layer
 * (delegating to {@link VhsStatic}) with either a blinking REC indicator and
 * running timer (recording) or a "PLAYING TAPE" label (watching).
 */
@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class CameraOverlay implements IGuiOverlay {

    /**
     * Presses are only reported once this mapping has been registered; ClientModEvents registers
     * it.
     */
    public static final KeyMapping VIEW_KEY = new KeyMapping("key.valdenor.camera_view",
            InputConstants.Type.KEYSYM, 86, "key.categories.valdenor.main");

    /**
     * These values are lighter than the browser screen's 1400 dots at 0.55 alpha, so the in-game
     * static stays sparse over gameplay.
     */
    private static final int DOT_COUNT = 550;
    private static final float NOISE_ALPHA = 0.5F;

    /** Opens the tape browser when the view key is pressed with a camera in hand. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase means the key is checked once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The loop drains every press queued since the last tick, and a press skipped by continue
        // is still consumed rather than kept for later.
        while (VIEW_KEY.m_90859_()) {
            if (mc.f_91074_ == null || mc.f_91080_ != null) {
                continue;
            }
            ItemStack camera = heldCameraStack(mc.f_91074_);
            // hasTag is tested first, so the Recording read never runs on an untagged stack.
            if (camera == null || camera.m_41782_() && camera.m_41783_().m_128471_("Recording")) {
                continue;   // actively recording: no playback screen
            }
            mc.m_91152_(new CameraPlaybackScreen(camera));
        }
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        ItemStack camera = activeCamera(mc.f_91074_);
        if (camera == null) {
            return;
        }
        // activeCamera only returns stacks that have a tag, so this tag read cannot hit an
        // untagged stack.
        boolean recording = camera.m_41783_().m_128471_("Recording");

        // Seeding from nanoTime gives a different noise pattern on every frame.
        RandomSource rng = RandomSource.m_216335_(System.nanoTime());
        VhsStatic.render(graphics, screenWidth, screenHeight, DOT_COUNT, NOISE_ALPHA, rng);

        // Game time divided by 10, then parity, gives 10 ticks on and 10 off; for example tick 25
        // gives 2 (on) and tick 35 gives 3 (off).
        boolean blinkOn = (mc.f_91073_.m_46467_() / 10) % 2 == 0;
        if (recording) {
            long start = camera.m_41783_().m_128454_("RecordStart");
            // Elapsed ticks over 20 give seconds, clamped at zero if RecordStart lies ahead of the
            // world clock; for example 1500 ticks gives 75 s, shown as 01:15.
            long secs = Math.max(0, (mc.f_91073_.m_46467_() - start) / 20);
            String text = String.format("%s REC  %02d:%02d", blinkOn ? "\u25CF" : " ", secs / 60, secs % 60);
            graphics.m_280056_(mc.f_91062_, text, 8, 8, blinkOn ? 0xFFFF3B3B : 0xFFAA2222, true);
        } else {
            graphics.m_280056_(mc.f_91062_, "\u25B6 PLAYING TAPE", 8, 8, blinkOn ? 0xFFFFFFFF : 0xFFAAAAAA, true);
        }
    }

    /** The camera stack if one is in hand AND actively recording/playing, else null. */
    private static ItemStack activeCamera(Player player) {
        ItemStack stack = heldCameraStack(player);
        if (stack == null || !stack.m_41782_()) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        return tag.m_128471_("Recording") || tag.m_128471_("Playing") ? stack : null;
    }

    private static ItemStack heldCameraStack(Player player) {
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof CameraItem) {
            return main;
        }
        ItemStack off = player.m_21206_();
        return off.m_41720_() instanceof CameraItem ? off : null;
    }
}
