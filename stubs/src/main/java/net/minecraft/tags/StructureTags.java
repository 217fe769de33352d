// Stand-in for Minecraft's StructureTags: only what the mod calls, with plain behaviour.
package net.minecraft.tags;

public class StructureTags {
}
