// Stand-in for Minecraft's LivingEntity: health, effects, attributes, equipment and falling of a living thing.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private int invulnerableTime;
    /** The amount of the last hit that landed, which a hit within the cooldown must exceed. */
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    private float maxUpStep = 0.6f;
    private boolean swinging;
    private int swingTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.health = m_21233_();
    }

    // ---- ticking: base tick, effects, then movement (aiStep)

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            // a client copy only animates: place, turn, motion and data come from its server entity
            double dx = m_20185_() - f_19854_;
            double dz = m_20189_() - f_19856_;
            f_267362_.update((float) Math.min(Math.sqrt(dx * dx + dz * dz) * 4.0, 1.0), 0.4f);
            return;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        tickEffects();
        // A fixed six-tick swing; Minecraft lengthens or shortens it with haste and mining
        // fatigue.
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        double oldX = m_20185_();
        double oldZ = m_20189_();
        m_8107_();
        double dx = m_20185_() - oldX;
        double dz = m_20189_() - oldZ;
        f_267362_.update((float) Math.min(Math.sqrt(dx * dx + dz * dz) * 4.0, 1.0), 0.4f);
    }

    /** Falls under gravity unless told otherwise, then moves by the motion, which slows by friction. */
    public void m_8107_() {
        if (!m_6084_()) {
            return;
        }
        if (!m_20068_() && !noPhysics && !f_19794_) {
            m_20256_(m_20184_().m_82520_(0.0, -0.08, 0.0));
        }
        Vec3 motion = m_20184_();
        if (motion.f_82479_ != 0.0 || motion.f_82480_ != 0.0 || motion.f_82481_ != 0.0) {
            move(motion);
        }
        // Fixed ground friction here, 0.6 × 0.91 as for ordinary blocks; Minecraft reads the block
        // underfoot, so ice slides further.
        float friction = m_20096_() ? 0.546f : 0.91f;
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction);
    }

    private void tickEffects() {
        activeEffects.values().removeIf(effect -> !effect.m_19552_(this));
    }

    // ---- health and damage

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0f, Math.min(health, m_21233_()));
    }

    /** getAbsorptionAmount: nothing here grants absorption hearts, so there are none to use up. */
    public float m_6103_() {
        return 0.0f;
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0f;
    }

    /** Takes damage: events first, then the health drop, then death at zero. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().m_5776_()) {
            return false; // damage is the server's
        }
        boolean bypass = source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
        if (m_20147_() && !bypass) {
            return false;
        }
        if (m_213877_() || dead || health <= 0.0f) {
            return false;
        }
        // within the first half of the hurt cooldown only what a hit exceeds the last one by lands
        boolean cooling = invulnerableTime > 10 && !bypass;
        if (cooling && amount <= lastHurt) {
            return false;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, cooling ? amount - lastHurt : amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0f) {
            return false;
        }
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0.0f) {
            return false;
        }
        if (!cooling) {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        f_19864_ = true;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
        }
        // Health drops by the full amount here; Minecraft first takes off armour, enchantment
        // protection, resistance and absorption.
        m_21153_(health - damage.getAmount());
        if (health <= 0.0f) {
            m_6667_(source);
        }
        return true;
    }

    /** Dies: unless an event listener cancels it (and keeps it alive), the entity is removed as killed. */
    public void m_6667_(DamageSource source) {
        if (dead) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (health <= 0.0f) {
                health = 1.0f;
            }
            return;
        }
        dead = true;
        if (!(this instanceof net.minecraft.world.entity.player.Player)) {
            // Removed at once here; Minecraft drops the loot and keeps a dead mob for a
            // twenty-tick death animation before removal.
            m_142687_(RemovalReason.KILLED);
        }
    }

    /** Alive again at full health with no effects, as a respawned player is (the stand-in keeps the same object). */
    public void revive() {
        dead = false;
        invulnerableTime = 0;
        activeEffects.clear();
        m_21153_(m_21233_());
    }

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    // ---- attributes

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    // ---- effects

    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            return true;
        }
        return old.m_19558_(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    // ---- equipment

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** Starts the arm swing of the given hand. */
    public void m_6674_(InteractionHand hand) {
        // The hand is ignored here; Minecraft records which arm swings.
        swinging = true;
        swingTime = 0;
    }

    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }

    /** Gets off and stands where the vehicle puts its riders down. */
    @Override
    public void m_8127_() {
        Entity vehicle = m_20202_();
        super.m_8127_();
        if (vehicle != null) {
            Vec3 spot = vehicle.m_7688_(this);
            m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        }
    }

    // ---- looks and senses

    @Override
    public void m_5616_(float yHeadRot) {
        f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        f_20883_ = yBodyRot;
    }

    /** Line of sight: nothing but air-like blocks between the two pairs of eyes. */
    public boolean m_142582_(Entity other) {
        // No distance limit here; Minecraft also gives false when the eyes are more than 128
        // blocks apart.
        if (other.m_9236_() != m_9236_()) {
            return false;
        }
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                .m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public boolean m_5803_() {
        return m_20089_() == Pose.SLEEPING;
    }

    /** startSleeping: lies down on the bed at pos. */
    public void m_5802_(net.minecraft.core.BlockPos pos) {
        // Only place, pose and motion are set here; Minecraft also records the sleeping position
        // and marks the bed occupied.
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.6875, pos.m_123343_() + 0.5);
        m_20124_(Pose.SLEEPING);
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
    }

    public void m_274367_(float maxUpStep) {
        this.maxUpStep = maxUpStep;
    }

    @Override
    public boolean m_6094_() {
        // Minecraft also gives false while the entity is on a climbable block; this stub does not
        // check that.
        return m_6084_() && !m_5833_();
    }

    protected void m_6138_() {
    }

    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return net.minecraft.sounds.SoundEvents.f_11915_;
    }

    protected SoundEvent m_5592_() {
        return net.minecraft.sounds.SoundEvents.f_11912_;
    }
}
