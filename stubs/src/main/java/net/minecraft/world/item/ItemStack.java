// Stand-in for Minecraft's ItemStack: only what the mod calls, with plain behaviour.
package net.minecraft.world.item;

public class ItemStack {
}
