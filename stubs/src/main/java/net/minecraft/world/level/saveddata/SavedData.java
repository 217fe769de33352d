// Stand-in for Minecraft's SavedData: data a level keeps under a name; the host saves no world, so it lives as long as the level.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** save: writes the data into the tag. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty: the data has changed and is to be saved. */
    public void m_77762_() {
        dirty = true;
    }
}
