package com.valdenor.client;

import com.valdenor.ValdeNor;
import com.valdenor.entity.BedHideEntity;
import com.valdenor.network.BedHidePacket;
import com.valdenor.network.CameraNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Client-side keybind for bed hiding: while already hiding, a press sends the origin position;
 *  otherwise, a press while looking at a bed sends that bed's position. */
@Mod.EventBusSubscriber(modid = ValdeNor.MOD_ID, value = Dist.CLIENT)
public final class BedHideKey {

    /** Defaults to H. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.valdenor.bed_hide",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.valdenor.main");

    /**
     * Static helpers only; never instantiated.
     */
    private BedHideKey() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // drain clicks even if there's nothing to do with them, so one press the game ignores
        // can't be remembered and fired later when the condition finally becomes true
        while (KEY.m_90859_()) {
            // Without a player or level the press is still consumed but does nothing.
            if (mc.f_91074_ == null || mc.f_91073_ == null) continue;
            if (BedHideEntity.isHiding(mc.f_91074_)) {
                // While hiding, the origin position works as a leave request instead of naming a
                // bed.
                CameraNetwork.CHANNEL.sendToServer(new BedHidePacket(BlockPos.f_121853_));
                continue;
            }
            // Only a bed under the crosshair counts.
            if (!(mc.f_91077_ instanceof BlockHitResult blockHit)) continue;
            if (mc.f_91077_.m_6662_() != HitResult.Type.BLOCK) continue;
            BlockPos pos = blockHit.m_82425_();
            // Either half of the bed qualifies; the position that is sent is the exact block that
            // was hit.
            if (!(mc.f_91073_.m_8055_(pos).m_60734_() instanceof BedBlock)) continue;
            CameraNetwork.CHANNEL.sendToServer(new BedHidePacket(pos));
        }
    }
}
