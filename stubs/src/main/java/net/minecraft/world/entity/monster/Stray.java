// Stand-in for Minecraft's Stray: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.monster;

public class Stray {
}
