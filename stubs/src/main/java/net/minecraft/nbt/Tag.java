// Stand-in for Minecraft's Tag: only what the mod calls, with plain behaviour.
package net.minecraft.nbt;

public interface Tag {
}
