// Stand-in for Minecraft's Level: only what the mod calls, with plain behaviour.
package net.minecraft.world.level;

public class Level {
}
