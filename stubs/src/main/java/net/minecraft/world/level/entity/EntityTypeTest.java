// Stand-in for Minecraft's EntityTypeTest: only what the mod calls, with plain behaviour.
package net.minecraft.world.level.entity;

public interface EntityTypeTest {
}
