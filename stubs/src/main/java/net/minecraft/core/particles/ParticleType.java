// Stand-in for Minecraft's ParticleType: only what the mod calls, with plain behaviour.
package net.minecraft.core.particles;

public class ParticleType {
}
