// Stand-in for Minecraft's Block: only what the mod calls, with plain behaviour.
package net.minecraft.world.level.block;

public class Block {
}
