// Stand-in for Minecraft's LightBlock: an invisible block that only gives off light of a set level.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    /** LEVEL */
    public static final IntegerProperty f_153657_ = new IntegerProperty("level", 0, 15);

    public LightBlock(Properties properties) {
        // No waterlogged property, unlike Minecraft.
        super(properties.noCollission().replaceable(), f_153657_);
        registerDefaultState(m_49966_().m_61124_(f_153657_, 15));
    }
}
