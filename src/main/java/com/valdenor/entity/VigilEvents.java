package com.valdenor.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Vigil sightings: a brief particle puff and an ambient sound at a random spot on the surface
 * around a player.
 */
public final class VigilEvents {

    private static final double MIN_DIST = 14.0;
    private static final double MAX_DIST = 26.0;

    private VigilEvents() {}

    /**
     * Pick a random surface spot {@link #MIN_DIST}–{@link #MAX_DIST} blocks from {@code player} and play
     * the sighting there.
     *
     * @return true if the effect played, false if the surface height was out of bounds
     */
    public static boolean tryAt(ServerLevel level, ServerPlayer player) {
        RandomSource rng = level.m_213780_();
        double angle = rng.m_188500_() * Math.PI * 2;
        // Distance is uniform on 14 to 26 blocks; for example a draw of 0.25 gives 17.
        double dist  = MIN_DIST + rng.m_188500_() * (MAX_DIST - MIN_DIST);
        // The (int) cast truncates toward zero, so negative coordinates round toward the origin by
        // up to one block.
        int x = (int) (player.m_20185_() + Math.cos(angle) * dist);
        int z = (int) (player.m_20189_() + Math.sin(angle) * dist);

        // The heightmap gives the first free Y above the surface, ignoring leaves, so the effect
        // sits on the ground under tree canopies.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Rejects columns at the build floor or within two blocks of the build ceiling, which
        // includes columns with no surface at all.
        if (y <= level.m_141937_() + 1 || y >= level.m_151558_() - 2) return false;

        // Particle puff and sound at the chosen spot.
        level.m_8767_(ParticleTypes.f_123746_, x + 0.5, y + 0.2, z + 0.5, 14, 0.4, 1.6, 0.4, 0.02);
        level.m_8767_(ParticleTypes.f_175834_, x + 0.5, y + 0.1, z + 0.5, 5, 0.2, 0.1, 0.2, 0.01);
        level.m_6263_(null, x + 0.5, y, z + 0.5,
            SoundEvents.f_12404_, SoundSource.AMBIENT, 2.2f, 0.5f + rng.m_188501_() * 0.3f);
        return true;
    }
}
