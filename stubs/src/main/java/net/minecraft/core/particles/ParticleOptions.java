// Stand-in for Minecraft's ParticleOptions: a particle type plus whatever data it carries.
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** getType */
    ParticleType<?> m_6012_();
}
