// Stand-in for Minecraft's FloatGoal: a mob in water or lava keeps swimming up.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return !mob.m_9236_().m_6425_(mob.m_20183_()).m_76178_();
    }

    /** Jumps in the liquid (an upward push of 0.04 a tick) four ticks in five. */
    @Override
    public void tick() {
        if (mob.m_217043_().m_188501_() < 0.8F) {
            // Pushes the mob directly; Minecraft jumps through the jump control.
            mob.m_20256_(mob.m_20184_().m_82520_(0.0, 0.04, 0.0));
        }
    }
}
