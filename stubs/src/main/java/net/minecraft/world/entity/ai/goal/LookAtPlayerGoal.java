// Stand-in for Minecraft's LookAtPlayerGoal: now and then has the mob look at the nearest entity of a kind for 2-4 s.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    private static final float PROBABILITY = 0.02F;

    protected final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    private LivingEntity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.m_217043_().m_188501_() >= PROBABILITY) {
            return false;
        }
        lookAt = mob.m_5448_();
        if (lookAt == null) {
            double nearest = lookDistance * lookDistance;
            for (LivingEntity candidate : mob.m_9236_().m_45976_(lookAtType,
                    mob.m_20191_().m_82377_(lookDistance, 3.0, lookDistance))) {
                double distance = mob.m_20280_(candidate);
                if (candidate != mob && distance <= nearest) {
                    nearest = distance;
                    lookAt = candidate;
                }
            }
        }
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt.m_6084_() && mob.m_20280_(lookAt) <= lookDistance * lookDistance && lookTime > 0;
    }

    @Override
    public void start() {
        lookTime = 40 + mob.m_217043_().m_188503_(40);
    }

    @Override
    public void stop() {
        lookAt = null;
    }

    @Override
    public void tick() {
        mob.m_21563_().m_24946_(lookAt.m_20185_(), lookAt.m_146892_().f_82480_, lookAt.m_20189_());
        lookTime--;
    }
}
