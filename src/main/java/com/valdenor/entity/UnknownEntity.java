package com.valdenor.entity;

import com.valdenor.config.ModSettings;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * THE UNKNOWN — the hunt monster, one per player.
 *
 * It stares at its target first, then stalks, moving ONLY while nobody is
 * looking at it (after a short grace period); while watched it freezes and
 * twitches.  Once close enough it cracks its neck, then chases.  If it reaches
 * the player it grabs them and {@link #tickStruggle} decides: the player
 * breaks free and it screams and leaves, or it finishes the grab and deals
 * the fail damage.  The peek variant only shows up briefly and vanishes.
 */
public class UnknownEntity extends V2Monster {

    public enum State {
        /** Standing still, facing the player. */
        STARE,
        /** Handled like STARE, with the Look_Around clip. */
        LOOK,
        /** Glitch_Twitch freeze: someone is watching it. */
        FROZEN,
        /** Glitch_Walk creep: it only ever moves while unobserved. */
        STALK,
        /** Neck_Crack: three bone snaps before the chase. */
        NECK,
        /** Run: straight at the player. */
        CHASE,
        /** Jumpscare hold while the player struggles. */
        GRAB,
        /** Jumpscare finish: the struggle was lost. */
        FAIL,
        /** Scream after the player escaped or the chase timed out. */
        ESCAPED,
        /** The peek sting: standing in view briefly, then gone. */
        PEEK,
        /** Idle, then it vanishes. */
        LEAVE
    }

    /**
     * Built once from the enum order, so state indices and these names always line up; reordering
     * State changes both together.
     */
    private static final String[] NAMES = names();

    private static String[] names() {
        State[] v = State.values();
        String[] out = new String[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i].name();
        return out;
    }

    /** Model asset. */
    public static final ResourceLocation MODEL =
            new ResourceLocation("valdenor", "models/entity/unknown_model.vmdl");

    private static final float SCALE = 0.95F;
    private static final float HEIGHT = 9.5F;
    /** Collision box; smaller than the rendered model. */
    private static final EntityDimensions DIMS = EntityDimensions.m_20395_(0.9F, 4.6F);

    private static final PlayerSingleton<UnknownEntity> SINGLETON = new PlayerSingleton<>();
    private UUID claimedForPlayer;

    // ---- Effect tuning -----------------------------------------------------
    /** Spawn distance range for the full hunt. */
    private static final double RING_MIN = 36.0;
    private static final double RING_MAX = 48.0;
    /** You must look within ~60deg of where it stands to count as "seeing" it. */
    private static final double LOOK_DOT = 0.5;
    /** How far away it can still be seen. */
    private static final double SEEN_RANGE = 90.0;
    /** Beyond this distance from its target, it gives up and vanishes. */
    private static final double GIVE_UP = SEEN_RANGE + 40.0;
    /** How long it stares before it starts stalking. */
    private static final int STARE_TICKS = 100;
    /** When it closes in this far, it stops caring who is looking. */
    private static final double NECK_DIST = 26.0;
    /** Length of the neck-crack state before the chase starts. */
    private static final int NECK_TICKS = 60;
    /** Grace after you look away before it starts moving, so you can always spot it. */
    private static final int UNSEEN_BEFORE_MOVING = 6;

    /** Navigation speed modifiers. */
    private static final double STALK_SPEED = 0.4;
    private static final double CHASE_SPEED = 0.7;
    /** Horizontal reach of the grab. */
    private static final double GRAB_RANGE = 4.8;
    /** How long the victim stays pinned before the fail damage lands. */
    private static final int FAIL_TICKS = 14;
    /** How long the Scream plays before it leaves. */
    private static final int ESCAPE_TICKS = 52;
    private static final int PEEK_TICKS = 84;
    /** Where the grab holds the victim: in front of it, at this eye height (model units). */
    private static final double HOLD_FORWARD = 5.1;
    private static final double HOLD_EYE_Y = 1.7;
    /** Its face, in its own local model coordinates. */
    private static final Vec3 FACE = new Vec3(0.3, 2.5, 3.85);

    private int chaseTicksLeft;
    private int unseenTicks;
    private boolean peek;

    public UnknownEntity(EntityType<? extends UnknownEntity> type, Level level) {
        super(type, level);
        // Step height 1.6 lets it climb over terrain more than one block high while chasing.
        m_274367_(1.6F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22281_, 1.0);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return DIMS;
    }

    @Override
    public String[] stateNames() {
        return NAMES;
    }

    @Override
    public ResourceLocation modelSource() {
        return MODEL;
    }

    @Override
    public float renderScale() {
        return SCALE;
    }

    @Override
    public float visualHeight() {
        return HEIGHT;
    }

    public State state() {
        // The stored index is clamped so an out-of-range value shows as the first or last state
        // instead of throwing.
        return State.values()[Mth.m_14045_(stateIndex(), 0, State.values().length - 1)];
    }

    private void setState(State s) {
        setStateIndex(s.ordinal());
    }

    @Override
    public String clipFor(float speed) {
        return switch (state()) {
            case STARE -> "Stare";
            case LOOK -> "Look_Around";
            case FROZEN -> "Glitch_Twitch";
            case STALK -> "Glitch_Walk";
            case NECK -> "Neck_Crack";
            case CHASE -> "Run";
            case GRAB, FAIL -> "Jumpscare";
            case ESCAPED -> "Scream";
            case PEEK -> "Peek_Side";
            case LEAVE -> "Idle";
        };
    }

    @Override
    public float clipRate(String clip, float speed) {
        return switch (clip) {
            // Playback follows movement speed, clamped so the clip never drops below half speed or
            // runs too fast.
            case "Glitch_Walk" -> Mth.m_14036_(speed / 2.5935F, 0.5F, 2.0F);
            case "Run" -> Mth.m_14036_(speed / 7.999F, 0.5F, 1.6F);
            default -> 1.0F;
        };
    }

    // ---- Singleton / spawning ---------------------------------------------

    public static boolean canSpawnSingleton(UUID player) {
        return SINGLETON.canSpawnFor(player);
    }

    @Override
    protected void releaseClaim() {
        if (claimedForPlayer != null) SINGLETON.release(claimedForPlayer);
    }

    /** Full hunt: it stares at you, then closes in. */
    public static UnknownEntity spawnHunt(ServerLevel level, ServerPlayer player) {
        return spawn(level, player, false);
    }

    /** Peek sting: closer, standing in view briefly before it is gone. */
    public static UnknownEntity spawnPeek(ServerLevel level, ServerPlayer player) {
        return spawn(level, player, true);
    }

    private static UnknownEntity spawn(ServerLevel level, ServerPlayer player, boolean peekOnly) {
        // One per player: refuse before doing any placement work when this player already has one.
        if (!canSpawnSingleton(player.m_20148_())) return null;
        Vec3 spot = findSpot(level, player, peekOnly ? 26.0 : RING_MIN, peekOnly ? 36.0 : RING_MAX);
        if (spot == null) return null;

        UnknownEntity unknown = new UnknownEntity(ModEntityTypes.UNKNOWN.get(), level);
        unknown.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        unknown.targetUuid = player.m_20148_();
        unknown.peek = peekOnly;
        unknown.faceTowards(player.m_20185_(), player.m_20189_());
        unknown.setStateIndex(peekOnly ? State.PEEK.ordinal() : State.STARE.ordinal());
        unknown.m_21530_();
        level.m_7967_(unknown);

        // The claim is recorded on the entity too, so releaseClaim can free the slot for this
        // player when it goes.
        unknown.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), unknown);
        // The single tell: a low breath where it stands.
        level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                ModSounds.BREATHING.get(), SoundSource.HOSTILE, 1.5F, 0.45F);
        return unknown;
    }

    /**
     * Picks a spawn point on dry, solid ground under open sky, within 18 blocks
     * of the player's height.  The first 16 attempts stay within 75 degrees of
     * the player's look direction; the rest may fall anywhere around them.
     */
    private static Vec3 findSpot(ServerLevel level, ServerPlayer player,
                                 double minDist, double maxDist) {
        RandomSource rng = level.m_213780_();
        Vec3 look = player.m_20154_();
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);
        for (int attempt = 0; attempt < 24; attempt++) {
            // In front of the player first, then any direction.
            double spread = (attempt < 16) ? Math.toRadians(75.0) : Math.PI;
            // A uniform angle within plus or minus spread of the look direction: 75 degrees either
            // side at first, then the full circle.
            double angle = baseAngle + (rng.m_188500_() * 2.0 - 1.0) * spread;
            double dist = minDist + rng.m_188500_() * (maxDist - minDist);
            double x = player.m_20185_() + Math.cos(angle) * dist;
            double z = player.m_20189_() + Math.sin(angle) * dist;
            int bx = Mth.m_14107_(x);
            int bz = Mth.m_14107_(z);
            // Skips columns whose chunk is not loaded before reading the heightmap there.
            if (!level.m_46805_(new BlockPos(bx, 64, bz))) continue;
            // Leaves are ignored, so the spot sits on the ground under tree canopy rather than on
            // the leaves.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            if (Math.abs(y - player.m_20186_()) > 18.0) continue; // not on another roof
            BlockPos feet = new BlockPos(bx, y, bz);
            // The feet block must hold no fluid, and the block below must not be fluid either.
            if (!level.m_6425_(feet).m_76178_()) continue;
            if (!level.m_6425_(feet.m_7495_()).m_76178_()) continue; // walking on water looks broken
            // An empty collision shape below means nothing solid to stand on.
            if (level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) continue; // no solid ground
            if (!level.m_45527_(feet.m_7494_())) continue; // open sky above
            return new Vec3(x, y, z);
        }
        // Null after 24 failed attempts; spawn then gives up and no claim is made.
        return null;
    }

    // ---- Server AI ---------------------------------------------------------

    @Override
    protected void tickServer(ServerLevel level) {
        ServerPlayer target = target(level, GIVE_UP);
        // Also vanishes if the target is gone, so a hunt never lingers without its player.
        if (target == null || m_20270_(target) > GIVE_UP) {
            vanish(level);
            return;
        }
        switch (state()) {
            case STARE, LOOK -> tickStare(level, target);
            case FROZEN, STALK -> tickStalk(level, target);
            case NECK -> tickNeck(level, target);
            case CHASE -> tickChase(level, target);
            case GRAB -> tickGrab(level, target);
            case FAIL -> tickFail(level, target);
            case ESCAPED -> tickEscaped(level, target);
            case PEEK -> tickPeek(level, target);
            // LEAVE lasts one tick: the next server tick removes it.
            case LEAVE -> vanish(level);
        }
    }

    /** Stand rigid, facing the player; after STARE_TICKS it starts stalking. */
    private void tickStare(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        if (stateTicks >= STARE_TICKS) {
            unseenTicks = 0;
            setState(State.STALK);
        }
    }

    /**
     * The core rule: it only ever moves while UNOBSERVED.  Watched → freeze and
     * hold the Twitch.  Unobserved → creep with Glitch_Walk.  Close enough →
     * stop caring who is looking and crack its neck.
     */
    private void tickStalk(ServerLevel level, ServerPlayer target) {
        boolean watched = isSeenByAnyone(level, SEEN_RANGE, LOOK_DOT);
        double dist = m_20270_(target);

        if (watched) {
            // Any watcher resets the grace count, so each look restarts the wait before it can
            // move again.
            unseenTicks = 0;
            freezeInPlace();
            faceTowards(target.m_20185_(), target.m_20189_());
            // Only set on change so the state tick counter is not restarted every watched tick.
            if (state() != State.FROZEN) setState(State.FROZEN);
            return;
        }

        unseenTicks++;
        // With a threshold of 6, it stays still for the first five unwatched ticks and starts
        // moving on the sixth.
        if (unseenTicks < UNSEEN_BEFORE_MOVING) {
            // A beat of grace: give the player the chance to spot it.
            freezeInPlace();
            return;
        }
        // The neck check comes after the grace period, so it can only begin the neck crack while
        // unobserved.
        if (dist <= NECK_DIST) {
            freezeInPlace();
            faceTowards(target.m_20185_(), target.m_20189_());
            setState(State.NECK);
            return;
        }
        // Same guard as above: the STALK timer keeps running across consecutive moving ticks.
        if (state() != State.STALK) setState(State.STALK);
        m_21573_().m_5624_(target, STALK_SPEED);
    }

    /** Three deliberate cracks, then a beat, then it commits. */
    private void tickNeck(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        // Snaps land on ticks 13, 39 and 51, each pitch varied between 0.55 and 0.75.
        if (stateTicks == 13 || stateTicks == 39 || stateTicks == 51) {
            level.m_6263_(null, m_20185_(), m_20186_() + 6, m_20189_(),
                    ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, 3.0F,
                    0.55F + f_19796_.m_188501_() * 0.2F);
        }
        if (stateTicks >= NECK_TICKS) {
            chaseTicksLeft = ModSettings.HUNT_CHASE_SECONDS.get() * 20;
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.CHASE_STARTED.get(), SoundSource.HOSTILE, 1.4F, 1.0F);
            setState(State.CHASE);
        }
    }

    private void tickChase(ServerLevel level, ServerPlayer target) {
        m_21573_().m_5624_(target, CHASE_SPEED);
        double flat = Math.hypot(target.m_20185_() - m_20185_(), target.m_20189_() - m_20189_());
        // Reach is measured horizontally, with a separate vertical limit of 5 blocks so it cannot
        // grab a player far above or below it.
        if (flat <= GRAB_RANGE && Math.abs(target.m_20186_() - m_20186_()) < 5.0) {
            startGrab(level, target);
            return;
        }
        // Counts down only on ticks without a grab; reaching zero or below ends the chase.
        if (--chaseTicksLeft <= 0) {
            // The chase timed out: it roars and gives up.
            level.m_6263_(null, m_20185_(), m_20186_() + 5, m_20189_(),
                    ModSounds.HUNT_ROAR.get(), SoundSource.HOSTILE, 2.5F, 0.8F);
            setState(State.ESCAPED);
        }
    }

    /** Horizontal sideways unit vector from its yaw. */
    private Vec3 left() {
        double yaw = Math.toRadians(this.m_146908_());
        // Cosine and sine of yaw give the horizontal axis perpendicular to facing, used for the
        // sideways model offset.
        return new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
    }

    /** Entity-local point (model units scaled into world offsets). */
    private Vec3 local(double right, double up, double fwd) {
        // Offsets are in model units and multiplied by SCALE, so they track the rendered size.
        return this.m_20182_()
                .m_82549_(left().m_82490_(right * SCALE))
                .m_82549_(forward().m_82490_(fwd * SCALE))
                .m_82520_(0.0, up * SCALE, 0.0);
    }

    /** Stops, faces the victim and starts the grab. */
    private void startGrab(ServerLevel level, ServerPlayer victim) {
        freezeInPlace();
        faceTowards(victim.m_20185_(), victim.m_20189_());
        level.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.6F, 0.7F);
        setState(State.GRAB);
    }

    /** Where the held victim's feet go so their eyes sit at the hold point in front of it. */
    private Vec3 holdFeet(ServerPlayer victim) {
        // Straight ahead of it, eyes at the scaled hold height.
        Vec3 p = local(0.0, 0.0, HOLD_FORWARD);
        // Subtracts the victim's eye height so their eyes, not their feet, end up at the scaled
        // hold height: 1.7 times 0.95 is about 1.62 above its own feet.
        return new Vec3(p.f_82479_, m_20186_() + HOLD_EYE_Y * SCALE - victim.m_20192_(), p.f_82481_);
    }

    /** Its face in world space. */
    private Vec3 faceTarget() {
        return local(FACE.f_82479_, FACE.f_82480_, FACE.f_82481_);
    }

    @Override
    public Vec3 focusPoint() {
        // During the grab and the finish, the focus is its face.
        return (state() == State.GRAB || state() == State.FAIL)
                ? faceTarget() : super.focusPoint();
    }

    private void tickGrab(ServerLevel level, ServerPlayer victim) {
        freezeInPlace();
        // stateTicks modulo 28 plus 16 cycles through frames 16 to 43 and then wraps, so the hold
        // loops for as long as the struggle lasts.
        holdAnimAt(16 + stateTicks % 28);  // loops frames 16-43 while holding
        // tickStruggle returns 1 when the victim breaks free and 2 when the grab is finished; any
        // other value keeps holding.
        int result = tickStruggle(level, victim, holdFeet(victim), faceTarget());
        if (result == 1) {
            // Flattened to the horizontal plane and then normalised, so the knockback is always
            // 1.1 blocks per tick sideways, with a fixed 0.5 upward.
            Vec3 away = victim.m_20182_().m_82546_(m_20182_())
                    .m_82542_(1, 0, 1).m_82541_().m_82490_(1.1);
            victim.m_5997_(away.f_82479_, 0.5, away.f_82481_);
            // Marks the velocity change so it is sent to the client; without it the push may not
            // reach the player.
            victim.f_19864_ = true;
            level.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 1.6F, 0.9F);
            setState(State.ESCAPED);
        } else if (result == 2) {
            setState(State.FAIL);
            // Jump the clip to frame 40 for the finish.
            holdAnimAt(40);
        }
    }

    /** Keeps the victim pinned, then deals the fail damage and leaves. */
    private void tickFail(ServerLevel level, ServerPlayer victim) {
        freezeInPlace();
        pin(victim, holdFeet(victim), faceTarget());
        // The victim stays pinned each tick until the damage lands at tick 14.
        if (stateTicks >= FAIL_TICKS) {
            dealFailDamage(level, victim);
            setState(State.LEAVE);
        }
    }

    /** Screams at the player, then leaves. */
    private void tickEscaped(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        if (stateTicks >= ESCAPE_TICKS) setState(State.LEAVE);
    }

    /** The sting: it vanishes once watched long enough, or when its time runs out. */
    private void tickPeek(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        // A stricter look cone than LOOK_DOT, and only after the first 24 ticks, so a passing
        // glance when it appears does not end the sting at once.
        if (stateTicks > 24 && isSeenBy(target, 0.8)) {
            // Reuses unseenTicks as a count of ticks it has been watched; after 31 watched ticks
            // it vanishes even before PEEK_TICKS.
            unseenTicks++;
            if (unseenTicks > 30) {
                vanish(level);
                return;
            }
        }
        if (stateTicks >= PEEK_TICKS) vanish(level);
    }

    private void vanish(ServerLevel level) {
        // Particle burst and sound, then removal.
        level.m_8767_(ParticleTypes.f_123755_,
                m_20185_(), m_20186_() + 3.0, m_20189_(), 60, 1.2, 3.0, 1.2, 0.02);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                ModSounds.TELEPORT_AWAY.get(), SoundSource.HOSTILE, 1.4F, 0.6F);
        this.m_146870_();
    }
}
