// Stand-in for Minecraft's Villager: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.npc;

public class Villager {
}
