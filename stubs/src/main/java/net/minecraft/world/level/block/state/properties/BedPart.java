// Stand-in for Minecraft's BedPart: only what the mod calls, with plain behaviour.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
}
