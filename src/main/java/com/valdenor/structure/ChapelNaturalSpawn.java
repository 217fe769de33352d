package com.valdenor.structure;

import com.valdenor.ValdeNor;
import com.valdenor.advancement.AdvancementGrants;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Builds the Chapel near world spawn the first time a living, non-spectator player comes within
 * range, and grants that player the chapel advancement.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class ChapelNaturalSpawn {

    /** Offset of the chapel from the world spawn. */
    private static final int OFFSET_X = -60;
    private static final int OFFSET_Z = 38;
    private static final int ORIGIN_OFFSET_X = -3;
    private static final int ORIGIN_OFFSET_Z = -6;

    /** A sentinel block placed at this height once built, so the chapel is only built once. */
    private static final int BUILT_MARKER_Y = -59;

    private static final int CHECK_INTERVAL_TICKS = 40;
    /** How close a player must be to the chapel site for it to be built. */
    private static final double BUILD_RANGE = 96.0D;

    private ChapelNaturalSpawn() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Checks once every 40 ticks (about two seconds at 20 ticks per second), only in the END
        // phase, so the block reads and the player search below don't run every tick.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        ServerLevel level = event.getServer().m_129783_();
        BlockPos worldSpawn = level.m_220360_();
        int chapelX = worldSpawn.m_123341_() + OFFSET_X;
        int chapelZ = worldSpawn.m_123343_() + OFFSET_Z;

        // The marker lives at a fixed height under the chapel's x/z, so "already built" is one
        // block read and outlasts a server restart.
        BlockPos marker = new BlockPos(chapelX, BUILT_MARKER_Y, chapelZ);
        if (level.m_8055_(marker).m_60713_(Blocks.f_50729_)) {
            return; // already built
        }

        // The search is centred at spawn height, not at the surface of the chapel site, so a
        // player far above or below spawn height can fall outside the 96-block range.
        Player nearby = level.m_5788_(chapelX, worldSpawn.m_123342_(), chapelZ, BUILD_RANGE,
                entity -> entity instanceof Player player && player.m_6084_() && !player.m_5833_());
        if (nearby == null) {
            return;
        }

        // Taken only after a player is near, because the heightmap is only meaningful once the
        // chunk at the site is loaded.
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, chapelX, chapelZ);
        // Worked example: with spawn at (0, y, 0) the site is (-60, 38) and the builder origin is
        // (-63, surface, 32).
        BlockPos origin = new BlockPos(chapelX + ORIGIN_OFFSET_X, surfaceY, chapelZ + ORIGIN_OFFSET_Z);

        ValdeNor.LOGGER.info("[Butler's Strike] Building the Chapel at {}, {}, {}", chapelX, surfaceY, chapelZ);
        ChapelBuilder.build(level, origin);
        // Written only after build() returns, so if the build throws, the marker is absent and the
        // build is tried again on a later check.
        level.m_7731_(marker, Blocks.f_50729_.m_49966_(), 3);

        // The builder is never forced to be a ServerPlayer, so the grant is skipped rather than
        // cast.
        if (nearby instanceof ServerPlayer serverPlayer) {
            AdvancementGrants.grant(serverPlayer, "chapel_found");
        }
    }
}
