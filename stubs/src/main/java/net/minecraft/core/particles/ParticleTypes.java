// Stand-in for Minecraft's ParticleTypes: the vanilla particle types the mod sends, registered by id.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("angry_villager");
    public static final SimpleParticleType f_123746_ = register("soul_fire_flame");
    public static final SimpleParticleType f_123755_ = register("large_smoke");
    public static final SimpleParticleType f_123762_ = register("smoke");
    public static final SimpleParticleType f_123769_ = register("splash");
    public static final SimpleParticleType f_123777_ = register("poof");
    public static final SimpleParticleType f_123783_ = register("white_ash");
    public static final SimpleParticleType f_123795_ = register("bubble");
    public static final SimpleParticleType f_123797_ = register("soul");
    public static final SimpleParticleType f_123804_ = register("dripping_water");
    public static final SimpleParticleType f_123810_ = register("end_rod");
    public static final SimpleParticleType f_175834_ = register("glow");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String id) {
        return BuiltInRegistries.PARTICLE_TYPE.register(new ResourceLocation(id), new SimpleParticleType(false));
    }
}
