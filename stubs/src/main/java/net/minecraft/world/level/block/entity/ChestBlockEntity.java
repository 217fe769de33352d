// Stand-in for Minecraft's ChestBlockEntity: a chest's 27 item slots.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        Arrays.fill(items, ItemStack.f_41583_);
    }

    /** getContainerSize */
    public int m_6643_() { return items.length; }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        // Stores the stack as given, while the real class also clamps its count.
        items[slot] = stack;
        m_6596_();
    }

    /** getItem */
    public ItemStack getItem(int slot) { return items[slot]; }
}
