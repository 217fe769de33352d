/*
 * Every 5 server ticks, each player holding the manor matchbook in either hand sees particles
 * outlining the ground a use would build on. The outline comes from the targeted block, using the
 * same offsets MansionItem uses for its build origin. Each particle sits on the top surface of its
 * own column.
 */
package com.valdenor.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Particles that show the footprint the manor will occupy while the
 * matchbook is being held, using the same footprint as the builder.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class MansionPreview {
    private MansionPreview() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The check uses the server's tick count, so every holder refreshes on the same ticks and
        // four ticks out of five are skipped.
        if (event.getServer().m_129921_() % 5 != 0) return;

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (player.m_21205_().m_150930_(ModItems.MANSION.get())
                    || player.m_21206_().m_150930_(ModItems.MANSION.get())) {
                if (!(player.m_9236_() instanceof ServerLevel level)) continue;
                // The ray reaches up to 48 blocks along the player's view. A miss, or a hit that
                // is not a block, shows nothing that tick.
                HitResult hit = player.m_19907_(48.0, 1.0F, false);
                if (hit.m_6662_() != HitResult.Type.BLOCK) continue;
                // Like the matchbook, the outline starts one block above the hit and is offset by
                // -17 in x and -12 in z.
                BlockPos base = ((BlockHitResult) hit).m_82425_().m_7494_();

                int minX = base.m_123341_() - 17;
                int minZ = base.m_123343_() - 12;
                int maxX = minX + 34;
                int maxZ = minZ + 24;
                // Shell edges -> where the walls will be.
                for (int x = minX; x <= maxX; x += 2) {
                    mark(level, x, minZ);
                    mark(level, x, maxZ);
                }
                for (int z = minZ; z <= maxZ; z += 2) {
                    mark(level, minX, z);
                    mark(level, maxX, z);
                }
                // Mark the gate on the front edge.
                flame(level, minX + 16, minZ);
                flame(level, minX + 18, minZ);
            }
        }
    }

    private static void mark(ServerLevel level, int x, int z) {
        // The height comes from the MOTION_BLOCKING heightmap, so each mark rests on top of its
        // column instead of at the clicked height.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        level.m_8767_(ParticleTypes.f_123810_, x + 0.5, y + 0.4, z + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private static void flame(ServerLevel level, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        level.m_8767_(ParticleTypes.f_123744_, x + 0.5, y + 0.6, z + 0.5, 2, 0.05, 0.1, 0.05, 0.005);
    }
}
