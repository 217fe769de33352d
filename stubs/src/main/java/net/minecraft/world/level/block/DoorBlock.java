// Stand-in for Minecraft's DoorBlock: a two-block-tall door that opens and closes both halves.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Sets the open value on both halves itself, always plays wooden door sounds, and has no powered
 * property and no game event. The real door sets only the clicked half, lets the other half follow
 * through a shape update, and takes its sounds from its block set type.
 */
public class DoorBlock extends Block {
    private static final SoundEvent OPEN = SoundEvent.m_262824_(new ResourceLocation("block.wooden_door.open"));
    private static final SoundEvent CLOSE = SoundEvent.m_262824_(new ResourceLocation("block.wooden_door.close"));

    public DoorBlock(Properties properties) {
        super(properties.shape(DoorBlock::shapeOf), BlockStateProperties.f_61374_, BlockStateProperties.f_61446_,
                BlockStateProperties.f_61394_, BlockStateProperties.f_61401_);
    }

    /** The 3/16-thick panel of a block lying against the given side's opposite face (door and ladder shapes). */
    static VoxelShape panel(Direction facing) {
        return switch (facing) {
            case SOUTH -> VoxelShape.box(0, 0, 0, 16, 16, 3);
            case WEST -> VoxelShape.box(13, 0, 0, 16, 16, 16);
            case EAST -> VoxelShape.box(0, 0, 0, 3, 16, 16);
            default -> VoxelShape.box(0, 0, 13, 16, 16, 16);
        };
    }

    private static VoxelShape shapeOf(BlockState state) {
        Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
        if (!state.m_61143_(BlockStateProperties.f_61446_)) return panel(facing);
        boolean right = state.m_61143_(BlockStateProperties.f_61394_) == DoorHingeSide.RIGHT;
        return panel(right ? facing.m_122428_() : facing.m_122427_());
    }

    /** isOpen */
    public boolean m_52815_(BlockState state) {
        return state.m_61143_(BlockStateProperties.f_61446_);
    }

    /** setOpen: opens or closes both halves and plays the door sound. */
    public void m_153165_(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.m_60713_(this) || m_52815_(state) == open) return;
        level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61446_, open), 10);
        BlockPos other = state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState otherState = level.m_8055_(other);
        if (otherState.m_60713_(this)) {
            level.m_7731_(other, otherState.m_61124_(BlockStateProperties.f_61446_, open), 10);
        }
        level.m_5594_(entity instanceof Player p ? p : null, pos, open ? OPEN : CLOSE, SoundSource.BLOCKS, 1.0F, 1.0F);
    }
}
