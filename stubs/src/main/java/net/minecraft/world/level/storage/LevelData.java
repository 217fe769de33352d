// Stand-in for Minecraft's LevelData: the saved facts of a world (here: whether it is hardcore).
package net.minecraft.world.level.storage;

public class LevelData {
    private final boolean hardcore;

    public LevelData(boolean hardcore) {
        this.hardcore = hardcore;
    }

    /** isHardcore */
    public boolean m_5466_() {
        return hardcore;
    }
}
