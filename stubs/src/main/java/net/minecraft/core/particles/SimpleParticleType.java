// Stand-in for Minecraft's SimpleParticleType: only what the mod calls, with plain behaviour.
package net.minecraft.core.particles;

public class SimpleParticleType {
}
