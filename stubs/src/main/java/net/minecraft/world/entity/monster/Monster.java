// Stand-in for Minecraft's Monster: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.monster;

public class Monster {
}
