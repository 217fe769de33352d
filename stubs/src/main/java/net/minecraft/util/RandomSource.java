// Stand-in for Minecraft's RandomSource: only what the mod calls, with plain behaviour.
package net.minecraft.util;

public interface RandomSource {
}
