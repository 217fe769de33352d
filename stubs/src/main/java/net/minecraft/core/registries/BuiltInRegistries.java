// Stand-in for Minecraft's BuiltInRegistries: the game's own registries of blocks and particle types.
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(Registries.f_256890_);

    static {
        // Filling: the vanilla blocks and particle types register themselves when their classes load.
        try {
            MethodHandles.lookup().ensureInitialized(Blocks.class);
            MethodHandles.lookup().ensureInitialized(ParticleTypes.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private BuiltInRegistries() {
    }
}
