// Stand-in for Minecraft's BlockHitResult: only what the mod calls, with plain behaviour.
package net.minecraft.world.phys;

public class BlockHitResult {
}
