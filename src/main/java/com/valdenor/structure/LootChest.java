package com.valdenor.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Places a chest whose inventory is pre-seeded with specific items.
 */
public final class LootChest {

    /**
     * Static helpers only; not instantiable.
     */
    private LootChest() {
    }

    /**
     * Place a chest at {@code pos} facing {@code facing} and stock it with {@code items}, one in
     * every third slot starting at slot 2; items that no longer fit are dropped.
     */
    public static void place(ServerLevel level, BlockPos pos, Direction facing, ItemStack... items) {
        // Any block already at pos is replaced, and its contents with it.
        level.m_7731_(pos, Blocks.f_50087_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, facing), 2);

        if (level.m_7702_(pos) instanceof ChestBlockEntity chest) {
            // Stagger the contents across slots so the loot is spread out rather than one clump.
            int slot = 2;
            for (ItemStack item : items) {
                // Slots used are 2, 5, 8, …; a 27-slot chest holds at most 9 items (slots 2..26),
                // and any further items are not placed.
                if (slot >= chest.m_6643_()) {
                    break;
                }
                // The stack given is the one stored, so callers should not reuse it.
                chest.m_6836_(slot, item);
                slot += 3;
            }
        }
    }
}
