// Stand-in for Minecraft's Tiers: only what the mod calls, with plain behaviour.
package net.minecraft.world.item;

public enum Tiers {
}
