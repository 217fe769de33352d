// Stand-in for Minecraft's Rarity: how rare an item is (the colour of its name).
package net.minecraft.world.item;

/**
 * Only two of Minecraft's four rarities; COMMON and RARE are absent.
 */
public enum Rarity {
    UNCOMMON,
    EPIC
}
