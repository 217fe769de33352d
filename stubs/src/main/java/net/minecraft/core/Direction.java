// Stand-in for Minecraft's Direction: only what the mod calls, with plain behaviour.
package net.minecraft.core;

public enum Direction {
}
