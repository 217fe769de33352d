// Stand-in for Minecraft's Entity: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity;

public class Entity {
}
