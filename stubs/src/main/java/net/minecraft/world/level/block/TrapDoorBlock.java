// Stand-in for Minecraft's TrapDoorBlock: a hatch lying flat when closed and upright when open.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Without the real half property, a closed hatch always lies at the bottom.
 */
public class TrapDoorBlock extends Block {
    public TrapDoorBlock(Properties properties) {
        super(properties.shape(TrapDoorBlock::shapeOf), BlockStateProperties.f_61374_, BlockStateProperties.f_61446_);
    }

    private static VoxelShape shapeOf(BlockState state) {
        if (!state.m_61143_(BlockStateProperties.f_61446_)) return VoxelShape.box(0, 0, 0, 16, 3, 16);
        return DoorBlock.panel(state.m_61143_(BlockStateProperties.f_61374_));
    }
}
