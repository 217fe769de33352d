// Stand-in for Minecraft's BlockEntity: the extra data that lives with a block at one position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private boolean changed;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    /** getBlockPos */
    public BlockPos m_58899_() { return pos; }

    /** getBlockState */
    public BlockState m_58900_() { return state; }

    /** setChanged: marks the data as needing a save. */
    public void m_6596_() { changed = true; }

    /**
     * Here setChanged only sets this flag; Minecraft's setChanged also notifies the level.
     */
    public boolean isChanged() { return changed; }
}
