package com.valdenor.structure;

import com.valdenor.item.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Builds the Manor block by block around a given origin.
 */
public final class ManorBuilder {

    // Architectural materials, chosen once so the whole house reads as one build.
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    /**
     * Created once when the class loads; every placement shares these immutable states.
     */
    private static final BlockState WALL = Blocks.f_50745_.m_49966_();
    private static final BlockState TRIM = Blocks.f_50009_.m_49966_();
    private static final BlockState PILLAR = Blocks.f_50004_.m_49966_();
    private static final BlockState FLOOR = Blocks.f_50741_.m_49966_();
    private static final BlockState STONE = Blocks.f_50222_.m_49966_();
    private static final BlockState PANE = Blocks.f_50058_.m_49966_();
    private static final BlockState BRICK = Blocks.f_50076_.m_49966_();
    private static final BlockState SHELF = Blocks.f_50078_.m_49966_();
    private static final BlockState FENCE = Blocks.f_50483_.m_49966_();
    private static final BlockState SLAB = Blocks.f_50403_.m_49966_();
    private static final BlockState CAKE = Blocks.f_50145_.m_49966_();
    private static final BlockState CAMPFIRE = Blocks.f_50683_.m_49966_();
    private static final BlockState RED_CARPET = Blocks.f_50350_.m_49966_();
    // Lanterns, standing and hanging.
    private static final BlockState LANTERN_FLOOR = Blocks.f_50681_.m_49966_();
    /**
     * The same lantern block as LANTERN_FLOOR, only with the hanging flag set.
     */
    private static final BlockState LANTERN_HANGING = Blocks.f_50681_.m_49966_()
            .m_61124_(BlockStateProperties.f_61435_, true);

    /**
     * Static helpers only; not instantiable.
     */
    private ManorBuilder() {
    }

    /**
     * Orient every coordinate below: the origin is the north-west foundation corner, and {@code x}
     * is the long axis (width), {@code z} the short axis (depth). The front wall ({@code z == 0},
     * facing north) carries the porch and the front door.
     */
    public static void build(ServerLevel level, BlockPos origin) {
        // The order matters: later steps overwrite earlier ones. entrance cuts through shell,
        // floorPlates opens stairwells, staircases fill those openings, and roof runs after the
        // walls so the gables join them.
        clearSite(level, origin);
        foundation(level, origin);
        shell(level, origin);
        windows(level, origin);
        entrance(level, origin);
        floorPlates(level, origin);
        staircases(level, origin);
        grandHall(level, origin);
        library(level, origin);
        bedrooms(level, origin);
        roof(level, origin);
        chimney(level, origin);
        porch(level, origin);
        atticQuarters(level, origin);
    }

    /** Clears the footprint of the Manor and a margin around it to air. */
    private static void clearSite(ServerLevel level, BlockPos origin) {
        // Spans local x -2..36, y 1..32, z -6..26, which holds the roof overhang at x -1..35, the
        // porch down to z -4 and the chimney top at y 31.
        fill(level, origin, -2, 1, -6, 36, 32, 26, AIR);
    }

    /** A stone foundation from local y=-3 to 0, with the ground floor laid at y=0. */
    private static void foundation(ServerLevel level, BlockPos origin) {
        fill(level, origin, 0, -3, 0, 34, 0, 24, STONE);
        // Runs under the porch at z -3..-1, outside the main footprint.
        fill(level, origin, 12, -3, -3, 22, 0, -1, STONE); // Porch foundation
        fill(level, origin, 1, 0, 1, 33, 0, 23, FLOOR);   // Ground floor
    }

    /** Four walls with trim courses at each floor line and pillars along them. */
    private static void shell(ServerLevel level, BlockPos origin) {
        // Walls stand on local y 1..16; the roof starts at 17.
        fill(level, origin, 0, 1, 0, 34, 16, 0, WALL);    // Front wall (facing north)
        fill(level, origin, 0, 1, 24, 34, 16, 24, WALL);  // Back wall (facing south)
        // West and east walls overlap the front and back walls at the corners; the corner blocks
        // are written twice.
        fill(level, origin, 0, 1, 0, 0, 16, 24, WALL);    // Side walls
        fill(level, origin, 34, 1, 0, 34, 16, 24, WALL);

        // Trim courses at the upper floor lines and the eaves, around all four walls.
        for (int stripY : new int[]{6, 11, 16}) {
            fill(level, origin, 0, stripY, 0, 34, stripY, 0, TRIM);
            fill(level, origin, 0, stripY, 24, 34, stripY, 24, TRIM);
            fill(level, origin, 0, stripY, 0, 0, stripY, 24, TRIM);
            fill(level, origin, 34, stripY, 0, 34, stripY, 24, TRIM);
        }

        // Full-height pillars.
        for (int column : new int[]{0, 8, 26, 34}) {
            fill(level, origin, column, 1, 0, column, 16, 0, PILLAR);  // Front wall
            fill(level, origin, column, 1, 24, column, 16, 24, PILLAR); // Back wall
        }
        // Along the side walls these values are z positions, not x.
        for (int column : new int[]{0, 8, 16, 24}) {
            fill(level, origin, 0, 1, column, 0, 16, column, PILLAR);  // West wall
            fill(level, origin, 34, 1, column, 34, 16, column, PILLAR); // East wall
        }
    }

    /** Glass windows on all four walls, leaving out the front entry and the east hearth on the ground floor. */
    private static void windows(ServerLevel level, BlockPos origin) {
        // Each storey's window rows as {bottom y, top y}.
        int[][] levels = {{2, 3}, {8, 9}, {13, 14}};
        // The windows come in pairs two blocks apart, between the pillars at x 0, 8, 26 and 34.
        int[] centersX = {3, 5, 11, 13, 21, 23, 29, 31};

        for (int[] storey : levels) {
            for (int windowX : centersX) {
                // The ground-floor front windows at x 13 and 21 are left out; 16..17 is the door
                // opening and 15/18 its trim.
                boolean isEntryRegion = storey[0] == 2 && windowX >= 13 && windowX <= 21;
                if (!isEntryRegion) {
                    fill(level, origin, windowX, storey[0], 0, windowX, storey[1], 0, PANE); // Front face
                }
                fill(level, origin, windowX, storey[0], 24, windowX, storey[1], 24, PANE); // Back face
            }
            // Windows down each side wall.
            for (int windowZ : new int[]{4, 6, 11, 13, 18, 20}) {
                fill(level, origin, 0, storey[0], windowZ, 0, storey[1], windowZ, PANE);
                // The ground-floor east windows at z 11 and 13 are left out, because the fireplace
                // stands at z 11..13.
                boolean isEntryRegion = storey[0] == 2 && windowZ >= 11 && windowZ <= 13;
                if (!isEntryRegion) {
                    fill(level, origin, 34, storey[0], windowZ, 34, storey[1], windowZ, PANE);
                }
            }
        }
    }

    /** A trimmed double door in the centre of the front wall. */
    private static void entrance(ServerLevel level, BlockPos origin) {
        // Trim jambs at x 15 and 18 surround the opening at 16..17.
        fill(level, origin, 15, 1, 0, 15, 4, 0, TRIM);
        fill(level, origin, 18, 1, 0, 18, 4, 0, TRIM);
        fill(level, origin, 15, 4, 0, 18, 4, 0, TRIM); // Lintel at local y=4
        // Must follow shell(), which filled this span with wall and pillar.
        fill(level, origin, 16, 1, 0, 17, 3, 0, AIR);  // 2x3 opening

        // Opposite hinges, so the two leaves open as a pair.
        door(level, origin, 16, 1, 0, Direction.NORTH, DoorHingeSide.LEFT);
        door(level, origin, 17, 1, 0, Direction.NORTH, DoorHingeSide.RIGHT);
    }

    /** The upper floor plates, with openings above both staircases. */
    private static void floorPlates(ServerLevel level, BlockPos origin) {
        // Upper floors — interior bounded by x=1..33 and z=1..23.
        for (int levelY : new int[]{6, 11, 16}) {
            // The floor at y=16 is the attic floor and the top of the walls, so its perimeter
            // lines up with the trim course at the same height.
            fill(level, origin, 1, levelY, 1, 33, levelY, 23, FLOOR);
        }
        // Stairwell opening in the second floor above the west flight (x=2..3, z=5..7).
        fill(level, origin, 2, 6, 5, 3, 6, 7, AIR);
        // Stairwell opening in the third floor above the east flight (x=31..32, z=5..7).
        fill(level, origin, 31, 11, 5, 32, 11, 7, AIR);
    }

    /** Two flights of stairs climbing south: ground to second floor on the west, second to third on the east. */
    private static void staircases(ServerLevel level, BlockPos origin) {
        // The second flight reuses this lane shifted by 29 to x 31..32, matching the opening made
        // in floorPlates.
        int stairX = 2;     // Staircase lane (x=2..3)
        int startZ = 3;     // First step of each flight
        // Five steps rise from y 1 to 5, or from 7 to 11; the top step sits just below the next
        // floor plate.
        int rise = 5;       // Steps per flight

        // First flight (west side)
        BlockState stairs = stairs(Direction.SOUTH);
        // Each step moves one block south and one up; the steps at z 5..7 pass through the opening
        // cut above.
        for (int i = 0; i < rise; i++) {
            int stepY = 1 + i;
            int stepZ = startZ + i;
            fill(level, origin, stairX, stepY, stepZ, stairX + 1, stepY, stepZ, stairs);
            if (stepY > 1) {
                // Fills under each step down to the floor, so the flight is solid rather than
                // floating.
                fill(level, origin, stairX, 1, stepZ, stairX + 1, stepY - 1, stepZ, WALL);
            }
        }

        // Second flight (east side)
        for (int i = 0; i < rise; i++) {
            int stepY = 7 + i;
            int stepZ = startZ + i;
            fill(level, origin, stairX + 29, stepY, stepZ, stairX + 30, stepY, stepZ, stairs); // x=31..32
            // Solid fill under each step.
            if (stepY > 7) {
                // Fills under each step down to y=7, just above the second floor plate.
                fill(level, origin, stairX + 29, 7, stepZ, stairX + 30, stepY - 1, stepZ, WALL);
            }
        }
    }

    /** Ground floor hall: carpeted aisle between tables with cakes, chandeliers, lanterns and a fireplace. */
    private static void grandHall(ServerLevel level, BlockPos origin) {
        // Must run after floorPlates, which covers y=0 but leaves y=1 to the hall.
        fill(level, origin, 16, 1, 1, 18, 1, 21, RED_CARPET); // Aisle
        
        int[] tableZ = {8, 16};
        for (int z : tableZ) {
            fill(level, origin, 7, 1, z, 13, 1, z, WALL); // Left table
            fill(level, origin, 21, 1, z, 27, 1, z, WALL); // Right table
            // A cake on each table.
            set(level, origin, 10, 2, z, CAKE);
            set(level, origin, 24, 2, z, CAKE);
        }
        
        // Chandeliers hanging from the second floor at local y=6.
        for (int chandelierX : new int[]{12, 17, 22}) {
            // Hangs from the second floor plate: fence at y 5, lantern at y 4.
            chandelier(level, origin, chandelierX, 6, 12);
        }
        // Floor lanterns at the corners and beside the entrance.
        for (int[] lantern : new int[][]{{1, 1}, {33, 1}, {1, 23}, {33, 23}, {14, 1}, {20, 1}}) {
            set(level, origin, lantern[0], 1, lantern[1], LANTERN_FLOOR);
        }
        // Brick fireplace against the east wall, open at y=2.
        fill(level, origin, 33, 1, 11, 33, 4, 13, BRICK);
        set(level, origin, 33, 2, 12, AIR);

        // Hearth: a campfire flanked by bricks.
        set(level, origin, 32, 1, 11, BRICK);
        set(level, origin, 32, 1, 13, BRICK);
        set(level, origin, 32, 1, 12, CAMPFIRE);
    }

    /** Two-high bookshelf rows and a carpet runner on the second floor, lit by chandeliers. */
    private static void library(ServerLevel level, BlockPos origin) {
        int floorY = 6;
        for (int shelfZ : new int[]{6, 10, 14, 18}) {
            // Rows at z 6/10/14/18, well south of the stairwell opening at z 5..7 near the walls.
            fill(level, origin, 6, floorY + 1, shelfZ, 14, floorY + 2, shelfZ, SHELF); // Shelf rows (local y=7..8)
            fill(level, origin, 20, floorY + 1, shelfZ, 28, floorY + 2, shelfZ, SHELF);
        }
        fill(level, origin, 16, floorY + 1, 1, 18, floorY + 1, 23, RED_CARPET); // Runner (local y=7)
        // Chandeliers hanging from the third floor at y=11.
        chandelier(level, origin, 12, floorY + 5, 12);
        chandelier(level, origin, 22, floorY + 5, 12);
    }

    /** Third floor: a dividing wall with a doorway, four beds, chests, crafting tables, furnaces and chandeliers. */
    private static void bedrooms(ServerLevel level, BlockPos origin) {
        int roomFloorY = 11;
        int roomCeilingY = 16;
        // The dividing wall at z=12 splits the third floor into front and rear rooms and runs up
        // to y 15, just under the ceiling.
        fill(level, origin, 1, roomFloorY + 1, 12, 33, roomFloorY + 4, 12, WALL); // local y=12..15
        // The doorway lines up with the carpet runners at x 16..18 on the floors below.
        fill(level, origin, 16, roomFloorY + 1, 12, 18, roomFloorY + 3, 12, AIR); // Doorway through the dividing wall

        // Four beds along the front wall.
        int[] bedX = {5, 10, 24, 29};
        for (int bedOriginX : bedX) {
            // Head at z 2, foot at z 3.
            bed(level, origin, bedOriginX, roomFloorY + 1, 2, Direction.NORTH); // local y=12
        }
        // Chests in the rear corners and one by the front wall.
        LootChest.place(level, origin.m_7918_(4, roomFloorY + 1, 21), Direction.NORTH,
                new ItemStack(Items.f_42415_, 3), new ItemStack(Items.f_42416_, 8), new ItemStack(Items.f_42406_, 6));
        // ModItems.SILVER_CLEAVER must already be registered when the Manor is built, since get()
        // is called here.
        LootChest.place(level, origin.m_7918_(30, roomFloorY + 1, 21), Direction.NORTH,
                new ItemStack(ModItems.SILVER_CLEAVER.get()), new ItemStack(Items.f_42616_, 4), new ItemStack(Items.f_42436_, 2));
        LootChest.place(level, origin.m_7918_(15, roomFloorY + 1, 2), Direction.SOUTH,
                new ItemStack(Items.f_42411_), new ItemStack(Items.f_42412_, 32), new ItemStack(Items.f_42580_, 10));

        // Crafting tables in the rear rooms.
        set(level, origin, 4, roomFloorY + 1, 14, Blocks.f_50091_.m_49966_());
        set(level, origin, 30, roomFloorY + 1, 14, Blocks.f_50091_.m_49966_());

        // Furnaces against the east wall, facing west.
        BlockState furnace = Blocks.f_50094_.m_49966_().m_61124_(
                BlockStateProperties.f_61374_, Direction.WEST);
        set(level, origin, 32, roomFloorY + 1, 17, furnace);
        set(level, origin, 32, roomFloorY + 1, 18, furnace);

        // A two-high shelf row against the back wall in the rear west room.
        fill(level, origin, 6, roomFloorY + 1, 22, 12, roomFloorY + 2, 22, SHELF);

        // A line of slabs beside the rear east chest.
        fill(level, origin, 22, roomFloorY + 1, 21, 28, roomFloorY + 1, 21, SLAB);
        set(level, origin, 2, roomFloorY + 1, 22, LANTERN_FLOOR);
        set(level, origin, 32, roomFloorY + 1, 22, LANTERN_FLOOR);

        // Chandeliers hanging from the attic floor.
        chandelier(level, origin, 10, roomCeilingY, 6);
        // Fence at y 15, lantern at y 14; ceilingY is the attic floor at 16.
        chandelier(level, origin, 24, roomCeilingY, 6);
        chandelier(level, origin, 10, roomCeilingY, 18);
        chandelier(level, origin, 24, roomCeilingY, 18);
    }

    /** A stepped stair roof from the eaves at y=17 to a slab ridge at y=29, with gable walls and windows. */
    private static void roof(ServerLevel level, BlockPos origin) {
        BlockState north = stairs(Direction.SOUTH);
        BlockState south = stairs(Direction.NORTH);
        // Each step moves one block in and one up from both eaves; with i running 0..11 the slopes
        // reach z 11 and z 13 at y 28, one block short of the ridge row at z 12.
        for (int i = 0; i <= 11; i++) {
            int y = 17 + i;
            // The x range -1..35 overhangs each side wall by one block.
            fill(level, origin, -1, y, i, 35, y, i, north);
            fill(level, origin, -1, y, 24 - i, 35, y, 24 - i, south);
            // Gable walls closing the ends under the slopes.
            if (i + 1 <= 23 - i) {
                fill(level, origin, 0, y, i + 1, 0, y, 23 - i, WALL);
                fill(level, origin, 34, y, i + 1, 34, y, 23 - i, WALL);
            }
        }

        // Ridge at local y=29.
        fill(level, origin, -1, 29, 12, 35, 29, 12, SLAB);

        // Gable windows.
        fill(level, origin, 0, 18, 11, 0, 19, 13, PANE);  // West side
        fill(level, origin, 34, 18, 11, 34, 19, 13, PANE); // East side
    }

    /** A brick chimney up the east wall, topped with a campfire for smoke. */
    private static void chimney(ServerLevel level, BlockPos origin) {
        // Rises from y 5, above the fireplace at y 1..4, through the floors and out past the roof
        // to y 30.
        fill(level, origin, 33, 5, 12, 33, 30, 12, BRICK);
        set(level, origin, 33, 31, 12, CAMPFIRE);
    }

    /** The front porch: two pillars, a slab roof and lanterns. */
    private static void porch(ServerLevel level, BlockPos origin) {
        // Porch pillars
        fill(level, origin, 12, 1, -3, 12, 5, -3, PILLAR);
        // The porch pillars stand at z -3, on the porch foundation, which runs x 12..22.
        fill(level, origin, 22, 1, -3, 22, 5, -3, PILLAR);
        // The slab roof at z -4..0 runs up to the front wall and overhangs the pillars by one
        // block.
        fill(level, origin, 11, 6, -4, 23, 6, 0, SLAB); // Roof
        // Porch lanterns
        set(level, origin, 14, 5, -2, LANTERN_HANGING);
        set(level, origin, 20, 5, -2, LANTERN_HANGING);
        set(level, origin, 14, 1, -1, LANTERN_FLOOR);  // Floor lanterns
        set(level, origin, 20, 1, -1, LANTERN_FLOOR);
    }

    /**
     * The attic: a ladder up from the third floor, lanterns, a carpeted sleeping corner and a
     * chest holding the guest list.
     */
    private static void atticQuarters(ServerLevel level, BlockPos origin) {
        // A ladder against the east wall from the third floor into the attic.
        BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(
                BlockStateProperties.f_61374_, Direction.WEST);
        // From y 12, the third-floor walking level, up to y 17, the attic walking level; it passes
        // through the floor plate at y 16.
        for (int ladY = 12; ladY <= 17; ladY++) {
            set(level, origin, 33, ladY, 16, ladder);
        }

        set(level, origin, 10, 28, 12, LANTERN_HANGING);
        set(level, origin, 24, 28, 12, LANTERN_HANGING);
        
        set(level, origin, 6, 17, 12, LANTERN_FLOOR);
        set(level, origin, 28, 17, 12, LANTERN_FLOOR);
        
        set(level, origin, 31, 17, 16, LANTERN_FLOOR);

        // Carpet, bed, shelves and a slab desk.
        fill(level, origin, 13, 17, 7, 21, 17, 13, RED_CARPET);
        // Head at z 8, foot at z 9; the shelves at x 13 cover z 9..10 beside it.
        bed(level, origin, 17, 17, 8, Direction.NORTH);
        fill(level, origin, 13, 17, 9, 13, 18, 10, SHELF);
        set(level, origin, 15, 17, 12, SLAB);
        set(level, origin, 16, 17, 12, SLAB);

        // The custom name is on this stack only; the other items are plain.
        ItemStack guestList = new ItemStack(Items.f_42516_);
        guestList.m_41714_(Component.m_237113_("The Guest List.")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));

        // The guest list is the first item, so it lands in slot 2.
        LootChest.place(level, origin.m_7918_(20, 17, 12), Direction.WEST,
                guestList, new ItemStack(Items.f_42415_, 2), new ItemStack(Items.f_42502_), new ItemStack(Items.f_42436_));
    }

    /**
     * Every staircase and roof slope uses this one stair block; only its facing changes.
     */
    private static BlockState stairs(Direction facing) {
        return Blocks.f_50373_.m_49966_().m_61124_(BlockStateProperties.f_61374_, facing);
    }

    /** A fence post under the ceiling with a hanging lantern below it. */
    private static void chandelier(ServerLevel level, BlockPos origin, int x, int ceilingY, int z) {
        set(level, origin, x, ceilingY - 1, z, FENCE);
        set(level, origin, x, ceilingY - 2, z, LANTERN_HANGING);
    }

    /** A bed with its head at {@code zHead} and its foot one block further south. */
    private static void bed(ServerLevel level, BlockPos origin, int x, int y, int zHead, Direction facing) {
        BlockState head = Blocks.f_50028_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, facing)
                .m_61124_(BlockStateProperties.f_61391_, BedPart.HEAD);
        // Head and foot are set separately with flag 2, so the bed doesn't pull in the other half
        // through neighbour updates.
        level.m_7731_(origin.m_7918_(x, y, zHead), head, 2);
        level.m_7731_(origin.m_7918_(x, y, zHead + 1),
                head.m_61124_(BlockStateProperties.f_61391_, BedPart.FOOT), 2);
    }

    private static void door(ServerLevel level, BlockPos origin, int x, int y, int z, Direction facing,
            DoorHingeSide hinge) {
        BlockState lower = Blocks.f_50488_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, facing)
                .m_61124_(BlockStateProperties.f_61394_, hinge)
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER);
        // Lower and upper halves are placed explicitly, with matching facing and hinge.
        level.m_7731_(origin.m_7918_(x, y, z), lower, 2);
        level.m_7731_(origin.m_7918_(x, y + 1, z),
                lower.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER), 2);
    }

    private static void set(ServerLevel level, BlockPos origin, int x, int y, int z, BlockState state) {
        // Flag 3 notifies neighbours and clients, unlike the flag-2 placements of doors and beds.
        level.m_7731_(origin.m_7918_(x, y, z), state, 3);
    }

    /** Fills the box between the two corners (inclusive, in any order) with {@code state}. */
    private static void fill(ServerLevel level, BlockPos origin, int x1, int y1, int z1, int x2, int y2, int z2,
            BlockState state) {
        // Takes min and max per axis, so the corners may be given in any order; every box is
        // inclusive.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    set(level, origin, x, y, z, state);
                }
            }
        }
    }

}
