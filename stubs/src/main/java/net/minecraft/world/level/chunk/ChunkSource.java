// Stand-in for Minecraft's ChunkSource: what a level's chunks come from; here only the light engine.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    /** getLightEngine */
    public LevelLightEngine m_7827_() {
        return lightEngine;
    }
}
