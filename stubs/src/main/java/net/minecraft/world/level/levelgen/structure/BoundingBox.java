// Stand-in for Minecraft's BoundingBox: only what the mod calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}
