// Stand-in for Minecraft's BedBlock: a two-block bed (head and foot) and where a sleeper stands up.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BedBlock extends Block {
    /** PART */
    public static final EnumProperty<BedPart> f_49440_ = BlockStateProperties.f_61391_;

    public BedBlock(Properties properties) {
        // No OCCUPIED property, unlike Minecraft's bed.
        super(properties.shape(VoxelShape.box(0, 0, 0, 16, 9, 16)), BlockStateProperties.f_61374_, f_49440_);
        registerDefaultState(m_49966_().m_61124_(f_49440_, BedPart.FOOT));
    }

    /** getConnectedDirection: from this half toward the other half. */
    public static Direction m_49557_(BlockState state) {
        Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
        return state.m_61143_(f_49440_) == BedPart.HEAD ? facing.m_122424_() : facing;
    }

    public static Direction getConnectedDirection(BlockState state) {
        return m_49557_(state);
    }

    /** getBedOrientation: the bed's facing, or null when there is no bed at the position. */
    public static Direction m_49485_(BlockGetter level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60734_() instanceof BedBlock ? state.m_61143_(BlockStateProperties.f_61374_) : null;
    }

    /**
     * findStandUpPosition: a free spot beside either half of the bed (two open blocks over a solid
     * floor), starting on the side the sleeper looks toward.
     */
    public static Optional<Vec3> m_260958_(EntityType<?> type, BlockGetter level, BlockPos pos, Direction facing,
            float yaw) {
        // The entity type is ignored; Minecraft fits the free space to the entity's size and
        // dismount height.
        Direction right = facing.m_122427_();
        Direction look = Direction.m_122366_(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw)));
        Direction first = look == right.m_122424_() ? right.m_122424_() : right;
        Direction[] sides = {first, first.m_122424_(), facing, facing.m_122424_()};
        BlockPos[] halves = {pos, pos.m_121945_(facing.m_122424_())};
        for (Direction side : sides) {
            for (BlockPos half : halves) {
                BlockPos spot = half.m_121945_(side);
                if (level.m_8055_(spot).m_60812_(level, spot).m_83281_()
                        && level.m_8055_(spot.m_7494_()).m_60812_(level, spot.m_7494_()).m_83281_()
                        && !level.m_8055_(spot.m_7495_()).m_60812_(level, spot.m_7495_()).m_83281_()) {
                    return Optional.of(Vec3.m_82539_(spot));
                }
            }
        }
        return Optional.empty();
    }
}
