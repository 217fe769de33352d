// Stand-in for Minecraft's FluidState: the fluid in a block (or none) and how high it stands.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(new Fluid("empty", Set.of()), 0.0F);
    public static final FluidState WATER_SOURCE = new FluidState(new Fluid("water", Set.of(FluidTags.f_13131_)), 8.0F / 9.0F);

    private final Fluid fluid;
    private final float height;

    private FluidState(Fluid fluid, float height) {
        this.fluid = fluid;
        this.height = height;
    }

    public Fluid getType() { return fluid; }

    /** isEmpty */
    public boolean m_76178_() { return this == EMPTY; }

    /** is (tag) */
    public boolean m_205070_(TagKey<Fluid> tag) { return fluid.tags().contains(tag); }

    /** getHeight: the fluid surface within the block, 0..1. */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        return !m_76178_() && level.m_6425_(pos.m_7494_()).fluid.equals(fluid) ? 1.0F : height;
    }
}
