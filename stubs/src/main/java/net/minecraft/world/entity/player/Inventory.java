// Stand-in for Minecraft's Inventory: a player's 36 item slots, the selected hotbar slot and the offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    ItemStack offhand = ItemStack.f_41583_;
    int selected;

    ItemStack selectedItem() {
        return items.get(selected);
    }

    /** Puts the stack into the selected slot if empty, else the first empty slot; false when full. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // Never merges into a matching stack, unlike Minecraft, which fills those first.
        int slot = items.get(selected).m_41619_() ? selected : -1;
        for (int i = 0; i < items.size() && slot < 0; i++) {
            if (items.get(i).m_41619_()) {
                slot = i;
            }
        }
        if (slot < 0) {
            return false;
        }
        items.set(slot, stack.m_41777_());
        stack.m_41764_(0);
        return true;
    }
}
