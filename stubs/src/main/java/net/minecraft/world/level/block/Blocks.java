// Stand-in for Minecraft's Blocks: the vanilla blocks the mod places and checks, registered by id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.of().air()));
    public static final Block f_50069_ = register("stone", new Block(stone()));
    public static final Block f_50440_ = register("grass_block", new Block(Properties.of().strength(0.6F).sound(SoundType.f_56740_)));
    public static final Block f_50493_ = register("dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.f_56739_)));
    public static final Block f_50546_ = register("coarse_dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.f_56739_)));
    public static final Block f_152481_ = register("dirt_path", new Block(Properties.of().strength(0.65F).sound(SoundType.f_56740_)
            .shape(VoxelShape.box(0, 0, 0, 16, 15, 16))));
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.of().strength(2.0F)));
    public static final Block f_50752_ = register("bedrock", new Block(Properties.of().strength(-1.0F)));
    /**
     * Water here is a plain block whose fluid is always a source, with no level property, unlike
     * Minecraft's water, whose level property gives flowing states.
     */
    public static final Block f_49990_ = register("water", new Block(Properties.of().noCollission().replaceable()
            .strength(100.0F).fluid(FluidState.WATER_SOURCE)));
    public static final Block f_49999_ = register("oak_log", new Block(wood()));
    public static final Block f_50000_ = register("spruce_log", new Block(wood()));
    public static final Block f_50004_ = register("dark_oak_log", new Block(wood()));
    public static final Block f_50005_ = register("stripped_spruce_log", new Block(wood()));
    public static final Block f_50009_ = register("stripped_dark_oak_log", new Block(wood()));
    /**
     * Fences are full cubes here with no connection properties, unlike Minecraft's fences, whose
     * shape is a post with arms and a taller collision box.
     */
    public static final Block f_50045_ = register("oak_fence", new Block(wood()));
    public static final Block f_50741_ = register("spruce_planks", new Block(wood()));
    public static final Block f_50745_ = register("dark_oak_planks", new Block(wood()));
    public static final Block f_50483_ = register("dark_oak_fence", new Block(wood()));
    /**
     * Stairs keep only a facing and a full-cube shape here, unlike Minecraft's stairs, which also
     * have half, shape and waterlogged properties and a stepped shape.
     */
    public static final Block f_50373_ = register("dark_oak_stairs", new Block(wood(), BlockStateProperties.f_61374_));
    public static final Block f_50269_ = register("spruce_stairs", new Block(wood(), BlockStateProperties.f_61374_));
    public static final Block f_50194_ = register("stone_brick_stairs", new Block(stone(), BlockStateProperties.f_61374_));
    /**
     * Slabs are fixed bottom halves here, unlike Minecraft's slabs, whose type property also
     * allows top and double slabs.
     */
    public static final Block f_50403_ = register("dark_oak_slab", new Block(wood().shape(VoxelShape.box(0, 0, 0, 16, 8, 16))));
    public static final Block f_50405_ = register("smooth_stone_slab", new Block(stone().shape(VoxelShape.box(0, 0, 0, 16, 8, 16))));
    public static final Block f_50154_ = register("oak_door", new DoorBlock(wood().strength(3.0F)));
    public static final Block f_50488_ = register("dark_oak_door", new DoorBlock(wood().strength(3.0F)));
    public static final Block f_50217_ = register("spruce_trapdoor", new TrapDoorBlock(wood().strength(3.0F)));
    public static final Block f_50155_ = register("ladder", new Block(wood().strength(0.4F).tag(BlockTags.f_13082_)
            .shape(state -> DoorBlock.panel(state.m_61143_(BlockStateProperties.f_61374_))), BlockStateProperties.f_61374_));
    public static final Block f_50028_ = register("red_bed", new BedBlock(wood().strength(0.2F)));
    public static final Block f_50087_ = register("chest", new Block(wood().strength(2.5F).blockEntity(ChestBlockEntity::new)
            .shape(VoxelShape.box(1, 0, 1, 15, 14, 15)), BlockStateProperties.f_61374_));
    public static final Block f_50095_ = register("oak_sign", new Block(wood().strength(1.0F).noCollission()
            .blockEntity(SignBlockEntity::new), BlockStateProperties.f_61390_));
    public static final Block f_50091_ = register("crafting_table", new Block(wood().strength(2.5F)));
    public static final Block f_50078_ = register("bookshelf", new Block(wood()));
    public static final Block f_50094_ = register("furnace", new Block(stone().strength(3.5F), BlockStateProperties.f_61374_,
            BlockStateProperties.f_61443_));
    public static final Block f_50076_ = register("bricks", new Block(stone().strength(2.0F)));
    public static final Block f_50222_ = register("stone_bricks", new Block(stone()));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(stone()));
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(stone()));
    public static final Block f_50058_ = register("glass", new Block(glass()));
    public static final Block f_50386_ = register("sea_lantern", new Block(glass()));
    public static final Block f_50505_ = register("black_concrete", new Block(stone().strength(1.8F)));
    public static final Block f_50101_ = register("gray_wool", new Block(Properties.of().strength(0.8F).sound(SoundType.f_56745_)));
    public static final Block f_50348_ = register("brown_carpet", new Block(carpet()));
    public static final Block f_50350_ = register("red_carpet", new Block(carpet()));
    public static final Block f_50033_ = register("cobweb", new Block(Properties.of().noCollission().strength(4.0F)));
    public static final Block f_50036_ = register("dead_bush", new Block(plant()));
    public static final Block f_50070_ = register("wither_rose", new Block(Properties.of().noCollission().strength(0.0F)
            .sound(SoundType.f_56740_)));
    public static final Block f_50708_ = register("crimson_roots", new Block(plant()));
    public static final Block f_50082_ = register("wall_torch", new Block(Properties.of().noCollission().strength(0.0F)
            .sound(SoundType.f_56736_), BlockStateProperties.f_61374_));
    public static final Block f_50083_ = register("fire", new Block(Properties.of().noCollission().replaceable().strength(0.0F)
            .sound(SoundType.f_56745_)));
    public static final Block f_50084_ = register("soul_fire", new Block(Properties.of().noCollission().replaceable()
            .strength(0.0F).sound(SoundType.f_56745_)));
    /**
     * The shape is one fixed box whatever the state, unlike Minecraft's lantern, whose shape is
     * two boxes and sits higher when hanging.
     */
    public static final Block f_50681_ = register("lantern", new Block(lantern(), BlockStateProperties.f_61435_));
    public static final Block f_50682_ = register("soul_lantern", new Block(lantern(), BlockStateProperties.f_61435_));
    public static final Block f_50683_ = register("campfire", new Block(wood().strength(2.0F).shape(VoxelShape.box(0, 0, 0, 16, 7, 16)),
            BlockStateProperties.f_61443_, BlockStateProperties.f_61374_));
    public static final Block f_50145_ = register("cake", new Block(Properties.of().strength(0.5F).sound(SoundType.f_56745_)
            .shape(VoxelShape.box(1, 0, 1, 15, 8, 15))));
    public static final Block f_50184_ = register("chain", new Block(Properties.of().strength(5.0F).sound(SoundType.f_56725_)
            .shape(VoxelShape.box(6.5, 0, 6.5, 9.5, 16, 9.5))));
    public static final Block f_50080_ = register("obsidian", new Block(stone().strength(50.0F)));
    public static final Block f_50723_ = register("crying_obsidian", new Block(stone().strength(50.0F)));
    public static final Block f_50312_ = register("wither_skeleton_skull", new Block(Properties.of().strength(1.0F)
            .shape(VoxelShape.box(4, 0, 4, 12, 8, 12)), BlockStateProperties.f_61390_));
    /**
     * This box ignores facing, unlike Minecraft's wall skull, whose box turns with the wall it
     * hangs on.
     */
    public static final Block f_50313_ = register("wither_skeleton_wall_skull", new Block(Properties.of().strength(1.0F)
            .shape(VoxelShape.box(4, 4, 8, 12, 12, 16)), BlockStateProperties.f_61374_));
    public static final Block f_50136_ = register("soul_soil", new Block(Properties.of().strength(0.5F)));
    public static final Block f_50138_ = register("polished_basalt", new Block(stone().strength(1.25F)));
    public static final Block f_152597_ = register("smooth_basalt", new Block(stone().strength(1.25F)));
    public static final Block f_50729_ = register("lodestone", new Block(stone().strength(3.5F)));
    public static final Block f_50730_ = register("blackstone", new Block(stone()));
    public static final Block f_50734_ = register("polished_blackstone", new Block(stone()));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(stone()));
    public static final Block f_50736_ = register("cracked_polished_blackstone_bricks", new Block(stone()));
    /**
     * The wall is a bare post here, unlike Minecraft's walls, which connect to neighbours and
     * collide up to one and a half blocks high.
     */
    public static final Block f_50740_ = register("polished_blackstone_brick_wall", new Block(stone()
            .shape(VoxelShape.box(4, 0, 4, 12, 16, 12))));
    public static final Block f_220858_ = register("sculk_shrieker", new Block(Properties.of().strength(3.0F)
            .shape(VoxelShape.box(0, 0, 0, 16, 8, 16))));
    public static final Block f_152480_ = register("light", new LightBlock(Properties.of().strength(-1.0F)));

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(id), block);
    }

    private static Properties stone() {
        return Properties.of().strength(1.5F).sound(SoundType.f_56742_);
    }

    private static Properties wood() {
        return Properties.of().strength(2.0F).sound(SoundType.f_56736_);
    }

    private static Properties glass() {
        return Properties.of().strength(0.3F).sound(SoundType.f_56744_);
    }

    private static Properties carpet() {
        return Properties.of().strength(0.1F).sound(SoundType.f_56745_).shape(VoxelShape.box(0, 0, 0, 16, 1, 16));
    }

    private static Properties plant() {
        return Properties.of().noCollission().replaceable().strength(0.0F).sound(SoundType.f_56740_);
    }

    private static Properties lantern() {
        return Properties.of().strength(3.5F).sound(SoundType.f_56762_).shape(VoxelShape.box(5, 0, 5, 11, 9, 11));
    }
}
