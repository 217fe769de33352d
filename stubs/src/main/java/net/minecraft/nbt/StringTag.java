// Stand-in for Minecraft's StringTag: only what the mod calls, with plain behaviour.
package net.minecraft.nbt;

public class StringTag {
}
