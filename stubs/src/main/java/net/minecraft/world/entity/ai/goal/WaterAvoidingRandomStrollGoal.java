// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: now and then walks to a random dry spot within 10 blocks.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    /** On average one stroll every 120 ticks of idling. */
    private static final int INTERVAL = 120;
    private static final int RANGE = 10;

    protected final PathfinderMob mob;
    private final double speedModifier;
    private BlockPos wanted;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        RandomSource random = mob.m_217043_();
        if (random.m_188503_(INTERVAL) != 0) {
            return false;
        }
        // Minecraft searches for a reachable land position, possibly at another height; here the
        // spot keeps the mob's height and need only hold no fluid.
        BlockPos pos = BlockPos.m_274561_(
                mob.m_20185_() + random.m_188503_(2 * RANGE + 1) - RANGE,
                mob.m_20186_(),
                mob.m_20189_() + random.m_188503_(2 * RANGE + 1) - RANGE);
        if (!mob.m_9236_().m_6425_(pos).m_76178_()) {
            return false;
        }
        wanted = pos;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.m_21573_().m_26571_();
    }

    @Override
    public void start() {
        mob.m_21573_().m_26519_(wanted.m_123341_() + 0.5, wanted.m_123342_(), wanted.m_123343_() + 0.5, speedModifier);
    }

    @Override
    public void stop() {
        mob.m_21573_().m_26573_();
    }
}
