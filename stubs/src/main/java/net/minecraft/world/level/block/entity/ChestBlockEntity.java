// Stand-in for Minecraft's ChestBlockEntity: only what the mod calls, with plain behaviour.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity {
}
