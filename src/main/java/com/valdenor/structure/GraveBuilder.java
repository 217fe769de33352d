package com.valdenor.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Builds the grave: a path running from z=0 towards negative z, ending at a small plot with a
 * sign bearing the player's name.
 */
public final class GraveBuilder {

    /**
     * Static helpers only; not instantiable.
     */
    private GraveBuilder() {
    }

    /** Guard, saved with each level, so its legacy patches are cleared only once. */
    private static final class LegacyCleaned extends SavedData {
        boolean done;

        static LegacyCleaned load(CompoundTag tag) {
            LegacyCleaned cleaned = new LegacyCleaned();
            cleaned.done = tag.m_128471_("Done");
            return cleaned;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("Done", done);
            return tag;
        }
    }

    /**
     * Builds the path and the grave with its named sign.
     *
     * @param level      the level to build in
     * @param playerName the name the grave sign should bear
     */
    public static void build(ServerLevel level, String playerName) {
        LegacyCleaned cleaned = level.m_8895_().m_164861_(LegacyCleaned::load, LegacyCleaned::new, "valdenor_grave");
        if (!cleaned.done) {
            cleanupLegacyStructures(level);
            cleaned.done = true;
            cleaned.m_77762_();
        }
        buildPath(level);
        buildGrave(level, playerName);
    }

    /** Removes structures left by earlier versions of the grave builder. */
    private static void cleanupLegacyStructures(ServerLevel level) {
        // Both patches sit at fixed world coordinates, not relative to any player or spawn.
        clearPatch(level, 120, 0, 12);
        clearPatch(level, 120, 60, 14);
    }

    /** Resets a square patch: the ground layer at y=3 is replaced and the 20 blocks above it are cleared to air. */
    private static void clearPatch(ServerLevel level, int centerX, int centerZ, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Flag 2 sends the change to clients without neighbour updates, so a large clear
                // doesn't cascade block updates.
                level.m_7731_(new BlockPos(centerX + dx, 3, centerZ + dz), Blocks.f_50440_.m_49966_(), 2);
                // Clears y=4 through y=23 above the ground layer.
                for (int y = 1; y <= 20; y++) {
                    level.m_7731_(new BlockPos(centerX + dx, 3 + y, centerZ + dz), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    private static void buildPath(ServerLevel level) {
        // A one-block-wide path at y=4 from z=0 to z=-28.
        for (int dz = 0; dz >= -28; dz--) {
            // Fixed world coordinates: every grave is built at the same place and overwrites the
            // previous one.
            level.m_7731_(new BlockPos(0, 4, dz), Blocks.f_50350_.m_49966_(), 2);
        }
    }

    private static void buildGrave(ServerLevel level, String playerName) {
        BlockState plotState = Blocks.f_50546_.m_49966_();
        // Two past the last path block at z=-28; the plot covers z=-31..-30, so the sign at z=-30
        // sits on it.
        int graveCenterZ = -30;
        // A 3x2 plot just past the end of the path.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 0; dz++) {
                level.m_7731_(new BlockPos(0 + dx, 3, graveCenterZ + dz), plotState, 2);
            }
        }

        // The grave sign on the plot.
        BlockPos signPos = new BlockPos(0, 4, graveCenterZ);
        // Rotation 0 is one of the standing sign's 16 rotation steps.
        level.m_7731_(signPos,
                Blocks.f_50095_.m_49966_().m_61124_(BlockStateProperties.f_61390_, 0), 2);
        // The sign's block entity only exists once the block is placed, so this must follow the
        // placement above.
        if (level.m_7702_(signPos) instanceof SignBlockEntity sign) {
            // SignText is immutable: edit a copy of the front text and set it back.
            net.minecraft.world.level.block.entity.SignText text =
                    sign.m_277157_(true).m_276913_(0, Component.m_237113_("RIP"))
                            .m_276913_(1, Component.m_237113_(playerName));
            sign.m_276956_(text, true);
            // Marks the block entity as changed, so the new text is saved with the chunk.
            sign.m_6596_();
        }
    }

}
