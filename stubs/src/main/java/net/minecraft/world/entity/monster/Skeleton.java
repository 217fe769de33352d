// Stand-in for Minecraft's Skeleton: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.monster;

public class Skeleton {
}
