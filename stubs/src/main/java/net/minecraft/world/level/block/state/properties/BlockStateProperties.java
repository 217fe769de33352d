// Stand-in for Minecraft's BlockStateProperties: the shared block-state properties the mod sets and reads.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

/**
 * Holds only these eight properties, while the real class defines many more.
 */
public final class BlockStateProperties {
    /** HORIZONTAL_FACING */
    public static final DirectionProperty f_61374_ =
            new DirectionProperty("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    /** ROTATION_16 */
    public static final IntegerProperty f_61390_ = new IntegerProperty("rotation", 0, 15);
    /** BED_PART */
    public static final EnumProperty<BedPart> f_61391_ = new EnumProperty<>("part", List.of(BedPart.HEAD, BedPart.FOOT));
    /** DOOR_HINGE */
    public static final EnumProperty<DoorHingeSide> f_61394_ =
            new EnumProperty<>("hinge", List.of(DoorHingeSide.LEFT, DoorHingeSide.RIGHT));
    /** DOUBLE_BLOCK_HALF */
    public static final EnumProperty<DoubleBlockHalf> f_61401_ =
            new EnumProperty<>("half", List.of(DoubleBlockHalf.LOWER, DoubleBlockHalf.UPPER));
    /** HANGING */
    public static final BooleanProperty f_61435_ = new BooleanProperty("hanging");
    /** LIT */
    public static final BooleanProperty f_61443_ = new BooleanProperty("lit");
    /** OPEN */
    public static final BooleanProperty f_61446_ = new BooleanProperty("open");

    private BlockStateProperties() {
    }
}
