// Stand-in for Minecraft's GameType: only what the mod calls, with plain behaviour.
package net.minecraft.world.level;

public enum GameType {
}
