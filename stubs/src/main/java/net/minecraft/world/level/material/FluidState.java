// Stand-in for Minecraft's FluidState: only what the mod calls, with plain behaviour.
package net.minecraft.world.level.material;

public class FluidState {
}
