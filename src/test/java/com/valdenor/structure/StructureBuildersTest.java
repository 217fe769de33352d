/*
 * Calls each structure builder directly on a bare server level, with no running host, then checks
 * chosen blocks, block-state properties and block entities at offsets from the origin passed in.
 * Several tests place a block where a builder should clear, or remove one of the builder's parts
 * afterwards. This checks the clearing and validity rules as well as placement.
 */
package com.valdenor.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

class StructureBuildersTest {

    /**
     * JUnit makes a new test instance for each method, so each test builds on an empty level of
     * its own.
     */
    private final ServerLevel level = new ServerLevel(new MinecraftServer(new Commands()), Level.f_46428_);

    /**
     * The message includes the actual state found, so a failure shows what stands there.
     */
    private void assertBlock(Block block, BlockPos pos) {
        assertTrue(level.m_8055_(pos).m_60713_(block), "at " + pos + ": " + level.m_8055_(pos));
    }

    @Test
    void lootChestFacesAndStocksEveryThirdSlotFromTwo() {
        BlockPos pos = new BlockPos(5, 64, 5);
        ItemStack[] items = new ItemStack[10];
        for (int i = 0; i < items.length; i++) items[i] = new ItemStack(Items.f_42614_);
        LootChest.place(level, pos, Direction.WEST, items);
        assertBlock(Blocks.f_50087_, pos);
        assertEquals(Direction.WEST, level.m_8055_(pos).m_61143_(BlockStateProperties.f_61374_));
        ChestBlockEntity chest = assertInstanceOf(ChestBlockEntity.class, level.m_7702_(pos));
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            // Slot s holds items[(s - 2) / 3] when s - 2 is a multiple of 3, so slot 2 gets item
            // 0, slot 5 item 1 and slot 8 item 2; every other slot must be empty, and assertSame
            // requires the very stack that was passed in.
            if (slot >= 2 && (slot - 2) % 3 == 0) assertSame(items[(slot - 2) / 3], chest.getItem(slot), "slot " + slot);
            else assertTrue(chest.getItem(slot).m_41619_(), "slot " + slot);
        }
    }

    @Test
    void abandonedCampBuildsShelterFirePitAndNoteChest() {
        BlockPos o = new BlockPos(100, 63, 100);
        level.m_7731_(o.m_7918_(2, 2, 2), Blocks.f_50069_.m_49966_(), 3); // debris inside the footprint
        AbandonedCampBuilder.build(level, o);
        // The debris spot reads as the same block checked for the collapsed corner, so the builder
        // clears its footprint before placing.
        assertBlock(Blocks.f_50016_, o.m_7918_(2, 2, 2));
        assertBlock(Blocks.f_152481_, o.m_7918_(2, 0, 2));
        assertBlock(Blocks.f_50005_, o.m_7918_(0, 2, 0));
        assertBlock(Blocks.f_50101_, o.m_7918_(2, 3, 2));
        assertBlock(Blocks.f_50016_, o.m_7918_(4, 3, 4)); // collapsed corner
        assertBlock(Blocks.f_50683_, o.m_7918_(7, 0, 3));
        assertFalse(level.m_8055_(o.m_7918_(7, 0, 3)).m_61143_(BlockStateProperties.f_61443_));
        // The four neighbours of 7 0 3 along x and z ring the fire pit.
        for (int[] d : new int[][] {{6, 3}, {8, 3}, {7, 2}, {7, 4}}) assertBlock(Blocks.f_50652_, o.m_7918_(d[0], 0, d[1]));
        ChestBlockEntity chest = assertInstanceOf(ChestBlockEntity.class, level.m_7702_(o.m_7918_(1, 1, 1)));
        assertEquals(Direction.SOUTH, level.m_8055_(o.m_7918_(1, 1, 1)).m_61143_(BlockStateProperties.f_61374_));
        // The note sits in slot 2, the first slot LootChest fills, and it carries three pages.
        ItemStack note = chest.getItem(2);
        assertTrue(note.m_41720_() == Items.f_42614_ && note.m_41783_().m_128437_("pages", 8).size() == 3);
    }

    @Test
    void ritualSiteIsAnAltarUntilABrazierGoes() {
        BlockPos c = new BlockPos(-40, 63, 20);
        level.m_7731_(c.m_7918_(0, 5, 0), Blocks.f_50069_.m_49966_(), 3);
        BlockPos top = RitualSiteBuilder.build(level, c);
        // The altar top is two blocks above the centre passed in.
        assertEquals(c.m_6630_(2), top);
        assertBlock(Blocks.f_50723_, top);
        assertBlock(Blocks.f_50080_, c.m_7494_());
        assertBlock(Blocks.f_50016_, top.m_7494_());
        // Each brazier position holds the same block, and the space above each one is checked as
        // well.
        for (BlockPos b : RitualSiteBuilder.brazierPositions(c)) {
            assertBlock(Blocks.f_50136_, b);
            assertBlock(Blocks.f_50016_, b.m_7494_());
        }
        assertBlock(Blocks.f_50740_, c.m_7918_(5, 1, 0));   // pillar base
        assertBlock(Blocks.f_50184_, c.m_7918_(5, 5, 0));   // cap of a height-4 pillar
        assertBlock(Blocks.f_50682_, c.m_7918_(5, 6, 0));
        assertBlock(Blocks.f_50138_, c.m_7918_(6, 0, 0));   // floor rim on the axis
        // isAltar holds at the altar top but not one block higher, and removing only the brazier
        // at index 2 is enough to make it false.
        assertTrue(RitualSiteBuilder.isAltar(level, top));
        assertFalse(RitualSiteBuilder.isAltar(level, top.m_7494_()));
        level.m_7731_(RitualSiteBuilder.brazierPositions(c)[2], Blocks.f_50016_.m_49966_(), 3);
        assertFalse(RitualSiteBuilder.isAltar(level, top));
    }

    @Test
    void graveHasPathPlotAndNamedSign() {
        // The grave is built at fixed coordinates, not around an origin: a path at y 4 runs along
        // x 0 from z 0 to -28, a three-wide plot lies at y 3 on z -30 and -31, and the sign at 0 4
        // -30 is checked for "RIP" and the name given.
        GraveBuilder.build(level, "Steve");
        for (int z = 0; z >= -28; z--) assertBlock(Blocks.f_50350_, new BlockPos(0, 4, z));
        for (int dx = -1; dx <= 1; dx++) {
            assertBlock(Blocks.f_50546_, new BlockPos(dx, 3, -30));
            assertBlock(Blocks.f_50546_, new BlockPos(dx, 3, -31));
        }
        SignBlockEntity sign = assertInstanceOf(SignBlockEntity.class, level.m_7702_(new BlockPos(0, 4, -30)));
        assertEquals("RIP", sign.m_277157_(true).m_276945_(0, false).getString());
        assertEquals("Steve", sign.m_277157_(true).m_276945_(1, false).getString());
    }

    @Test
    void aftermathRoomAndFireAreBuiltAndClearedExactly() {
        BlockPos center = new BlockPos(300, 100, 300);
        // The room's floor is one below the centre, its roof eleven above, a wall stands 10 out on
        // x, and 9 10 -9 lies inside.
        AftermathBuilder.buildDarkRoom(level, center);
        assertBlock(Blocks.f_50730_, center.m_6625_(1));            // floor
        assertBlock(Blocks.f_50730_, center.m_7918_(10, 5, 0));     // wall
        assertBlock(Blocks.f_50730_, center.m_6630_(11));           // roof
        assertBlock(Blocks.f_50016_, center.m_7918_(9, 10, -9));    // inside
        // Clearing also empties the opposite corner region at -10 5 10, not just the spots checked
        // during the build.
        AftermathBuilder.clearDarkRoom(level, center);
        assertBlock(Blocks.f_50016_, center.m_6625_(1));
        assertBlock(Blocks.f_50016_, center.m_7918_(-10, 5, 10));

        BlockPos spawn = new BlockPos(-200, 64, -200);
        // Every fire returned must lie within 14 blocks of the spawn on both x and z, and the
        // block under it is checked too.
        List<BlockPos> fires = AftermathBuilder.scatterFire(level, spawn);
        assertFalse(fires.isEmpty());
        for (BlockPos p : fires) {
            assertBlock(Blocks.f_50083_, p);
            assertTrue(Math.abs(p.m_123341_() - spawn.m_123341_()) <= 14 && Math.abs(p.m_123343_() - spawn.m_123343_()) <= 14);
            assertFalse(level.m_8055_(p.m_7495_()).m_60795_());
        }
        // One fire spot is overwritten before clearing; clearFire leaves that block as it is and
        // empties the other returned spots.
        BlockPos replaced = fires.get(0);
        level.m_7731_(replaced, Blocks.f_50069_.m_49966_(), 3);
        AftermathBuilder.clearFire(level, fires);
        assertBlock(Blocks.f_50069_, replaced);
        for (BlockPos p : fires.subList(1, fires.size())) assertBlock(Blocks.f_50016_, p);
    }
}
