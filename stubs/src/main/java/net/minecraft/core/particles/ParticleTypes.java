// Stand-in for Minecraft's ParticleTypes: only what the mod calls, with plain behaviour.
package net.minecraft.core.particles;

public class ParticleTypes {
}
