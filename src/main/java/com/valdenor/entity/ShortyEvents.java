package com.valdenor.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/** Starts Shorty events. */
public final class ShortyEvents {
    /** Horizontal distance range from the player at which Shorty appears. */
    private static final double SPAWN_MIN_DIST = 14.0;
    /**
     * Together with the minimum, this gives a uniform random radius of 14 to 22 blocks; the angle
     * is also uniform.
     */
    private static final double SPAWN_MAX_DIST = 22.0;

    private ShortyEvents() {}

    /**
     * Spawn a wandering Shorty on the surface at a random spot 14–22 blocks
     * from the player. Always returns true.
     */
    public static boolean start(ServerLevel level, ServerPlayer player) {
        double angle = level.m_213780_().m_188500_() * Math.PI * 2.0;
        double dist = SPAWN_MIN_DIST + level.m_213780_().m_188500_() * (SPAWN_MAX_DIST - SPAWN_MIN_DIST);
        double x = player.m_20185_() + Math.cos(angle) * dist;
        double z = player.m_20189_() + Math.sin(angle) * dist;
        // Takes the surface height at the floored column, ignoring leaves, so Shorty appears on
        // top of the terrain, even when the player is underground.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
        BlockPos pos = new BlockPos((int) Math.floor(x), y, (int) Math.floor(z));
        ShortyEntity.spawnWandering(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        return true;
    }
}
