// Stand-in for Minecraft's Creeper: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.monster;

public class Creeper {
}
