// Stand-in for Minecraft's LevelLightEngine: the stand-in computes no light, so rechecks only count.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    private int checks;

    /** checkBlock: asks for the light at a position to be recomputed. */
    public void m_7174_(BlockPos pos) {
        checks++;
    }

    public int checks() {
        return checks;
    }
}
