/*
 * Runs a per-player scare monster as a state machine whose current state is an enum ordinal stored
 * through the superclass. The static spawn helpers pick a water or land spot around a player,
 * claim that player's singleton slot and set the starting state. tickServer then sends each server
 * tick to one handler per state, and each handler moves on by comparing stateTicks with the tick
 * constants and calling setState. GRAB hands the outcome to tickStruggle, whose result leads
 * toward ESCAPED or FAIL. Every path ends in vanish, which also runs whenever the target is
 * missing or farther than GIVE_UP.
 */
package com.valdenor.entity;

import com.valdenor.config.ModSettings;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A drowned jumpscare: it lurks in water near the player (or appears on land when allowed),
 * emerges once the player comes close, stalks them, screams, chases for a while and grabs.
 * One per target player; it vanishes when the target is gone or too far away.
 */
public class DrownedEntity extends V2Monster {

    /**
     * Shared by all instances. spawn checks canSpawnFor before building an entity and claims the
     * slot after adding it to the level; releaseClaim gives the slot back through
     * claimedForPlayer.
     */
    private static final PlayerSingleton<DrownedEntity> SINGLETON = new PlayerSingleton<>();
    /**
     * Set only by spawn, so an instance created any other way keeps null here and releaseClaim
     * releases nothing.
     */
    private UUID claimedForPlayer;

    /**
     * setState stores the ordinal and state() reads it back, and names() lists the constants in
     * the same order, so reordering or inserting constants remaps every stored index.
     */
    public enum State { LURK, EMERGE, WALK, SCREAM, CHASE, GRAB, FAIL, ESCAPED, SINK, LEAVE }

    private static final String[] NAMES = names();

    /**
     * Builds the array once from the enum, so index i holds the name of the State with ordinal i.
     */
    private static String[] names() {
        State[] v = State.values(); String[] out = new String[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i].name();
        return out;
    }
    @Override public String[] stateNames() { return NAMES; }

    public static final ResourceLocation MODEL = new ResourceLocation("valdenor", "models/entity/drowned_model.vmdl");
    private static final float SCALE = 1.0F;
    private static final float HEIGHT = 2.1F;   // visual height reported to the renderer
    /**
     * Collision box returned for every pose by m_6972_; it is shorter than the 2.1 HEIGHT given to
     * the renderer.
     */
    private static final EntityDimensions DIMS = EntityDimensions.m_20395_(0.6F, 1.9F);

    private static final double LURK_TRIGGER = 13.0;   // slips up out of the water when this close
    /**
     * Serves twice: as the radius passed to target() and as the distance check in tickServer.
     */
    private static final double GIVE_UP = 140.0;       // vanishes when the target is farther than this
    private static final int EMERGE_TICKS = 60;        // erupt animation
    private static final int SCREAM_TICKS = 42;        // pre-chase scream animation
    private static final int FAIL_TICKS = 14;          // failed-grab beat
    private static final int ESCAPED_TICKS = 40;       // escaped beat before it sinks
    private static final int SINK_TICKS = 37;          // sink-out dissolve
    private static final double WALK_SPEED = 0.14;     // a lurch, not a run
    private static final double CHASE_SPEED = 0.85;
    /**
     * Compared against horizontal distance only; tickChase also requires a vertical gap under 2.5.
     */
    private static final double GRAB_RANGE = 1.9;
    private static final double HOLD_FORWARD = 1.5;    // body this far in front of the camera…
    private static final double HOLD_EYE_Y = 1.5;      // …level with the eyes at this player's hold height.
    private static final Vec3 FACE = new Vec3(0, HOLD_EYE_Y, 0.62); // z: pulled along its own facing, into its forehead

    /**
     * Set to HUNT_CHASE_SECONDS times 20 when the scream ends, for example 15 seconds gives 300.
     * It drops by one on each CHASE tick that does not grab.
     */
    private int chaseTicksLeft;
    /**
     * Counts consecutive WALK ticks in which isSeenBy held, and falls back to 0 on any tick it
     * does not.
     */
    private int seenTicks;

    public DrownedEntity(EntityType<? extends DrownedEntity> type, Level level) {
        super(type, level);
        m_274367_(SCALE);
    }

    @Override
    protected void m_8099_() {
        // FloatGoal is the only goal registered, at priority 0.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22281_, 1.0);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) { return DIMS; }

    @Override public ResourceLocation modelSource() { return MODEL; }
    @Override public float renderScale() { return SCALE; }
    @Override public float visualHeight() { return HEIGHT; }

    /**
     * The stored index passes through Mth.m_14045_ with bounds 0 and the last ordinal before it
     * indexes values().
     */
    public State state() { return State.values()[net.minecraft.util.Mth.m_14045_(stateIndex(), 0, State.values().length - 1)]; }
    private void setState(State s) { setStateIndex(s.ordinal()); }

    /**
     * The speed argument is ignored here. SCREAM and ESCAPED share the Scream clip, and GRAB and
     * FAIL share Jumpscare.
     */
    @Override
    public String clipFor(float speed) {
        return switch (state()) {
            case LURK -> "Lurk";
            case EMERGE -> "Emerge";
            case WALK -> "Walk";
            case SCREAM, ESCAPED -> "Scream";
            case CHASE -> "Run";
            case GRAB, FAIL -> "Jumpscare";
            case SINK -> "Sink";
            case LEAVE -> "Idle";
        };
    }

    @Override
    public float clipRate(String clip, float speed) {
        return switch (clip) {
            // Walk plays at speed divided by 0.6, bounded to 0.7 and 2.6, so a speed of 0.9 gives
            // 1.5. Run divides by 2.3 with bounds 0.7 and 2.4. Any other clip plays at 1.
            case "Walk" -> net.minecraft.util.Mth.m_14036_(speed / 0.6F, 0.7F, 2.6F);
            case "Run" -> net.minecraft.util.Mth.m_14036_(speed / 2.3F, 0.7F, 2.4F);
            default -> 1.0F;
        };
    }

    public static boolean canSpawnSingleton(UUID player) { return SINGLETON.canSpawnFor(player); }

    @Override
    protected void releaseClaim() {
        if (claimedForPlayer != null) SINGLETON.release(claimedForPlayer);
    }

    public static DrownedEntity spawnFromWater(ServerLevel level, ServerPlayer player) {
        return spawn(level, player, false);
    }

    public static DrownedEntity spawnAnywhere(ServerLevel level, ServerPlayer player) {
        return spawn(level, player, true);
    }

    /**
     * Water is always tried first, even for spawnAnywhere, and land is searched only when
     * allowLand is set. inWater picks the first state: a water spot starts in LURK, while a land
     * spot skips straight to EMERGE. Returns null if the player already has a claim or neither
     * search finds a spot.
     */
    private static DrownedEntity spawn(ServerLevel level, ServerPlayer player, boolean allowLand) {
        if (!canSpawnSingleton(player.m_20148_())) return null;
        Vec3 spot = findWater(level, player, 16, 38);
        boolean inWater = spot != null;
        if (spot == null && allowLand) spot = findLand(level, player, 14, 22);
        if (spot == null) return null;

        DrownedEntity drowned = new DrownedEntity(ModEntityTypes.DROWNED.get(), level);
        drowned.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        drowned.targetUuid = player.m_20148_();
        drowned.faceTowards(player.m_20185_(), player.m_20189_());
        drowned.m_20242_(true);  // no gravity while lurking
        drowned.setStateIndex((inWater ? State.LURK : State.EMERGE).ordinal());
        drowned.m_21530_();
        level.m_7967_(drowned);
        // Recorded on the entity before SINGLETON.claim so that releaseClaim can find the UUID
        // later.
        drowned.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), drowned);
        return drowned;
    }

    /**
     * Tries up to 60 random points in a ring between minR and maxR around the player (16 to 38
     * from spawn). A column is skipped if it fails the m_46805_ check at y 64. Surface is the
     * block just below the MOTION_BLOCKING height.
     */
    private static Vec3 findWater(ServerLevel level, ServerPlayer player, double minR, double maxR) {
        RandomSource rng = level.m_213780_();
        for (int attempt = 0; attempt < 60; attempt++) {
            double angle = rng.m_188500_() * Math.PI * 2;
            double radius = minR + rng.m_188500_() * (maxR - minR);
            int bx = net.minecraft.util.Mth.m_14107_(player.m_20185_() + Math.cos(angle) * radius);
            int bz = net.minecraft.util.Mth.m_14107_(player.m_20189_() + Math.sin(angle) * radius);
            if (!level.m_46805_(new BlockPos(bx, 64, bz))) continue;
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            BlockPos surface = new BlockPos(bx, top - 1, bz);
            // Columns whose height is more than 12 blocks from the player's y are skipped.
            if (Math.abs(top - player.m_20186_()) > 12) continue;
            if (!level.m_6425_(surface).m_205070_(FluidTags.f_13131_)) continue;
            // Both the surface block and the block under it must carry the fluid tag, so a spot
            // needs at least two blocks of depth.
            if (!level.m_6425_(surface.m_7495_()).m_205070_(FluidTags.f_13131_)) continue;
            // Adds the fluid's height inside the surface block, which puts y at the top of the
            // fluid instead of the block's base.
            double y = surface.m_123342_() + level.m_6425_(surface).m_76155_(level, surface);
            return new Vec3(bx + 0.5, y, bz + 0.5);
        }
        return null;
    }

    private static Vec3 findLand(ServerLevel level, ServerPlayer player, double minR, double maxR) {
        RandomSource rng = level.m_213780_();
        // Bias the direction toward where the player is looking so it usually shows up in view
        Vec3 look = player.m_20154_();
        // atan2(z, x) fits the cos and sin use below, so angle 0 points along +x. Each attempt
        // then adds a random offset of up to 70 degrees either way.
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);
        for (int attempt = 0; attempt < 30; attempt++) {
            // For example, a random draw of 0.75 gives 0.75 × 2 − 1 = 0.5, which is an offset of
            // +35 degrees.
            double angle = baseAngle + (rng.m_188500_() * 2 - 1) * Math.toRadians(70);
            double radius = minR + rng.m_188500_() * (maxR - minR);
            int bx = net.minecraft.util.Mth.m_14107_(player.m_20185_() + Math.cos(angle) * radius);
            int bz = net.minecraft.util.Mth.m_14107_(player.m_20189_() + Math.sin(angle) * radius);
            if (!level.m_46805_(new BlockPos(bx, 64, bz))) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            BlockPos feet = new BlockPos(bx, y, bz);
            // Allows 10 blocks of height difference here, against 12 for water spots.
            if (Math.abs(y - player.m_20186_()) > 10) continue;
            if (!level.m_6425_(feet).m_76178_()) continue;            // no fluid at the feet
            if (level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) continue; // needs something to stand on
            return new Vec3(bx + 0.5, y, bz + 0.5);
        }
        return null;
    }

    @Override
    protected void tickServer(ServerLevel level) {
        ServerPlayer target = target(level, GIVE_UP);
        // Checked before the state dispatch, so a null target or one beyond 140 ends the entity in
        // any state.
        if (target == null || m_20270_(target) > GIVE_UP) {
            vanish(level);
            return;
        }
        switch (state()) {
            case LURK -> tickLurk(level, target);
            case EMERGE -> tickEmerge(level, target);
            case WALK -> tickWalk(level, target);
            case SCREAM -> tickScream(level, target);
            case CHASE -> tickChase(level, target);
            case GRAB -> tickGrab(level, target);
            case FAIL -> tickFail(level, target);
            case ESCAPED -> tickEscaped(level, target);
            case SINK -> tickSink(level, target);
            case LEAVE -> vanish(level);
        }
        // Runs after the handler, so it sees any state set this tick; a WALK that turned into
        // SCREAM emits nothing. It fires on every third tick.
        if ((state() == State.WALK || state() == State.CHASE) && f_19797_ % 3 == 0) {
            level.m_8767_(ParticleTypes.f_123804_, m_20185_(), m_20186_() + 0.9, m_20189_(), 2, 0.3, 0.7, 0.3, 0.0);
        }
    }

    // --- LURK: submerged, dripping from the water until you get close ------------------------

    private void tickLurk(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        if (f_19797_ % 14 == 0) {
            level.m_8767_(ParticleTypes.f_123795_, m_20185_(), m_20186_() - 0.2, m_20189_(), 3, 0.25, 0.05, 0.25, 0.0);
        }
        // Uses horizontal distance only, so a player within 13 blocks sideways triggers the emerge
        // whatever the height difference.
        double flat = Math.hypot(target.m_20185_() - m_20185_(), target.m_20189_() - m_20189_());
        // The else branch fires once stateTicks passes 6000, which is five minutes at 20 ticks per
        // second.
        if (flat <= LURK_TRIGGER) {
            startEmerge(level);
        } else if (stateTicks > 6000) {
            // Nobody came; slip back under its own accord so it doesn't haunt the pond forever
            vanish(level);
        }
    }

    /**
     * Changes state without calling m_20242_; tickEmerge calls m_20242_(false) after EMERGE_TICKS,
     * undoing the true set in spawn.
     */
    private void startEmerge(ServerLevel level) {
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12277_, SoundSource.HOSTILE, 1.6F, 0.7F);
        level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 0.2, m_20189_(), 30, 0.4, 0.1, 0.4, 0.2);
        setState(State.EMERGE);
    }

    // --- EMERGE: erupt out of the water, dripping --------------------------------------------

    private void tickEmerge(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        // Played only when stateTicks equals 1, which gives one sound per EMERGE.
        if (stateTicks == 1) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12278_, SoundSource.HOSTILE, 1.4F, 0.6F);
        }
        if (stateTicks % 6 == 0) {
            level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 0.4, m_20189_(), 8, 0.3, 0.2, 0.3, 0.1);
        }
        // Land spawns also start in EMERGE, so they get the same 60-tick eruption as water spawns.
        if (stateTicks >= EMERGE_TICKS) {
            m_20242_(false);
            setState(State.WALK);
        }
    }

    // --- WALK: a wet, dripping stalk ---------------------------------------------------------

    private void tickWalk(ServerLevel level, ServerPlayer target) {
        double dist = m_20270_(target);
        boolean seen = isSeenBy(target, 0.30);
        // Screams once close, or once it has been watched long enough from mid range after walking a while
        seenTicks = seen ? seenTicks + 1 : 0;
        // At 10 blocks or less it screams whether watched or not. At 15 blocks, after 31 watched
        // ticks in a row and past tick 40 of WALK, it also screams. Beyond 20 it keeps walking
        // however long it is watched.
        if (dist <= 10 || (seen && seenTicks > 30 && dist <= 20 && stateTicks > 40)) {
            startScream(level, target);
            return;
        }
        // Groans every 14 ticks at a pitch between 0.6 and 0.9.
        if (stateTicks % 14 == 0) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12279_,
                    SoundSource.HOSTILE, 0.5F, 0.6F + f_19796_.m_188501_() * 0.3F);
        }
        // The path is requested again every tick, so it follows a moving target.
        m_21573_().m_5624_(target, WALK_SPEED);
    }

    // --- SCREAM: snaps out the scream and turns into a chase ---------------------------------

    private void startScream(ServerLevel level, ServerPlayer target) {
        faceTowards(target.m_20185_(), target.m_20189_());
        freezeInPlace();
        level.m_6263_(null, m_20185_(), m_20186_() + 1.4, m_20189_(),
                ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 2.0F, 0.85F);
        setState(State.SCREAM);
    }

    private void tickScream(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        if (stateTicks >= SCREAM_TICKS) {
            // The config value is read when the chase starts, for example 12 seconds becomes 240
            // ticks, so a change to it applies from the next chase on.
            chaseTicksLeft = ModSettings.HUNT_CHASE_SECONDS.get() * 20;
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.CHASE_STARTED.get(), SoundSource.HOSTILE, 1.2F, 1.2F);
            setState(State.CHASE);
        }
    }

    // --- CHASE: it means it -------------------------------------------------------------------

    private void tickChase(ServerLevel level, ServerPlayer target) {
        m_21573_().m_5624_(target, CHASE_SPEED);
        faceTowards(target.m_20185_(), target.m_20189_());
        double flat = Math.hypot(target.m_20185_() - m_20185_(), target.m_20189_() - m_20189_());
        // The grab check runs before the countdown, so a catch on the last chase tick wins over
        // sinking.
        if (flat <= GRAB_RANGE && Math.abs(target.m_20186_() - m_20186_()) < 2.5) {
            freezeInPlace();
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.5F, 1.2F);
            setState(State.GRAB);
            return;
        }
        // Pre-decrement: starting from 240, the 240th CHASE tick without a grab switches to SINK.
        if (--chaseTicksLeft <= 0) {
            setState(State.SINK); // tired of running; it sinks away.
        }
    }

    /** Where the drowned's face is this frame. */
    private Vec3 faceTarget() {
        // Passes the FACE offsets to bodyPoint; as the FACE comment says, z runs along the
        // entity's own facing.
        return bodyPoint(FACE.f_82479_, FACE.f_82480_, FACE.f_82481_);
    }

    @Override public Vec3 focusPoint() {
        // Only GRAB and FAIL use the face point; every other state keeps the superclass focus.
        return (state() == State.GRAB || state() == State.FAIL) ? faceTarget() : super.focusPoint();
    }

    // --- GRAB: the drowned clings to your face; you tear it off or you don't -----------------

    private void tickGrab(ServerLevel level, ServerPlayer victim) {
        freezeInPlace();
        // The cling loop, every frame: body in front of the camera,
        // the held pose cycling so the clip keeps moving.
        holdAnimAt(14 + stateTicks % 32);
        // The hold frame set above cycles from 14 to 45; at stateTicks 40 it is 14 + 8 = 22.
        // tickStruggle's result is read as 1 for an escape and 2 for a loss, and any other value
        // keeps the grab going.
        int result = tickStruggle(level, victim, holdFeetAt(victim, HOLD_FORWARD, HOLD_EYE_Y), faceTarget());
        if (result == 1) { // shook it off: push the victim away
            // Takes the direction from the drowned to the victim, zeroes y by scaling with (1, 0,
            // 1), normalises it and scales it to 0.9. The upward 0.45 is set apart from this on
            // the next line.
            Vec3 away = victim.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(0.9);
            victim.m_5997_(away.f_82479_, 0.45, away.f_82481_);
            victim.f_19864_ = true; // flush the new velocity client-side so the shove feels instant
            level.m_6263_(null, m_20185_(), m_20186_() + 1.4, m_20189_(),
                    ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 1.5F, 1.1F); // raging shriek
            setState(State.ESCAPED);
        } else if (result == 2) {
            setState(State.FAIL);   // lost the struggle
            // FAIL holds frame 34 instead of cycling.
            holdAnimAt(34);
        }
    }

    /** Too slow: it deals the fail damage and leaves. */
    private void tickFail(ServerLevel level, ServerPlayer victim) {
        freezeInPlace();
        // Pins the victim on every FAIL tick; the damage is dealt once, after 14 ticks.
        pin(victim, holdFeetAt(victim, HOLD_FORWARD, HOLD_EYE_Y), faceTarget());
        if (stateTicks >= FAIL_TICKS) {
            dealFailDamage(level, victim);
            // On the next tick, the LEAVE case in tickServer calls vanish.
            setState(State.LEAVE);
        }
    }

    // --- Beats -------------------------------------------------------------------------------

    private void tickEscaped(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        // After a 40-tick pause it sinks, the same way as a chase that timed out.
        if (stateTicks >= ESCAPED_TICKS) setState(State.SINK);
    }

    private void tickSink(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        // Called every tick because EMERGE turned it off on the way to WALK.
        m_20242_(true);
        if (stateTicks % 5 == 0) level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 0.5, m_20189_(), 6, 0.3, 0.2, 0.3, 0.1);
        if (stateTicks >= SINK_TICKS) vanish(level);
    }

    /**
     * Common exit for the give-up check, the lurk timeout, LEAVE and the end of SINK: bursts of
     * particles and a sound at the body, then m_146870_.
     */
    private void vanish(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 0.6, m_20189_(), 40, 0.5, 0.5, 0.5, 0.3);
        level.m_8767_(ParticleTypes.f_123795_, m_20185_(), m_20186_() + 0.3, m_20189_(), 12, 0.4, 0.4, 0.4, 0.0);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12277_, SoundSource.HOSTILE, 1.2F, 0.8F);
        m_146870_();
    }
}
