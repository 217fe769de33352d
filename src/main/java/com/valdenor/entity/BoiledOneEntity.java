/*
 * Drives a monster that chases its target for a fixed time, then stands still on a ring 25 to 40
 * blocks away and teleports whenever the player comes close, walks far off, or looks away after
 * having looked. Server ticks resolve a target, vanish the entity if none is within range, and
 * dispatch to the chase or watch routine by a synced state value that setState, the puppet hooks
 * and the client share. A static per-player registry allows one live instance per player: spawnAt
 * claims the slot and removal releases it. Only damage in one tag is accepted, and it makes no
 * ambient or hurt sound.
 */
package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Puppetable;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

/**
 * The Boiled One: chases its target for a while, then switches to watching from a ring around
 * them, relocating when approached, left far behind, or looked away from. It opens doors in pursuit.
 */
public class BoiledOneEntity extends Monster implements Puppetable {

    /**
     * Shared across all instances; spawnAt claims a player's slot and the removal override frees
     * it.
     */
    private static final PlayerSingleton<BoiledOneEntity> SINGLETON = new PlayerSingleton<>();

    public enum State { CHASE, WATCH }

    /**
     * Holds the State ordinal, so reordering the enum changes what stored and puppet indices mean.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE = SynchedEntityData
            .m_135353_(BoiledOneEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDimensions DIMS = EntityDimensions.m_20395_(0.8F, 2.4F);

    // Tuning.
    /** A chase that runs this long (~20s) turns into the watch state. */
    private static final int CHASE_DURATION = 8 * 50;
    private static final double CHASE_SPEED = 1.45;
    private static final double ATTACK_REACH = 2.3;
    private static final float ATTACK_DAMAGE = 11.0F;
    private static final int ATTACK_COOLDOWN = 30;
    /** Watch ring: how far it stands from the player when it reappears (blocks). */
    private static final double RING_MIN = 25.0;
    private static final double RING_MAX = 40.0;
    /** If the player gets this close while watching, it blinks to another ring. */
    private static final double TOO_CLOSE = 9.0;
    /** If the player walks off this far while watching, it moves in. */
    private static final double TOO_FAR = 60.0;
    private static final int RELOCATE_COOLDOWN = 40;
    /** View-dot above which the player is "looking at" it. */
    private static final double LOOK_DOT = 0.55;
    /** Beyond this it gives up and vanishes. */
    private static final double GIVE_UP_DISTANCE = 140.0;

    /**
     * Counts ticks since the last real state change; setState zeroes it, and tickChase compares it
     * with CHASE_DURATION.
     */
    private int stateTicks;
    private int repathCooldown;
    private int attackCooldown;
    private int relocateCooldown;
    /**
     * The previous tick's look result, so watch relocates only on a change from looked-at to not
     * looked-at.
     */
    private boolean wasWatched;
    /**
     * Whom it currently hunts; target() may replace it with the nearest eligible player.
     */
    private UUID targetUuid;
    /**
     * The player whose singleton slot this instance holds, set only by spawnAt and kept even if
     * targetUuid changes later.
     */
    private UUID claimedForPlayer;

    public BoiledOneEntity(EntityType<? extends BoiledOneEntity> type, Level level) {
        super(type, level);
        m_274367_(1.2F);
        // A path cost of 0 for water, water edges and closed wooden doors lets the pathfinder
        // route through them as freely as open ground.
        m_21441_(BlockPathTypes.WATER, 0.0F);
        m_21441_(BlockPathTypes.WATER_BORDER, 0.0F);
        m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0F);
    }

    /** Which fluid surfaces it can stand on. */
    @Override
    public boolean m_203441_(FluidState state) {
        return state.m_205070_(FluidTags.f_13131_);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // New instances start in CHASE because the synced default is its ordinal.
        f_19804_.m_135372_(DATA_STATE, State.CHASE.ordinal());
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return DIMS;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 120.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22281_, ATTACK_DAMAGE);
    }

    // ── Singleton per player ──────────────────────────────────────────────────

    public static boolean canSpawnSingleton(UUID player) {
        return SINGLETON.canSpawnFor(player);
    }

    public State getState() {
        // Indexes values() by the stored ordinal, so any stored value must stay within the enum's
        // range.
        return State.values()[f_19804_.m_135370_(DATA_STATE)];
    }

    private void setState(State s) {
        // Writing the same state again leaves stateTicks running, so repeated calls do not restart
        // the chase timer.
        if (getState() != s) {
            f_19804_.m_135381_(DATA_STATE, s.ordinal());
            stateTicks = 0;
        }
    }

    // ── AI ────────────────────────────────────────────────────────────────────

    @Override
    protected void m_8099_() {
        // Opens wooden doors in pursuit.
        f_21345_.m_25352_(0, new OpenDoorGoal(this, true));
        if (m_21573_() instanceof GroundPathNavigation nav) {
            nav.m_26477_(true);
        }
    }

    // ── Invulnerability ───────────────────────────────────────────────────────

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Ignores all damage outside this tag.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Frees the player's slot only on the server, only when the removal reason's flag is set,
        // and only for instances that spawnAt registered.
        if (!m_9236_().m_5776_() && reason.m_146965_() && claimedForPlayer != null) {
            SINGLETON.release(claimedForPlayer);
        }
        super.m_142687_(reason);
    }

    // ── Spawn ─────────────────────────────────────────────────────────────────

    public static BoiledOneEntity spawnAt(ServerLevel level, double x, double y, double z,
                                          ServerPlayer target) {
        // Returns null when the player already has a live instance, so callers must handle no
        // spawn.
        if (!canSpawnSingleton(target.m_20148_())) {
            return null;
        }
        BoiledOneEntity b = new BoiledOneEntity(ModEntityTypes.BOILED_ONE.get(), level);
        b.m_6034_(x, y, z);
        b.targetUuid = target.m_20148_();
        // Faces the target: for a target 5 blocks straight along +z, atan2(5, 0) is 90°, minus 90
        // gives yaw 0, which faces +z.
        float yaw = (float) (Math.toDegrees(Math.atan2(target.m_20189_() - z, target.m_20185_() - x)) - 90.0);
        b.m_146922_(yaw);
        b.f_19859_ = yaw;
        b.m_5618_(yaw);
        b.m_5616_(yaw);
        level.m_7967_(b);
        // The claim is recorded only after the entity is added to the level.
        b.claimedForPlayer = target.m_20148_();
        SINGLETON.claim(target.m_20148_(), b);
        return b;
    }

    private ServerPlayer target(ServerLevel level) {
        if (targetUuid != null) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(targetUuid);
            // The stored target is kept only while it passes the same three checks the fallback
            // search applies.
            if (p != null && p.m_6084_() && !p.m_7500_() && !p.m_5833_()) {
                return p;
            }
        }
        // Target gone: acquire the nearest eligible player.
        Player near = level.m_5788_(m_20185_(), m_20186_(), m_20189_(), GIVE_UP_DISTANCE,
                entity -> entity instanceof Player pl && pl.m_6084_() && !pl.m_7500_() && !pl.m_5833_());
        if (near instanceof ServerPlayer sp) {
            targetUuid = sp.m_20148_();
            return sp;
        }
        return null;
    }

    @Override
    public void m_8119_() {
        // While puppeted on the server, the PuppetControl driver owns it; only a free roamer
        // runs the brain below.
        if (!m_9236_().m_5776_() && PuppetControl.isPuppet(this)) {
            // Returning before super.tick() means a puppet gets no vanilla update here, and its
            // counters freeze.
            return;
        }
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level) || !m_6084_()) {
            return;
        }
        stateTicks++;
        if (repathCooldown > 0) repathCooldown--;
        if (attackCooldown > 0) attackCooldown--;

        ServerPlayer target = target(level);
        // Having no target or being more than 140 blocks away both end it; vanish discards it, and
        // discarding goes through the removal override, which frees the claim.
        if (target == null || m_20270_(target) > GIVE_UP_DISTANCE) {
            vanish(level);
            return;
        }
        m_21563_().m_24960_(target, 45.0F, 45.0F);

        // This counts down after the vanish check, so it only runs while a target exists.
        if (relocateCooldown > 0) relocateCooldown--;
        if (getState() == State.CHASE) {
            tickChase(level, target);
        } else {
            tickWatch(level, target);
        }
    }

    // ── WATCH: it stands still and cannot be seen moving ──────────────────────

    private void tickWatch(ServerLevel level, ServerPlayer target) {
        // Never moves under its own power from here.
        m_21573_().m_26573_();
        // Keeps vertical velocity so it still falls, but zeroes horizontal motion each tick.
        m_20334_(0, m_20184_().f_82480_, 0);
        m_21563_().m_24960_(target, 30.0F, 30.0F);

        double distance = m_20270_(target);
        // Being too close ignores the relocate cooldown; the other two triggers wait for it to
        // reach 0.
        if (distance < TOO_CLOSE) {
            poof(level);
            relocate(level, target);
            return;
        }
        if (relocateCooldown == 0 && distance > TOO_FAR) {
            relocate(level, target);
            return;
        }
        // Once the player stops looking at it, it re-plants elsewhere.
        boolean watched = isLookedAt(target);
        if (wasWatched && !watched && relocateCooldown == 0) {
            relocate(level, target);
        }
        wasWatched = watched;
    }

    /** True when the player is facing it (roughly) with a clear line of sight. */
    private boolean isLookedAt(ServerPlayer player) {
        if (!player.m_142582_(this)) {
            return false;
        }
        Vec3 toMe = m_20182_().m_82520_(0, m_20206_() * 0.7, 0)
                .m_82546_(player.m_146892_());
        // Within 0.1 blocks (squared length under 0.01), the direction is undefined, so this case
        // counts as looking.
        if (toMe.m_82556_() < 0.01) {
            return true;
        }
        Vec3 look = player.m_20252_(1.0F);
        // A dot of 0.55 means the view direction is within about 56.6° of the line to a point 70%
        // up its height.
        return look.m_82526_(toMe.m_82541_()) > LOOK_DOT;
    }

    /** Teleports it to a fresh ring around the player. */
    private void relocate(ServerLevel level, ServerPlayer target) {
        // The cooldown and look flag reset even if all 12 attempts fail and it stays where it is.
        relocateCooldown = RELOCATE_COOLDOWN;
        wasWatched = false;
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = f_19796_.m_188500_() * Math.PI * 2.0;
            double dist = RING_MIN + f_19796_.m_188500_() * (RING_MAX - RING_MIN);
            double x = target.m_20185_() + Math.cos(angle) * dist;
            double z = target.m_20189_() + Math.sin(angle) * dist;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x),
                    (int) Math.floor(z));
            // Rejects columns whose surface is more than 24 blocks above or below the target; for
            // example, ground at 90 with the player at 64 is skipped.
            if (Math.abs(y - target.m_20186_()) > 24) continue;

            m_6021_(x, y, z);
            float yaw = (float) (Math.toDegrees(Math.atan2(target.m_20189_() - z, target.m_20185_() - x)) - 90.0);
            m_146922_(yaw);
            f_19859_ = yaw;
            m_5618_(yaw);
            m_5616_(yaw);
            return;
        }
    }

    private void poof(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.2, m_20189_(), 20,
                0.4, 0.8, 0.4, 0.02);
    }

    /** Chasing: paths to the target and strikes when in reach. */
    private void tickChase(ServerLevel level, ServerPlayer target) {
        // A repath every 4 ticks: the counter is set to 4 and ticks 3, 2, 1, 0 before the next
        // repath.
        if (repathCooldown == 0) {
            m_21573_().m_5624_(target, CHASE_SPEED);
            repathCooldown = 4;
        }
        m_21573_().m_26517_(CHASE_SPEED);

        // A hit needs reach 2.3 or less, line of sight and an expired cooldown, which allows at
        // most one hit per 30 ticks.
        if (attackCooldown == 0 && m_20270_(target) <= ATTACK_REACH && m_142582_(target)) {
            target.m_6469_(level.m_269111_().m_269333_(this), ATTACK_DAMAGE);
            attackCooldown = ATTACK_COOLDOWN;
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.SQUEEZE.get(), SoundSource.HOSTILE, 1.3F, 0.7F);
        }

        // After 400 ticks, it switches to WATCH, which resets stateTicks, then relocate puts it on
        // the ring with a 40-tick cooldown.
        if (stateTicks >= CHASE_DURATION) {
            poof(level);
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.TELEPORT_AWAY.get(),
                    SoundSource.HOSTILE, 1.2F, 0.6F);
            m_21573_().m_26573_();
            setState(State.WATCH);
            relocate(level, target);
        }
    }

    private void vanish(ServerLevel level) {
        // Uses the same particles as poof with 25 instead of 20, and then removes the entity.
        level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.2, m_20189_(), 25,
                0.4, 0.8, 0.4, 0.02);
        m_146870_();
    }

    // ── Sounds ────────────────────────────────────────────────────────────────

    @Override
    protected SoundEvent m_7515_() {
        // Silent on its own.
        return null;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // Returns null, like the ambient sound, so taking damage is silent too.
        return null;
    }

    /**
     * As a puppet, each slot is one of its states.
     */
    @Override
    public String[] puppetPoses() {
        // Names come out in ordinal order, so pose index i matches the index setPuppetPose takes.
        State[] values = State.values();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = values[i].name();
        return names;
    }

    @Override
    public void setPuppetPose(int index) {
        State[] values = State.values();
        // The bounds check stops an out-of-range ordinal from reaching the array index in
        // getState.
        if (index < 0 || index >= values.length) return;
        // Only the synced state changes; target and cooldowns are left as they are.
        f_19804_.m_135381_(DATA_STATE, index);
    }
}
