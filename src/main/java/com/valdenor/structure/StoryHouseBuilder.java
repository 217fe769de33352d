package com.valdenor.structure;

import com.valdenor.entity.CorpseEntity;
import com.valdenor.entity.ModEntityTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Builds the story house with its corpses, a basement and the torn-journal loot chest, anchored at the given minimum
 * corner. {@link #build} returns the positions the story triggers need.
 */
public final class StoryHouseBuilder {

    /**
     * @param stalkerStandPos    where the Stalker stands
     * @param corridorTriggerPos position of the corridor trigger
     * @param flickerTorchPos    the wall torch in the basement
     */
    public record Result(BlockPos stalkerStandPos, BlockPos corridorTriggerPos, BlockPos flickerTorchPos) {}

    private static final BlockState AIR         = Blocks.f_50016_.m_49966_();
    private static final BlockState FOUNDATION  = Blocks.f_50222_.m_49966_();
    private static final BlockState FLOOR       = Blocks.f_50741_.m_49966_();
    private static final BlockState WALL        = Blocks.f_50745_.m_49966_();
    private static final BlockState PANE        = Blocks.f_50058_.m_49966_();
    private static final BlockState BASEMENT_WALL = Blocks.f_50652_.m_49966_();
    private static final BlockState BLOOD       = Blocks.f_50350_.m_49966_();

    private StoryHouseBuilder() {}

    /**
     * The order matters: later steps overwrite earlier ones, so the trapdoor in basement replaces
     * a corpse puddle and backfill runs last.
     */
    public static Result build(ServerLevel level, BlockPos origin) {
        clearSite(level, origin);
        shell(level, origin);
        partitions(level, origin);
        // Blood is laid down after the partitions and shell, so it sits on top of the y=0 floor
        // without cutting any wall.
        furnish(level, origin);
        corpses(level, origin);
        // basement runs after corpses because the corpse at 3,1,12 lays a puddle over the trapdoor
        // spot, and the trapdoor must replace it.
        BlockPos flicker = basement(level, origin);
        // The margin is refilled after everything else so the cleared ring outside the walls is
        // closed again below and at ground level.
        backfillMargin(level, origin);

        // Where the Stalker stands
        BlockPos stalkerStand = origin.m_7918_(6, 1, 13);
        // Corridor trigger between the two inner walls
        BlockPos corridorTrigger = origin.m_7918_(6, 1, 4);

        return new Result(stalkerStand, corridorTrigger, flicker);
    }

    /**
     * Clear the build volume before stamping the structure, so it can be placed inside natural terrain.
     */
    private static void clearSite(ServerLevel level, BlockPos o) {
        // A little larger than the house, from below the basement to above the roof.
        fill(level, o, -1, -8, -1, 14, 8, 17, AIR);
    }

    /**
     * Backfills the margin around the cleared site so it is level with the surrounding ground.
     */
    private static void backfillMargin(ServerLevel level, BlockPos o) {
        // Below ground on 4 sides
        fillMargin(level, o, -8, -2, Blocks.f_50069_.m_49966_());
        // On the surface
        fillMargin(level, o, -1,  -1, Blocks.f_50440_.m_49966_());
    }

    /**
     * One ring "belt" of replacement blocks around the house, leaving the house footprint untouched.
     */
    private static void fillMargin(ServerLevel level, BlockPos o, int y1, int y2, BlockState state) {
        // The west strip and east strip cover the full z range -1..17, so the north and south
        // strips only need x 0..12 to avoid overlap.
        fill(level, o, -1, y1, -1, -1, y2, 17, state);          //west strip
        fill(level, o, 13, y1, -1, 14, y2, 17, state);          //east strip
        fill(level, o, 0, y1, -1, 12, y2, -1, state);           //north strip
        fill(level, o, 0, y1, 16, 12, y2, 17, state);           //south strip
    }

    /** Foundation, floor, walls (with windows), roof and door. */
    private static void shell(ServerLevel level, BlockPos o) {
        // Foundation and floor
        fill(level, o, 0, -8, 0, 12, -2, 15, Blocks.f_50069_.m_49966_());
        fill(level, o, 0, -1, 0, 12, -1, 15, FOUNDATION);
        // The floor is one block inside the foundation, so the walls at x 0 and 12 and z 0 and 15
        // stand on foundation blocks.
        fill(level, o, 1,  0, 1, 11,  0, 14, FLOOR);

        // Exterior walls (y1..4), with windows cut in afterwards.
        fill(level, o,  0,  1,  0, 12,  4,  0, WALL);     //north (has the door)
        // The roof at y=5 spans the same outline as the walls and closes them from above.
        fill(level, o,  0,  1, 15, 12,  4, 15, WALL);     //south
        fill(level, o,  0,  1,  0,  0,  4, 15, WALL);     //west
        fill(level, o, 12,  1,  0, 12,  4, 15, WALL);     //east
        fill(level, o,  0,  5,  0, 12,  5, 15, WALL);     //roof

        // One single-block window in each wall.
        set(level, o,  2,  2,  0, PANE);    //north wall
        set(level, o, 10,  2, 15, PANE);    //south wall
        set(level, o,  0,  2,  5, PANE);    //west wall
        set(level, o, 12,  2, 12, PANE);    //east wall

        // Front door at x=6, z=0: y=1 (lower) + y=2 (upper).
        door(level, o, 6, 1, 0, Direction.NORTH, DoorHingeSide.LEFT);
    }

    /** Interior walls. */
    private static void partitions(ServerLevel level, BlockPos o) {
        //two walls running z=1..9; the east one has an opening at z=6..7
        fill(level, o, 4, 1, 1, 4, 4,  9, WALL);
        // The east wall opening at z=6..7 is cut after the wall is filled; swapping the order
        // would leave the wall solid.
        fill(level, o, 8, 1, 1, 8, 4,  9, WALL);
        // The opening stops at y=3, leaving y=4 of the wall as a lintel.
        fill(level, o, 8, 1, 6, 8, 3,  7, AIR);

        //cross wall at z=10 separating the back room, with two doorways
        fill(level, o, 1, 1, 10, 11, 4, 10, WALL);
        // Both doorways stop at y=3 so the cross wall stays joined to the ceiling above them.
        fill(level, o, 5, 1, 10, 7, 3, 10, AIR);       //doorway
        fill(level, o, 9, 1, 10, 10, 3, 10, AIR);      //doorway
    }

    /** Cosmetic furniture and dressing. */
    private static void furnish(ServerLevel level, BlockPos o) {
        set(level, o, 3, 4, 2, Blocks.f_50681_.m_49966_());
        set(level, o, 6, 4, 12, Blocks.f_50681_.m_49966_());

        //blood pool in the back room
        fill(level, o, 4, 1, 12, 8, 1, 13, BLOOD);
    }

    /** Bodies on the ground floor. */
    private static void corpses(ServerLevel level, BlockPos o) {
        // Each yaw also selects the variant by rounding yaw/90: 40 gives 0, 90 gives 1, 160 and
        // 200 give 2, 260 and 300 give 3, 10 gives 0.
        corpse(level, o, 2, 1, 3,  40f);
        corpse(level, o, 2, 1, 7,  160f);
        corpse(level, o, 6, 1, 5,  90f);
        corpse(level, o, 6, 1, 8,  260f);
        corpse(level, o, 3, 1, 12, 10f);
        corpse(level, o, 9, 1, 13, 200f);
    }

    /** Basement under a trapdoor with a corpse, a wall torch and the journal chest. Returns the torch position. */
    private static BlockPos basement(ServerLevel level, BlockPos o) {
        // The trapdoor sits over the ladder column at x=3 above the basement, where the back room
        // corpse and its puddle also are.
        Direction tdDir = Direction.NORTH;
        set(level, o, 3, 1, 11,
                Blocks.f_50217_.m_49966_().m_61124_(BlockStateProperties.f_61374_, tdDir));

        //hollow box of basement wall
        fill(level, o, 1, -6, 10, 6, -2, 14, BASEMENT_WALL);
        // Hollowing one block inside the box leaves 1-block walls, a floor at y=-6 and a ceiling
        // at y=-2 under the house floor.
        fill(level, o, 2, -5, 11, 5, -3, 13, AIR);

        //ladder leading down from the trapdoor
        BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH);
        // The ladder runs from y=0 down to y=-2, cutting through the house floor and the basement
        // ceiling.
        for (int y = 0; y >= -2; y--) {
            set(level, o, 3, y, 11, ladder);
        }

        // One corpse in the basement
        corpse(level, o, 4, -5, 12, 300f);

        //steps down to the basement floor
        BlockState step = Blocks.f_50269_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH);
        set(level, o, 3, -3, 11, step);
        set(level, o, 3, -4, 12, step);
        set(level, o, 3, -5, 13, step);

        //wall torch in the corner; its position is returned
        BlockPos flickerTorch = o.m_7918_(2, -4, 13);
        set(level, o, 2, -4, 13, Blocks.f_50082_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH));

        // Blood on the basement floor
        fill(level, o, 4, -5, 11, 5, -5, 12, BLOOD);

        // Chest with the torn journal
        LootChest.place(level, o.m_7918_(4, -5, 13), Direction.WEST, journal());

        // The torch position is returned so a caller can address that exact block later.
        return flickerTorch;
    }

    //Helpers

    private static void corpse(ServerLevel level, BlockPos o, int x, int y, int z, float yaw) {
        BlockPos pos = o.m_7918_(x, y, z);
        CorpseEntity body = new CorpseEntity(ModEntityTypes.CORPSE.get(), level);
        // The 0.5 offsets centre the body in the block column.
        body.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        body.m_146922_(yaw);
        // Math.round on yaw/90 maps each yaw to the nearest quarter turn, 0 to 4.
        body.setVariant(Math.round(yaw / 90f));
        level.m_7967_(body);
        // little puddle under each body
        fill(level, o, x - 1, y, z - 1, x + 1, y, z + 1, BLOOD);
    }

    /** The book in the basement chest. */
    private static ItemStack journal() {
        ItemStack stack = new ItemStack(Items.f_42614_);
        var pages = new ListTag();
        pages.add(StringTag.m_129297_("Day 5.\n\nI need to get out of here. I don't think I'm going to make it. It's so fast - faster than anything should be able to move indoors."));
        pages.add(StringTag.m_129297_("If someone finds this after me: don't waste time running. Running is what got the others killed. Find somewhere it can't see you and STAY THERE."));
        pages.add(StringTag.m_129297_("There's a way to end this. A ritual site at [REDACTED]. I saw it once and I wish I hadn't, but it's real, and it's the only way out I've found."));
        pages.add(StringTag.m_129297_("You'll need three things: a splash potion of Weakness, a wither skeleton's skull, and - this is the hard part - a rare item called the [REDACTED]."));
        pages.add(StringTag.m_129297_("I don't have all three. That's why I'm still here, writing this instead of doing it. If you have what it takes, don't wait the way I did.\n\n- whoever finds this, I'm sorry"));
        // The pages are stored as a list of plain string tags under the "pages" key in the stack's
        // tag.
        stack.m_41784_().m_128365_("pages", pages);
        stack.m_41714_(Component.m_237113_("Torn Journal").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return stack;
    }

    private static void door(ServerLevel level, BlockPos o, int x, int y, int z, Direction facing, DoorHingeSide hinge) {
        BlockState lower = Blocks.f_50488_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, facing)
                .m_61124_(BlockStateProperties.f_61394_, hinge)
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER);
        // The door is written with flag 2, unlike set which uses 3, and both halves are written in
        // turn so the upper half follows the lower.
        level.m_7731_(o.m_7918_(x, y, z), lower, 2);
        level.m_7731_(o.m_7918_(x, y + 1, z), lower.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER), 2);
    }

    private static void set(ServerLevel level, BlockPos o, int x, int y, int z, BlockState state) {
        // Every block placed through set or fill uses flag 3.
        level.m_7731_(o.m_7918_(x, y, z), state, 3);
    }

    private static void fill(ServerLevel level, BlockPos o, int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        // The corners may be given in either order; min and max make the range inclusive at both
        // ends.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                    set(level, o, x, y, z, state);
    }
}
