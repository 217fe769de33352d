// Stand-in for Minecraft's RandomSource: a seeded source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create: seeded from the clock. */
    static RandomSource m_216327_() {
        // Seeds from the clock alone, unlike Minecraft, which also mixes in a changing counter.
        return m_216335_(System.nanoTime());
    }

    /** create with a seed */
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int m_188503_(int bound) { return random.nextInt(bound); }
            @Override
            public float m_188501_() { return random.nextFloat(); }
            @Override
            public double m_188500_() { return random.nextDouble(); }
            @Override
            public boolean m_188499_() { return random.nextBoolean(); }
            @Override
            public void m_188584_(long seed) { random.setSeed(seed); }
        };
    }

    int m_188503_(int bound);

    float m_188501_();

    double m_188500_();

    boolean m_188499_();

    /** setSeed */
    void m_188584_(long seed);

    default int nextInt(int bound) { return m_188503_(bound); }

    default float nextFloat() { return m_188501_(); }
}
