// Stand-in for Minecraft's Heightmap: which blocks count when finding the top of a column.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /** The kinds of height a level can be asked for. */
    public enum Types {
        MOTION_BLOCKING(Heightmap::blocksMotion),
        MOTION_BLOCKING_NO_LEAVES(Heightmap::blocksMotion);

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }

    /** A block that stops movement or holds a fluid (the stand-in has no leaves to skip). */
    private static boolean blocksMotion(BlockState state) {
        return !state.m_60734_().getShape(state).m_83281_() || !state.m_60819_().m_76178_();
    }
}
