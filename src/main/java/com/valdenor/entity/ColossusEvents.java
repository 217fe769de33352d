package com.valdenor.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Spawn gates for the Colossus: a direct overworld-only spawn, and a natural spawn that fires at
 * most once per world, remembered by a marker block below the overworld spawn point.
 */
public final class ColossusEvents {

    private ColossusEvents() {}

    /**
     * Gate + spawn for a player in the overworld.
     */
    public static boolean tryAt(ServerPlayer player) {
        // Any non-overworld dimension refuses the spawn with no side effects.
        if (!(player.m_9236_() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return false;
        return ColossusEntity.spawn(level, player) != null;
    }

    /**
     * Natural gate + spawn: does nothing if the natural colossus has already fired in this world;
     * otherwise spawns it and marks it fired.
     */
    public static boolean tryNatural(ServerLevel level, ServerPlayer player) {
        // The marker always lives in the overworld, even when the spawn happens in another level.
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (naturalAlreadyFired(overworld)) return false;
        // The marker is only placed after a successful spawn, so a refused singleton spawn keeps
        // the one-shot available.
        if (ColossusEntity.spawn(level, player) == null) return false;
        markNaturalFired(overworld);
        return true;
    }

    // ---------- one-shot marker (a block below the world spawn) ----------

    private static boolean naturalAlreadyFired(ServerLevel overworld) {
        return overworld.m_8055_(markerPos(overworld)).m_60713_(Blocks.f_50729_);
    }

    private static void markNaturalFired(ServerLevel overworld) {
        overworld.m_7731_(markerPos(overworld), Blocks.f_50729_.m_49966_(), 3);
    }

    /**
     * The marker's column follows the current world spawn; if that moves, the old marker is no
     * longer found.
     */
    private static final int MARKER_Y = -64; // far below anything that gets built

    private static BlockPos markerPos(ServerLevel overworld) {
        BlockPos spawn = overworld.m_220360_();
        return new BlockPos(spawn.m_123341_(), MARKER_Y, spawn.m_123343_());
    }
}
