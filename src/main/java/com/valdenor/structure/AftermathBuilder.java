package com.valdenor.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class AftermathBuilder {

    private static final int FIRE_SCATTER_RADIUS = 14;
    private static final int FIRE_COUNT = 55;

    private AftermathBuilder() {
    }

    /**
     * Flag 2 sends the change to clients without neighbour updates. The shell is solid and the
     * interior is air.
     */
    public static void buildDarkRoom(ServerLevel level, BlockPos center) {
        forEachDarkRoomCell(center, (p, shell) -> level.m_7731_(p,
                shell ? Blocks.f_50730_.m_49966_() : Blocks.f_50016_.m_49966_(), 2));
    }

    public static void clearDarkRoom(ServerLevel level, BlockPos center) {
        forEachDarkRoomCell(center, (p, shell) -> level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
    }

    /** Visits every cell of the dark-room volume; the flag passed to the consumer is true on the
     *  outer shell. Shared by build/clear so they can't drift out of sync. */
    private static void forEachDarkRoomCell(BlockPos center, BiConsumer<BlockPos, Boolean> visit) {
        // The volume is 21×21 on x and z, and 13 tall from one block below center. That makes 5733
        // cells, all of which are rewritten on each call.
        int minX = center.m_123341_() - 10, maxX = center.m_123341_() + 10;
        int minZ = center.m_123343_() - 10, maxZ = center.m_123343_() + 10;
        // The floor sits at center.y - 1, so center itself is the first air layer inside the room.
        int minY = center.m_123342_() - 1, maxY = minY + 12;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    boolean shell = x == minX || x == maxX || z == minZ || z == maxZ
                            || y == minY || y == maxY;
                    visit.accept(new BlockPos(x, y, z), shell);
                }
            }
        }
    }

    /** Scatters vanilla fire on dry ground around the spawn position. Positions are returned so
     *  {@link #clearFire} removes precisely what this placed and nothing else. */
    public static List<BlockPos> scatterFire(ServerLevel level, BlockPos spawnPos) {
        List<BlockPos> placed = new ArrayList<>();
        RandomSource rng = level.f_46441_;
        BlockState fire = Blocks.f_50083_.m_49966_();
        // Attempt more than FIRE_COUNT times — rolls that don't land on dry, solid ground are
        // skipped, and only actually placed fires count toward the limit.
        int attempts = FIRE_COUNT * 3;
        for (int i = 0; i < attempts && placed.size() < FIRE_COUNT; i++) {
            // nextInt(29) - 14 gives an offset of -14..14 on each axis.
            int x = spawnPos.m_123341_() + rng.m_188503_(FIRE_SCATTER_RADIUS * 2 + 1) - FIRE_SCATTER_RADIUS;
            int z = spawnPos.m_123343_() + rng.m_188503_(FIRE_SCATTER_RADIUS * 2 + 1) - FIRE_SCATTER_RADIUS;
            int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, groundY, z);
            BlockPos below = pos.m_7495_();
            // Fire is placed only into air that stands above a non-air block with no fluid.
            if (level.m_8055_(pos).m_60795_()
                    && !level.m_8055_(below).m_60795_()
                    && level.m_6425_(below).m_76178_()) {
                level.m_7731_(pos, fire, 2);
                placed.add(pos);
            }
        }
        return placed;
    }

    public static void clearFire(ServerLevel level, List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            // A position is cleared only if it still holds fire, so blocks that replaced the fire
            // since placement are left alone.
            if (level.m_8055_(pos).m_60713_(Blocks.f_50083_)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }
}
