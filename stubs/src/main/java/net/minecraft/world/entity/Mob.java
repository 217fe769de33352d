// Stand-in for Minecraft's Mob: a living entity with goal and target selectors, navigation, controls and a target.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.material.FluidState;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    private final LookControl lookControl;
    private final MoveControl moveControl;
    private final PathNavigation navigation;
    private LivingEntity target;
    private boolean persistenceRequired;
    private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.navigation = m_6037_(level);
        if (level != null && !level.m_5776_()) {
            m_8099_();
        }
    }

    protected void m_8099_() {
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    /** On the server: target selector, goal selector, navigation, then the move and look controls. */
    @Override
    public void m_8107_() {
        if (m_6084_() && !m_9236_().m_5776_()) {
            // Both selectors make a full pass every tick here; Minecraft does that every other
            // tick and between those only ticks the running goals.
            f_21346_.m_25373_();
            f_21345_.m_25373_();
            navigation.m_7638_();
            moveControl.m_8126_();
            lookControl.m_8128_();
        }
        super.m_8107_();
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public MoveControl m_21566_() {
        return moveControl;
    }

    public LookControl m_21563_() {
        return lookControl;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public boolean m_21532_() {
        return persistenceRequired;
    }

    public float m_21439_(BlockPathTypes type) {
        Float malus = pathfindingMalus.get(type);
        return malus != null ? malus : type.m_77124_();
    }

    public void m_21441_(BlockPathTypes type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    public boolean m_203441_(FluidState fluid) {
        return false;
    }

    /** Vanilla mobs without a voice have no ambient sound. */
    protected SoundEvent m_7515_() {
        return null;
    }
}
