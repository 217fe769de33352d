// Stand-in for Minecraft's Path: a navigation's way to one block, a single straight leg here.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final BlockPos target;
    private boolean done;

    public Path(BlockPos target) {
        this.target = target;
    }

    /** Marks the end block reached. */
    public void advance() {
        done = true;
    }

    /** isDone */
    public boolean m_77392_() {
        return done;
    }

    /** getNextEntityPos: where the entity stands when on the next node (the block's centre for a one-wide mob). */
    public Vec3 m_77380_(Entity entity) {
        double offset = (int) (entity.m_20205_() + 1.0F) * 0.5;
        return new Vec3(target.m_123341_() + offset, target.m_123342_(), target.m_123343_() + offset);
    }
}
