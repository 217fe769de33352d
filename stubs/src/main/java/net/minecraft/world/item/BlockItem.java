// Stand-in for Minecraft's BlockItem: only what the mod calls, with plain behaviour.
package net.minecraft.world.item;

public class BlockItem {
}
