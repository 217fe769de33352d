// Stand-in for Minecraft's BlockState: a block together with the values of its properties.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The shape methods ignore level and pos and return the block's single shape, where the real class
 * uses separate collision and support shapes.
 */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() { return block; }

    public Block getBlock() { return m_60734_(); }

    /** is */
    public boolean m_60713_(Block other) { return block == other; }

    /** is (tag) */
    public boolean m_204336_(TagKey<Block> tag) { return block.isIn(tag); }

    /** isAir */
    public boolean m_60795_() { return block.isAir(); }

    /** canBeReplaced */
    public boolean m_247087_() { return block.isReplaceable(); }

    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.getShape(this); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return m_60812_(level, pos); }

    /** getDestroySpeed: hardness, -1 for unbreakable blocks. */
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.getDestroyTime(); }

    /** getSoundType */
    public SoundType m_60827_() { return block.getSoundType(); }

    /** getFluidState */
    public FluidState m_60819_() { return block.getFluidState(); }

    /** isFaceSturdy: the shape covers the whole face (here: the shape is a full cube). */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return block.getShape(this) == VoxelShape.BLOCK;
    }

    /** getProperties */
    public java.util.Collection<Property<?>> m_61147_() { return values.keySet(); }

    /** hasProperty */
    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return (T) value;
    }

    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        // Each set makes a new object, so compare states with equals. The real class returns
        // shared cached states, so == also works there.
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return new BlockState(block, next);
    }

    @Override
    public boolean equals(Object o) {
        // Equality here is by block and values.
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return 31 * block.hashCode() + values.hashCode();
    }

    @Override
    public String toString() {
        String props = values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + String.valueOf(e.getValue()).toLowerCase(java.util.Locale.ROOT))
                .collect(Collectors.joining(","));
        return "Block{" + block.getId() + "}" + (props.isEmpty() ? "" : "[" + props + "]");
    }
}
