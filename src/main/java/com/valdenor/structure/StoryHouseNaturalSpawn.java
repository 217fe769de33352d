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
 * Builds the story house once, at a fixed offset from the world spawn, the first time a player
 * comes within range of that spot. A marker block deep underground records that it was built.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class StoryHouseNaturalSpawn {
    private StoryHouseNaturalSpawn() {}

    /** Horizontal offset from the world spawn to the house's target column. */
    private static final int OFFSET_X = 55;
    private static final int OFFSET_Z = 32;

    /** Offset from the target column to the build origin. */
    private static final int ORIGIN_OFFSET_X = -6;
    private static final int ORIGIN_OFFSET_Z = -8;

    private static final int BUILT_MARKER_Y = -60;
    private static final int CHECK_INTERVAL_TICKS = 40;
    /** Only trigger a build when a player is at least this close to the target column. */
    private static final double BUILD_RANGE = 96.0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Checked every 40 server ticks rather than every tick.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        ServerLevel level = event.getServer().m_129783_();
        BlockPos worldSpawn = level.m_220360_();
        int houseX = worldSpawn.m_123341_() + OFFSET_X;
        int houseZ = worldSpawn.m_123343_() + OFFSET_Z;
        // The marker sits at Y -60 under the target column, so it moves if the world spawn moves,
        // and a new house could then be built.
        BlockPos builtMarker = new BlockPos(houseX, BUILT_MARKER_Y, houseZ);
        if (level.m_8055_(builtMarker).m_60713_(Blocks.f_50729_)) {
            return;
        }
        // Wait until a living, non-spectator player is near the target.
        Player near = level.m_5788_(houseX, worldSpawn.m_123342_(), houseZ, BUILD_RANGE,
                entity -> entity instanceof Player p && p.m_6084_() && !p.m_5833_());
        if (near == null) {
            return;
        }
        // Surface height is taken at the target column, not the offset origin, so the house floor
        // follows the ground at that column.
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, houseX, houseZ);
        ValdeNor.LOGGER.info("[Butler's Strike] Building the Story House at {}, {}, {}",
                houseX, surfaceY, houseZ);
        StoryHouseEvents.buildAt(level, new BlockPos(houseX + ORIGIN_OFFSET_X, surfaceY, houseZ + ORIGIN_OFFSET_Z));
        // Marked only after building, so a build that throws is retried on the next check.
        level.m_7731_(builtMarker, Blocks.f_50729_.m_49966_(), 3);
        // Only the nearest qualifying player gets the advancement.
        if (near instanceof ServerPlayer serverPlayer) {
            AdvancementGrants.grant(serverPlayer, "story_house");
        }
    }
}
