// Stand-in for Minecraft's BlockPathTypes: kinds of block on a mob's way, with vanilla's default pathfinding malus.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    WATER(8.0F),
    WATER_BORDER(8.0F),
    DOOR_WOOD_CLOSED(-1.0F);

    private final float malus;

    BlockPathTypes(float malus) {
        this.malus = malus;
    }

    /** getMalus: the default cost (negative: never walked through). */
    public float m_77124_() {
        return malus;
    }
}
