// Stand-in for Minecraft's GameRules: only what the mod calls, with plain behaviour.
package net.minecraft.world.level;

public class GameRules {
}
