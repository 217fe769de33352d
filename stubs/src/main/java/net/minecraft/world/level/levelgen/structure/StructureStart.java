// Stand-in for Minecraft's StructureStart: only what the mod calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
