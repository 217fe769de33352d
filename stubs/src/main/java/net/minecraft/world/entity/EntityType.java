// Stand-in for Minecraft's EntityType: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity;

public class EntityType {
}
