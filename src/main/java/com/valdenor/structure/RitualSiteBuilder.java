package com.valdenor.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Places the ritual site: a round floor, broken pillars, four braziers and an altar in the
 * middle. {@link #isAltar} recognises the altar by the same shape.
 */
public final class RitualSiteBuilder {

    /** Radius of the cleared/yarded area, in blocks. */
    private static final int RADIUS = 6;

    private RitualSiteBuilder() {}

    /**
     * Clears the footprint and raises the full site around {@code center}, whose y is the
     * yard's floor. Returns the altar block.
     */
    public static BlockPos build(ServerLevel level, BlockPos center) {
        clear(level, center);
        floor(level, center);
        pillars(level, center);
        braziers(level, center);
        return altar(level, center);
    }

    private static void clear(ServerLevel level, BlockPos c) {
        // Clears one block past the floor radius and 6 blocks up, so the pillars, up to 6 blocks
        // tall with caps, have room.
        for (int dx = -RADIUS - 1; dx <= RADIUS + 1; dx++) {
            for (int dz = -RADIUS - 1; dz <= RADIUS + 1; dz++) {
                for (int dy = 1; dy <= 6; dy++) {
                    level.m_7731_(c.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    private static void floor(ServerLevel level, BlockPos c) {
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                // The + 0.5 rounds the circle's edge outward, so cells on the axes at distance 6
                // are kept.
                if (dist > RADIUS + 0.5) {
                    continue;
                }
                BlockPos pos = c.m_7918_(dx, 0, dz);
                BlockState surface;
                // A thin outer rim (distance above 5.4), then a 1.6-wide band, then the inner
                // field. The central cells within 1.5 get the same block the altar uses.
                if (dist > RADIUS - 0.6) {
                    surface = Blocks.f_50138_.m_49966_();
                } else if (dist > RADIUS - 2.2) {
                    // Java's % keeps the sign, so a negative odd sum gives -1 and takes the second
                    // block. The checker pattern still alternates correctly.
                    surface = ((dx + dz) % 2 == 0)
                            ? Blocks.f_50734_.m_49966_()
                            : Blocks.f_50735_.m_49966_();
                } else if (dist > 1.5) {
                    surface = (dx * dz % 3 == 0)
                            ? Blocks.f_50736_.m_49966_()
                            : Blocks.f_50735_.m_49966_();
                } else {
                    surface = Blocks.f_50723_.m_49966_();
                }
                level.m_7731_(pos, surface, 3);
                // Fill empty space under the floor so it doesn't hang over holes.
                for (int dy = 1; dy <= 3; dy++) {
                    BlockPos under = pos.m_6625_(dy);
                    // Only cells with an empty collision shape are filled, so the terrain below
                    // keeps its solid blocks.
                    if (level.m_8055_(under).m_60812_(level, under).m_83281_()) {
                        level.m_7731_(under, Blocks.f_50734_.m_49966_(), 3);
                    }
                }
            }
        }

        // Stains at fixed spots, so every site looks the same.
        int[][] stains = {{3, 1}, {-2, 3}, {-4, -2}, {2, -4}, {5, 2}, {-5, 1}};
        for (int[] stain : stains) {
            // Stains are placed unconditionally, overwriting whatever stands there, including
            // pillar bases.
            level.m_7731_(c.m_7918_(stain[0], 1, stain[1]), Blocks.f_50350_.m_49966_(), 3);
        }
        // A few roses, only where the spot is free.
        int[][] roses = {{4, -1}, {-3, -3}, {1, 5}, {-1, -5}, {5, -3}};
        for (int[] rose : roses) {
            BlockPos pos = c.m_7918_(rose[0], 1, rose[1]);
            // Roses are placed after the stains, so they never replace one.
            if (level.m_8055_(pos).m_60795_()) {
                level.m_7731_(pos, Blocks.f_50070_.m_49966_(), 3);
            }
        }
    }

    private static void pillars(ServerLevel level, BlockPos c) {
        // Broken pillars of uneven height; the taller ones get a cap.
        int[][] spots = {{5, 0}, {-5, 0}, {0, 5}, {0, -5}, {4, 4}, {4, -4}, {-4, 4}, {-4, -4}};
        int[] heights = {4, 4, 3, 3, 2, 3, 2, 3};
        for (int i = 0; i < spots.length; i++) {
            BlockPos base = c.m_7918_(spots[i][0], 1, spots[i][1]);
            int height = heights[i];
            for (int dy = 0; dy < height; dy++) {
                level.m_7731_(base.m_6630_(dy), Blocks.f_50740_.m_49966_(), 3);
            }
            // Only pillars of height 3 or more get the cap and the block on top, making the
            // tallest reach height + 2 = 6. That is the limit of clear().
            if (height >= 3) {
                level.m_7731_(base.m_6630_(height), Blocks.f_50184_.m_49966_(), 3);
                level.m_7731_(base.m_6630_(height + 1),
                        Blocks.f_50682_.m_49966_().m_61124_(BlockStateProperties.f_61435_, false),
                        3);
            }
        }
    }

    private static void braziers(ServerLevel level, BlockPos c) {
        for (BlockPos brazier : brazierPositions(c)) {
            level.m_7731_(brazier, Blocks.f_50136_.m_49966_(), 3);
            // Nothing above the brazier until it is lit.
            level.m_7731_(brazier.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** The four brazier blocks, three blocks out from the centre on each side; the flame sits on top. */
    public static BlockPos[] brazierPositions(BlockPos c) {
        // Shared by build, isAltar and the lighting code. Changing it moves every one of them
        // together.
        return new BlockPos[] {
            c.m_7918_(3, 1, 0), c.m_7918_(-3, 1, 0), c.m_7918_(0, 1, 3), c.m_7918_(0, 1, -3)
        };
    }

    /**
     * A step on each side of the centre, a plinth above the centre, and the altar block on the
     * plinth with free space above it.
     */
    private static BlockPos altar(ServerLevel level, BlockPos c) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            level.m_7731_(c.m_121945_(dir).m_7494_(), Blocks.f_50708_.m_49966_(), 3);
        }
        // The plinth under the altar block is what isAltar checks directly below the top.
        level.m_7731_(c.m_7494_(), Blocks.f_50080_.m_49966_(), 3);
        BlockPos top = c.m_6630_(2);
        level.m_7731_(top, Blocks.f_50723_.m_49966_(), 3);
        // The space above the altar is where the skull must be placed.
        level.m_7731_(top.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        return top;
    }

    /**
     * Whether {@code top} is the altar block of a site: the altar block sitting on its plinth
     * with all four braziers in place.
     */
    public static boolean isAltar(ServerLevel level, BlockPos top) {
        // Only the altar block, the plinth below it and the four brazier blocks are checked; the
        // floor, pillars and steps are not.
        if (!(level.m_8055_(top).m_60713_(Blocks.f_50723_))) {
            return false;
        }
        if (!level.m_8055_(top.m_7495_()).m_60713_(Blocks.f_50080_)) {
            return false;
        }
        BlockPos bowlPlane = top.m_6625_(2);
        for (BlockPos bowl : brazierPositions(bowlPlane)) {
            if (!level.m_8055_(bowl).m_60713_(Blocks.f_50136_)) {
                return false;
            }
        }
        return true;
    }
}
