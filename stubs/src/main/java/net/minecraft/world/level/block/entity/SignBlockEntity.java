// Stand-in for Minecraft's SignBlockEntity: only what the mod calls, with plain behaviour.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity {
}
