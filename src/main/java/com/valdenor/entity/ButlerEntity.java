/*
 * Drives a hostile mob through a hand-written phase machine instead of vanilla targeting goals. On
 * each server tick that is not skipped for a puppet, it waits out any stand-off hold and then
 * dispatches on the current phase to the serve, strike, grab, bow or lookout handlers. Static
 * spawn helpers place a butler relative to a player, choose its starting phase, add it to the
 * level and claim that player's slot in a shared per-player cap; removal releases the slot again.
 * A strike hands off to a grab, where a GrabQte decides between an escape, a bow-out or a kill.
 * Two synced flags tell the client when the lookout and frozen poses apply.
 */
package com.valdenor.entity;

import com.valdenor.config.ModSettings;
import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreakDoorGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

/** The Butler: serve, stare-to-aggro, chase, QTE grab. */
public class ButlerEntity extends Monster {

    /**
     * Shared by every butler: it holds the per-player cap that spawns check and claim, and its
     * live instances are scanned by isDangerNear.
     */
    private static final PlayerSingleton<ButlerEntity> SINGLETON = new PlayerSingleton<>();
    /** Player this butler was assigned to at spawn, so despawning releases its cap slot. */
    private UUID claimedForPlayer;

    /**
     * Set only by spawnLookout and cleared when the lookout warning ends; both flags default to
     * false in m_8097_ and are read on the client through isLookoutActive and isFrozenPose.
     */
    private static final EntityDataAccessor<Boolean> DATA_LOOKOUT_ACTIVE =
            SynchedEntityData.m_135353_(ButlerEntity.class, EntityDataSerializers.f_135035_);
    /** Synced to the client; set while the lookout warning holds him still. */
    private static final EntityDataAccessor<Boolean> DATA_FROZEN_POSE =
            SynchedEntityData.m_135353_(ButlerEntity.class, EntityDataSerializers.f_135035_);

    private static final double SERVE_SPEED = 1.65;
    private static final double STRIKE_SPEED = 1.65;

    /**
     * One search radius for both the serve target and the chase target, so a player who gets
     * farther than this ends a strike on the next tick.
     */
    private static final double TARGET_RANGE = 64.0;
    private static final double OBSERVE_MAX_DISTANCE = 48.0;
    /**
     * Compared against the dot product of the player's unit view vector and the unit direction to
     * the butler, so a higher value means a narrower cone counts as looking at him.
     */
    private static final double OBSERVE_LOOK_DOT = 0.865;
    /**
     * A stare must last more than this many ticks while within STARE_TRIGGER_DISTANCE, so 71
     * qualifying ticks in a row are needed.
     */
    private static final int STARE_TRIGGER_TICKS = 70;
    private static final double STARE_TRIGGER_DISTANCE = 14.0;
    private static final double STRIKE_REACH = 2.4;
    /**
     * At 20 ticks per second this gives a strike that started from serving up to 35 seconds of
     * chase; hunt chases use the settings value or HUNT_CHASE_TICKS instead.
     */
    private static final int CHASE_DURATION_TICKS = 700;

    /**
     * Passed to GrabQte.begin as the number of misses the QTE tolerates.
     */
    private static final int QTE_ALLOWED_FAILS = 3;
    private static final float QTE_MISS_DAMAGE = 4.0F;
    /**
     * Full lift height in blocks, reached after ten grab ticks.
     */
    private static final double GRAB_LIFT_HEIGHT = 1.5;

    // Hunt chase
    private static final double HUNT_CHASE_SPEED = 1.15;
    /**
     * Used only for the chase that follows a lookout warning; the hunt spawn helpers take their
     * duration from ModSettings.
     */
    private static final int HUNT_CHASE_TICKS = 400;
    private static final double HUNT_SPAWN_DIST = 24.0;

    // Lookout warning chase
    private static final double LOOKOUT_SPAWN_DIST = 24.0;
    private static final double LOOKOUT_TRIGGER_DIST = 15.0;
    private static final int LOOKOUT_WARNING_TICKS = 80;  // static "RUN" countdown before the chase

    /**
     * Serve leads to strike, strike to grab or bow, and grab to bow or straight to vanish; lookout
     * leads to lookout warning and then to a hunt-mode strike.
     */
    private enum Phase { SERVE, STRIKE, GRAB, BOW, LOOKOUT, LOOKOUT_WARNING }

    private Phase phase = Phase.SERVE;
    /**
     * Counted down once per strike tick and also used as the clock for the periodic effect
     * reapplication.
     */
    private int chaseTicksLeft;
    private int bowTicksLeft;
    /**
     * Grows only while the observer is closer than STARE_TRIGGER_DISTANCE, decays by one per tick
     * when the observer is farther, and resets to zero when no one is looking.
     */
    private int stareTicks;
    /**
     * Counts serve ticks with no valid player in range; it is reset as soon as one appears.
     */
    private int aloneTicks;
    /**
     * Shared by serve and strike, which set it to 10 and 4 ticks between path requests. Because of
     * that, the first tick after a phase change may reuse a leftover wait.
     */
    private int repathCooldown;
    /**
     * Ticks spent in the current grab; it feeds both the 400-tick timeout and the lift ramp.
     */
    private int grabTicks;
    /**
     * Left null by beginGrab and created on the first grab tick that has a target. It is ended and
     * nulled on every way out of the grab.
     */
    private GrabQte qte;
    /** Player held by the current grab, fixed once the QTE starts. */
    private UUID grabTargetUuid;
    /** Lookout: static warning countdown before the chase starts. */
    private int warningTicksLeft;
    /** Lookout target player (entity despawns if they're gone). */
    private UUID lookoutTargetUuid;
    /** Corner music started once the subject sees him. */
    private boolean musicStarted;
    /** Hunt chase: uses the slower hunt chase speed. */
    private boolean huntMode;
    /** Server ticks to stand still before acting (the opening stand-off). */
    private int holdTicks;

    /**
     * Both calls run on the client and on the server. The water path type gets a weight of 0,
     * which pairs with the override below that lets him stand on water.
     */
    public ButlerEntity(EntityType<? extends ButlerEntity> type, Level level) {
        super(type, level);
        m_274367_(1.25F);
        m_21441_(BlockPathTypes.WATER, 0.0F);
    }

    // Can stand on water.
    @Override
    public boolean m_203441_(FluidState fluidState) {
        // Answers true only for fluids in the tag f_13131_; any other fluid answers false.
        return fluidState.m_205070_(FluidTags.f_13131_);
    }

    /**
     * Registers both synced flags with a false default, so an entity made by the constructor alone
     * starts with neither pose.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LOOKOUT_ACTIVE, false);
        this.f_19804_.m_135372_(DATA_FROZEN_POSE, false);
    }

    public boolean isLookoutActive() {
        return this.m_20088_().m_135370_(DATA_LOOKOUT_ACTIVE);
    }

    public boolean isFrozenPose() {
        return this.m_20088_().m_135370_(DATA_FROZEN_POSE);
    }

    /**
     * Called once at registration to build the attribute set. Every value here replaces the
     * Monster default for that attribute.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 150.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 128.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22281_, 8.0D);
    }

    /** True if the cap allows another butler for this player. */
    public static boolean canSpawnSingleton(UUID player) {
        // Returns false when the shared cap already holds a butler for this player; every spawn
        // helper checks it first and returns false or null.
        return SINGLETON.canSpawnFor(player);
    }

    /** True while the butler is about to hurt its target. */
    public boolean isThreatening() {
        // Serve, bow and plain lookout count as harmless, so isDangerNear ignores butlers in those
        // phases.
        return phase == Phase.STRIKE || phase == Phase.GRAB || phase == Phase.LOOKOUT_WARNING;
    }

    /**
     * Converts configured seconds to ticks at 20 per second; for example, 30 seconds becomes a
     * 600-tick chase.
     */
    private static int huntEventChaseTicks() {
        return ModSettings.HUNT_CHASE_SECONDS.get() * 20;
    }

    /** True if a threatening butler is within range of the player. */
    public static boolean isDangerNear(ServerPlayer player, double range) {
        // Scans only butlers the shared cap tracks, skips any in a different level and returns
        // true on the first threatening one within range.
        for (ButlerEntity butler : SINGLETON.liveInstances()) {
            if (butler.isThreatening() && butler.m_9236_() == player.m_9236_()
                    && butler.m_20270_(player) <= range) {
                return true;
            }
        }
        return false;
    }

    /** Spawns at the given position and immediately grabs the player. */
    public static boolean spawnAndGrab(ServerLevel level, BlockPos at, ServerPlayer target) {
        if (!canSpawnSingleton(target.m_20148_())) {
            return false;
        }
        // The butler is added to the level before its claim is recorded. The grab then starts at
        // once, so the first tick runs tickGrab and picks the nearest valid player, not
        // necessarily this target.
        ButlerEntity butler = new ButlerEntity(ModEntityTypes.BUTLER.get(), level);
        butler.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_7967_(butler);
        butler.claimedForPlayer = target.m_20148_();
        SINGLETON.claim(target.m_20148_(), butler);
        butler.beginGrab();
        return true;
    }

    /** Hunt: spawn 24 blocks behind the player and chase. */
    public static boolean spawnHuntChase(ServerLevel level, ServerPlayer target) {
        if (!canSpawnSingleton(target.m_20148_())) {
            return false;
        }
        // The view vector is flattened by zeroing its vertical part. When the player looks almost
        // straight up or down, its squared length drops below 0.01 and +z is used so that
        // normalising never divides by near zero.
        Vec3 look = target.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) {
            look = new Vec3(0, 0, 1);
        }
        // Subtracts 24 blocks along the flattened, normalised view vector, so a player at x=0, z=0
        // facing +z gets the butler at z=-24.
        Vec3 behind = target.m_20182_().m_82546_(look.m_82541_().m_82490_(24.0));
        // Snaps the spawn height to the heightmap top at that column, so he lands on the surface
        // whatever the player's own height.
        int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(behind.f_82479_), (int) Math.floor(behind.f_82481_));
        ButlerEntity butler = new ButlerEntity(ModEntityTypes.BUTLER.get(), level);
        butler.huntMode = true;
        // Starts directly in a hunt-mode strike, skipping serving and staring.
        butler.phase = Phase.STRIKE;
        butler.chaseTicksLeft = huntEventChaseTicks();
        butler.m_6034_(behind.f_82479_, groundY, behind.f_82481_);
        level.m_7967_(butler);
        butler.claimedForPlayer = target.m_20148_();
        SINGLETON.claim(target.m_20148_(), butler);
        return true;
    }

    /** Spawns directly in front of the player at a fixed distance and starts a hunt chase after a stand-off. */
    public static ButlerEntity spawnInFrontThenChase(ServerLevel level, ServerPlayer target, double distance, int holdTicks) {
        if (!canSpawnSingleton(target.m_20148_())) {
            return null;
        }
        Vec3 look = target.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) {
            look = new Vec3(0, 0, 1);
        }
        look = look.m_82541_();
        // Same flattening as the hunt spawn, but the offset is added, so he stands the given
        // distance ahead of the player.
        double x = target.m_20185_() + look.f_82479_ * distance;
        double z = target.m_20189_() + look.f_82481_ * distance;
        int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
        ButlerEntity butler = new ButlerEntity(ModEntityTypes.BUTLER.get(), level);
        butler.huntMode = true;
        butler.phase = Phase.STRIKE;
        butler.chaseTicksLeft = huntEventChaseTicks();
        butler.holdTicks = holdTicks;
        butler.m_6034_(x, groundY, z);
        // Turns the direction to the player into a yaw: with the player straight along +z, atan2
        // gives 90 degrees and the yaw becomes 0. The four following assignments set current,
        // previous, body and head yaw alike, so he already faces the player on the first frame.
        float yaw = (float) (Math.toDegrees(Math.atan2(target.m_20189_() - z, target.m_20185_() - x)) - 90.0);
        butler.m_146922_(yaw);
        butler.f_19859_ = yaw;
        butler.m_5618_(yaw);
        butler.m_5616_(yaw);
        // The hold ticks stored above run before any phase logic, so he stands still for that long
        // after being added.
        level.m_7967_(butler);
        butler.claimedForPlayer = target.m_20148_();
        SINGLETON.claim(target.m_20148_(), butler);
        return butler;
    }

    /** Lookout event: spawns ahead of the player and waits; a warning starts once they see him within 15 blocks. */
    public static boolean spawnLookout(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) {
            return false;
        }
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) {
            look = new Vec3(0, 0, 1);
        }
        look = look.m_82541_();
        double x = player.m_20185_() + look.f_82479_ * LOOKOUT_SPAWN_DIST;
        double z = player.m_20189_() + look.f_82481_ * LOOKOUT_SPAWN_DIST;
        int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));

        ButlerEntity butler = new ButlerEntity(ModEntityTypes.BUTLER.get(), level);
        // Starts in LOOKOUT with the lookout flag raised before the entity is added, so the flag's
        // first sync already carries it.
        butler.phase = Phase.LOOKOUT;
        butler.lookoutTargetUuid = player.m_20148_();
        butler.m_6034_(x, groundY, z);
        butler.m_20088_().m_135381_(DATA_LOOKOUT_ACTIVE, true);
        level.m_7967_(butler);
        butler.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), butler);
        return true;
    }

    /**
     * Looks the player up by UUID on the server each tick rather than holding a reference, so a
     * player who logged out resolves to null.
     */
    private ServerPlayer lookoutTarget(ServerLevel level) {
        return lookoutTargetUuid == null ? null
                : level.m_7654_().m_6846_().m_11259_(lookoutTargetUuid);
    }

    /**
     * Stops navigation every tick so he stays in place while watching. It despawns when the target
     * is missing, dead or filtered out by m_7500_ or m_5833_.
     */
    private void tickLookout(ServerLevel level) {
        this.m_21573_().m_26573_();
        ServerPlayer target = lookoutTarget(level);
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()) {
            vanish(level);  // target gone: despawn, free the cap
            return;
        }
        this.m_21563_().m_24960_(target, 30.0F, 30.0F);

        // Music from the corner once the subject looks at him
        startCornerMusicIfLookedAt(level, target);

        // Subject sees him within trigger range -> warn, then chase
        if (m_20270_(target) <= LOOKOUT_TRIGGER_DIST && target.m_142582_(this)) {
            phase = Phase.LOOKOUT_WARNING;
            warningTicksLeft = LOOKOUT_WARNING_TICKS;
            this.m_21573_().m_26573_();
            // Raising the frozen pose here and lowering both flags together when the warning ends
            // keeps the client's pose in step with the phase.
            this.m_20088_().m_135381_(DATA_FROZEN_POSE, true);
            target.m_5661_(Component.m_237113_("RUN")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.CHASE_STARTED.get(), SoundSource.HOSTILE, 3.0F, 1.0F);
        }
    }

    /**
     * Runs the same target checks as tickLookout, so losing the player during the countdown also
     * despawns him.
     */
    private void tickLookoutWarning(ServerLevel level) {
        this.m_21573_().m_26573_();
        ServerPlayer target = lookoutTarget(level);
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()) {
            vanish(level);
            return;
        }
        this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        startCornerMusicIfLookedAt(level, target);

        // Decrements before comparing, so the chase begins on the 80th warning tick, four seconds
        // after the warning.
        if (--warningTicksLeft <= 0) {
            // Warning over: start the hunt chase and clear the lookout pose
            phase = Phase.STRIKE;
            huntMode = true;
            // Uses the fixed HUNT_CHASE_TICKS rather than the configured hunt duration.
            chaseTicksLeft = HUNT_CHASE_TICKS;
            this.m_20088_().m_135381_(DATA_LOOKOUT_ACTIVE, false);
            this.m_20088_().m_135381_(DATA_FROZEN_POSE, false);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
        }
    }

    /**
     * Fires at most once per butler; musicStarted also tells removal whether a stop packet is
     * needed.
     */
    private void startCornerMusicIfLookedAt(ServerLevel level, ServerPlayer target) {
        if (!musicStarted && target.m_142582_(this)) {
            // Only when the player actually faces him
            Vec3 face = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.85, 0.0);
            Vec3 toFace = face.m_82546_(target.m_146892_()).m_82541_();
            if (target.m_20252_(1.0F).m_82526_(toFace) > 0.6) {
                musicStarted = true;
                level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),  // positional, played at his spot
                        ModSounds.CORNER_MUSIC.get(), SoundSource.MUSIC, 1.0F, 1.0F);
            }
        }
    }

    /**
     * Only floating and door-breaking goals are added, so all targeting and movement decisions
     * come from the phase handlers.
     */
    @Override
    protected void m_8099_() {
        // No standard targeting goals; the state machine drives the butler directly.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The predicate accepts every difficulty, so door breaking is not limited by the world's
        // difficulty setting.
        this.f_21345_.m_25352_(1, new BreakDoorGoal(this, difficulty -> true));
        // Let paths go through closed wooden doors.
        if (this.m_21573_() instanceof GroundPathNavigation nav) {
            nav.m_26477_(true);
        }
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0F);
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Always answers false whatever the distance, so he leaves the world only through an
        // explicit removal such as vanish.
        return false;
    }

    /**
     * Does its cleanup only on the server. The cap slot is freed only when the reason passes
     * m_146965_ and a claim was recorded.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().m_5776_()) {
            if (reason.m_146965_() && claimedForPlayer != null) {
                SINGLETON.release(claimedForPlayer);
            }
            // Stop the corner music once he is gone
            if (musicStarted && this.m_9236_() instanceof ServerLevel level) {
                stopCornerMusic(level);
            }
        }
        super.m_142687_(reason);
    }

    // Tells nearby players' clients to stop the corner music
    private void stopCornerMusic(ServerLevel level) {
        // Sent to each player in this level within 128 blocks of him; players farther away or in
        // other levels are not sent the stop.
        ClientboundStopSoundPacket stop =
                new ClientboundStopSoundPacket(ModSounds.CORNER_MUSIC.get().m_11660_(), SoundSource.MUSIC);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20270_(this) < 128.0) {
                player.f_8906_.m_9829_(stop);
            }
        }
    }

    /**
     * Damage carrying the tag f_268738_ goes through normally. Everything else is refused with a
     * false return after a sound; in SERVE, a qualifying player attacker starts a strike.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        if (!this.m_9236_().m_5776_() && phase == Phase.SERVE
                && source.m_7639_() instanceof Player attacker
                && !attacker.m_7500_() && !attacker.m_5833_()) {
            beginStrike(attacker);
        }
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_11699_, SoundSource.HOSTILE, 0.8F, 1.6F);
        return false;
    }

    @Override
    public void m_8119_() {
        // The puppet check runs before super, so a puppeted butler skips vanilla ticking as well
        // as the phase machine.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) {
            return;  // puppeted: skip ticking entirely
        }
        super.m_8119_();
        // Phase logic runs only on the server and only while he is alive.
        if (!(this.m_9236_() instanceof ServerLevel level) || !this.m_6084_()) {
            return;
        }
        // Hunt stand-off: hold still before acting
        if (holdTicks > 0) {
            holdTicks--;
            this.m_21573_().m_26573_();
            return;
        }
        if (repathCooldown > 0) {
            repathCooldown--;
        }
        switch (phase) {
            case SERVE -> tickServe(level);
            case STRIKE -> tickStrike(level);
            case GRAB -> tickGrab(level);
            case BOW -> tickBow(level);
            case LOOKOUT -> tickLookout(level);
            case LOOKOUT_WARNING -> tickLookoutWarning(level);
        }
    }

    private void tickServe(ServerLevel level) {
        // Finds the nearest player within TARGET_RANGE who is alive and passes the m_7500_ and
        // m_5833_ filters.
        Player target = level.m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(), TARGET_RANGE,
                e -> e instanceof Player p && p.m_6084_() && !p.m_7500_() && !p.m_5833_());

        if (target == null) {
            // Pre-increments and compares, so he vanishes on the 2401st tick in a row without a
            // target, about two minutes.
            if (++aloneTicks > 2400) {
                vanish(level);
            }
            return;
        }
        aloneTicks = 0;

        Player observer = findObserver(level);
        // Being watched takes priority over approaching: he stops, stares back and only builds
        // toward a strike while the observer is within 14 blocks.
        if (observer != null) {
            this.m_21573_().m_26573_();
            this.m_21563_().m_24960_(observer, 30.0F, 30.0F);
            if (this.m_20270_(observer) < STARE_TRIGGER_DISTANCE) {
                if (++stareTicks > STARE_TRIGGER_TICKS) {
                    beginStrike(observer);
                }
            } else if (stareTicks > 0) {
                stareTicks--;
            }
            return;
        }
        stareTicks = 0;

        this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double distance = this.m_20270_(target);
        // Closer than 4.5 blocks to the nearest target, he strikes without needing to be watched.
        if (distance < 4.5) {
            beginStrike(target);
            return;
        }
        if (repathCooldown == 0) {
            this.m_21573_().m_5624_(target, SERVE_SPEED);
            repathCooldown = 10;
        }
        // Path finished or stuck: teleport behind the player.
        if (this.m_21573_().m_26571_() || this.m_21573_().m_26577_()) {
            Vec3 behind = target.m_20182_().m_82546_(target.m_20154_().m_82490_(6.0));
            this.m_6021_(behind.f_82479_, target.m_20186_(), behind.f_82481_);
            this.m_21573_().m_26573_();
        }
    }

    /** First player in range who is looking at him. */
    private Player findObserver(ServerLevel level) {
        // Returns the first qualifying player in the level's list order, not the closest one.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_7500_() || player.m_5833_() || !player.m_6084_()) {
                continue;
            }
            if (m_20270_(player) > OBSERVE_MAX_DISTANCE) {
                continue;
            }
            // Aim at his upper body, not his feet.
            Vec3 toButler = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.6, 0.0)
                    .m_82546_(player.m_146892_());
            // When his upper body and the player's eye almost coincide, normalising would be
            // unreliable, so that player counts as an observer at once.
            if (toButler.m_82556_() < 0.01) {
                return player;  // adjacent: within staring range either way
            }
            double dot = player.m_20252_(1.0F).m_82526_(toButler.m_82541_());
            if (dot > OBSERVE_LOOK_DOT && player.m_142582_(this)) {
                return player;
            }
        }
        return null;
    }

    private void beginStrike(Player target) {
        // Guards against re-entry so that repeated hits during a chase do not reset its timer or
        // replay the sounds.
        if (phase == Phase.STRIKE) {
            return;
        }
        phase = Phase.STRIKE;
        chaseTicksLeft = CHASE_DURATION_TICKS;
        stareTicks = 0;
        this.m_21573_().m_26573_();
        if (target instanceof ServerPlayer sp) {
            // The effect is only applied when the target is a ServerPlayer; the sounds play at the
            // target's position in either case.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 50, 0, false, false));
        }
        Level level = this.m_9236_();
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_12090_, SoundSource.HOSTILE, 1.0F, 1.7F);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_215769_, SoundSource.HOSTILE, 2.0F, 1.4F);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11850_, SoundSource.HOSTILE, 1.5F, 0.55F);
    }

    private void tickStrike(ServerLevel level) {
        ServerPlayer target = nearestChaseTarget(level);
        // The decrement happens only when a target exists. Losing all targets or running out of
        // time sends him to the bow, not to the grab.
        if (target == null || --chaseTicksLeft <= 0) {
            beginBow();
            return;
        }
        // Hunt chases run slower.
        double speed = huntMode ? HUNT_CHASE_SPEED : STRIKE_SPEED;
        this.m_21563_().m_24960_(target, 60.0F, 60.0F);
        if (repathCooldown == 0) {
            this.m_21573_().m_5624_(target, speed);
            repathCooldown = 4;
        }
        this.m_21573_().m_26517_(speed);
        // Because the counter is checked after decrementing, a 700-tick chase reapplies the
        // 35-tick effect at 680, 640 and so on, leaving brief gaps between applications.
        if (chaseTicksLeft % 40 == 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 35, 0, false, false));
        }
        // Needs line of sight as well as reach, so he cannot grab through a wall.
        if (this.m_20270_(target) < STRIKE_REACH && this.m_142582_(target)) {
            beginGrab();
        }
    }

    private ServerPlayer nearestChaseTarget(ServerLevel level) {
        Player p = level.m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(), TARGET_RANGE,
                e -> e instanceof Player pl && pl.m_6084_() && !pl.m_7500_() && !pl.m_5833_());
        return p instanceof ServerPlayer sp ? sp : null;
    }

    /**
     * Clears the target so the first grab tick binds it, whether the grab came from a chase or
     * from spawnAndGrab.
     */
    private void beginGrab() {
        phase = Phase.GRAB;
        grabTicks = 0;
        this.m_21573_().m_26573_();
        this.m_6674_(InteractionHand.MAIN_HAND);
        qte = null; // created on first tick once we have the target
        grabTargetUuid = null;
    }

    /** Player won the QTE: push them away and bow out. */
    private void escapeGrab(ServerLevel level, ServerPlayer target) {
        // Ends the QTE for the escaping player before pushing them, then hands off to the bow like
        // every non-lethal end.
        if (qte != null) {
            qte.end(target);
            qte = null;
        }
        double yaw = Math.toRadians(this.m_146908_());
        // Pushes 0.9 blocks per tick along his facing direction and 0.45 upward; with yaw 0 that
        // is +z, away from him since the player is held in front.
        Vec3 away = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw)).m_82490_(0.9);
        target.m_5997_(away.f_82479_, 0.45, away.f_82481_);
        target.f_19864_ = true;  // sync the new velocity to the client
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 1.4F, 1.3F);
        beginBow();
    }

    private void tickGrab(ServerLevel level) {
        // Before the QTE exists the nearest valid player is chosen; afterwards the stored UUID
        // keeps the grab on that one player.
        ServerPlayer target = grabTargetUuid == null ? nearestChaseTarget(level)
                : level.m_7654_().m_6846_().m_11259_(grabTargetUuid);
        if (target != null && (target.m_7500_() || target.m_5833_())) {
            target = null;
        }
        // Gives up after 400 grab ticks, when the target strays beyond 8 blocks, or when no valid
        // target remains, ending any QTE and bowing out.
        if (target == null || ++grabTicks > 400 || this.m_20270_(target) > 8.0) {
            if (qte != null) {
                qte.end(target);
                qte = null;
            }
            beginBow();
            return;
        }
        if (qte == null) {
            qte = GrabQte.begin(target, QTE_ALLOWED_FAILS);
            grabTargetUuid = target.m_20148_();
        }
        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 60.0F, 60.0F);

        double yaw = Math.toRadians(this.m_146908_());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // Places the held player 1.1 blocks in front of him along his facing, rotated 180 degrees
        // to face him with a fixed pitch.
        Vec3 hold = this.m_20182_().m_82549_(forward.m_82490_(1.1));
        // Lift the player off the floor over the first ten ticks
        double lift = Math.min(grabTicks, 10) / 10.0 * GRAB_LIFT_HEIGHT;
        target.f_8906_.m_9774_(hold.f_82479_, this.m_20186_() + lift, hold.f_82481_, this.m_146908_() + 180.0F, -35.0F);
        target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 30, 0, false, false));

        qte.tick();
        // A miss deals 4 damage before the win and loss checks, so a miss that kills the player is
        // handled by the death branch below.
        if (qte.pollMiss()) {  // missed input: squeeze
            target.m_6469_(level.m_269111_().m_269333_(this), QTE_MISS_DAMAGE);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.SQUEEZE.get(), SoundSource.HOSTILE, 1.2F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
        }
        if (qte.won()) {
            escapeGrab(level, target);
            return;
        }
        // A lost QTE or a dead target ends the QTE, deals 1000 damage to a still-living target,
        // and vanishes without the bow.
        if (qte.lost() || !target.m_6084_()) {
            qte.end(target);
            qte = null;
            if (target.m_6084_()) {
                target.m_6469_(level.m_269111_().m_269333_(this), 1000.0F);
            }
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
            vanish(level);
            return;
        }
        // Sends the QTE state only on ticks where the grab continues; every exit above returns
        // first.
        qte.send(target);
    }

    private void beginBow() {
        phase = Phase.BOW;
        // He stands idle for 30 ticks, a second and a half, before vanishing.
        bowTicksLeft = 30;
        this.m_21573_().m_26573_();
    }

    private void tickBow(ServerLevel level) {
        if (--bowTicksLeft <= 0) {
            vanish(level);
        }
    }

    /**
     * Plays the departure particles and sound at his position before removing him; that removal
     * runs the override above, which frees the cap slot only if the reason passes its check.
     */
    private void vanish(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5,
                this.m_20189_(), 30, 0.3, 0.8, 0.3, 0.02);
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.TELEPORT_AWAY.get(), SoundSource.HOSTILE, 1.0F, 0.6F);
        this.m_146870_();
    }
}
