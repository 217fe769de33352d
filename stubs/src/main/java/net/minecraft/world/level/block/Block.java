// Stand-in for Minecraft's Block: a kind of block with its properties, shape, hardness, sound and tags.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    private final Properties properties;
    private BlockState defaultState;

    public Block(Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) {
            values.put(p, p.getPossibleValues().get(0));
        }
        this.defaultState = new BlockState(this, values);
    }

    /** getId: the numeric id of a block state, as level events carry it. */
    public static synchronized int m_49956_(BlockState state) {
        // Ids are handed out in order of first request, so a state's id depends on call order. In
        // Minecraft, every state gets a fixed id when blocks are registered.
        int id = STATE_IDS.indexOf(state);
        if (id < 0) {
            STATE_IDS.add(state);
            id = STATE_IDS.size() - 1;
        }
        return id;
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    protected void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public ResourceLocation getId() {
        return BuiltInRegistries.f_256975_.m_7981_(this);
    }

    /** The collision shape of one of this block's states. */
    public VoxelShape getShape(BlockState state) {
        return properties.shape.apply(state);
    }

    public boolean isAir() { return properties.air; }
    public boolean isReplaceable() { return properties.replaceable; }
    public float getDestroyTime() { return properties.destroyTime; }
    public SoundType getSoundType() { return properties.soundType; }
    public FluidState getFluidState() { return properties.fluid; }
    public boolean isIn(TagKey<Block> tag) { return properties.tags.contains(tag); }

    /** A new block entity for a freshly placed state, or null if this block has none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return properties.blockEntity == null ? null : properties.blockEntity.apply(pos, state);
    }

    @Override
    public String toString() {
        return "Block{" + getId() + "}";
    }

    /** The settings a block is made with. */
    public static class Properties {
        Function<BlockState, VoxelShape> shape = state -> VoxelShape.BLOCK;
        float destroyTime = 1.5F;
        SoundType soundType = SoundType.f_56742_;
        boolean air;
        boolean replaceable;
        FluidState fluid = FluidState.EMPTY;
        final Set<TagKey<Block>> tags = new HashSet<>();
        BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollission() { return shape(VoxelShape.EMPTY); }
        public Properties shape(VoxelShape shape) { return shape(state -> shape); }
        public Properties shape(Function<BlockState, VoxelShape> shape) { this.shape = shape; return this; }
        public Properties strength(float destroyTime) { this.destroyTime = destroyTime; return this; }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }
        /**
         * Unlike Minecraft, where air() only marks the block as air, this stub also makes the
         * block replaceable, gives it no collision and sets its strength to zero.
         */
        public Properties air() { this.air = true; return replaceable().noCollission().strength(0.0F); }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties fluid(FluidState fluid) { this.fluid = fluid; return this; }
        public Properties tag(TagKey<Block> tag) { this.tags.add(tag); return this; }
        public Properties blockEntity(BiFunction<BlockPos, BlockState, BlockEntity> factory) {
            this.blockEntity = factory;
            return this;
        }
    }
}
