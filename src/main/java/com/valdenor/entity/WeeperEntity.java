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
 * The Weeper: kneels sobbing with its back to the player, wakes when the
 * player comes close or watches it long enough, turns, unfolds, screams,
 * then crawls after the player to grab them.
 */
public class WeeperEntity extends V2Monster {

    // ------------------------------------------------------------------ states

    /** The ordinal is the synced state index. */
    public enum State {
        KNEEL,    // 0 weep on the floor
        TURN,     // 1 head snap
        UNFOLD,   // 2 uncurl + stand (begins facing away)
        SCREAM,   // 3 scream facing the player
        CRAWL,    // 4 the chase
        GRAB,     // 5 jumpscare grab
        FAIL,     // 6 grab resolved — real damage
        ESCAPED,  // 7 grab shaken off or chase timed out — one calm beat
        LEAVE     // 8 vanish
    }

    /** State names, in ordinal order. */
    private static final String[] NAMES = names();

    private static String[] names() {
        State[] v = State.values();
        String[] out = new String[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i].name();
        return out;
    }

    // ------------------------------------------------------------------ model

    public static final ResourceLocation MODEL =
            new ResourceLocation("valdenor", "models/entity/weeper_model.vmdl");

    /** Uniform render scale. */
    private static final float SCALE = 1.0f;

    // ------------------------------------------------------------------ metrics

    /** Visual height of the model. */
    private static final float HEIGHT = 3.4f;
    /**
     * Hitbox is 3.0 tall while the model draws at 3.4, so the top of the visual pokes above what
     * collides.
     */
    private static final EntityDimensions DIMS = EntityDimensions.m_20395_(0.8f, 3.0f);

    /** Spawn distance range from the player. */
    private static final double RING_MIN = 28.0, RING_MAX = 44.0;

    /** A player within this distance wakes it. */
    private static final double WAKE_DISTANCE = 15.0;
    /** Being watched for this long also wakes it — you
     *  can't keep standing where you can see it forever. */
    private static final int WAKE_WATCH_TICKS = 140;
    /** Player farther than this: drop the hunt rather than crawl for an hour. */
    private static final double GIVE_UP = 150.0;

    // ------------------------------------------------------------------ timings

    private static final int   TURN_TICKS    = 60;
    private static final int   UNFOLD_TICKS  = 50;
    private static final int   SCREAM_TICKS  = 47;
    private static final int   FAIL_TICKS    = 14;
    private static final int   ESCAPE_TICKS  = 33;
    private static final double CRAWL_SPEED  = 0.85;
    private static final double GRAB_RANGE       = 2.9;

    // ------------------------------------------------------------------ grab

    /** Where the grabbed victim is held relative to the body. */
    private static final double HOLD_FORWARD = 2.1, HOLD_EYE_Y = 2.0;
    /** Look-target while held/pinned. */
    private static final Vec3 FACE = new Vec3(0.0, HOLD_EYE_Y, 1.2);

    /** Ticks left before the crawl gives up. */
    private int chaseTicksLeft;
    /** Ticks the target has spent looking at it while it kneels. */
    private int watchedTicks;
    /** Degrees spun so far during UNFOLD. */
    private float turned;
    private int nextSob = 40;

    public WeeperEntity(EntityType<? extends WeeperEntity> type, Level level) {
        super(type, level);
        m_274367_(1.4f); // step height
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

    @Override public String[] stateNames() { return NAMES; }
    @Override public ResourceLocation modelSource() { return MODEL; }
    @Override public float renderScale() { return SCALE; }
    @Override public float visualHeight() { return HEIGHT; }

    public State state() {
        // Clamped so a synced index outside 0..8 still maps to a valid state instead of throwing.
        return State.values()[Mth.m_14045_(stateIndex(), 0, State.values().length - 1)];
    }

    private void setState(State s) { setStateIndex(s.ordinal()); }

    // ------------------------------------------------------------------ animation

    @Override
    public String clipFor(float speed) {
        return switch (state()) {
            case KNEEL  -> "Kneel";
            case TURN   -> "TurnHead";
            case UNFOLD -> "Unfold";
            case SCREAM -> "Scream";
            case CRAWL  -> "Crawl";
            case GRAB, FAIL -> "Jumpscare";
            case ESCAPED -> "Collapse";
            // LEAVE's tick discards the entity, so this clip is never seen for more than one
            // frame.
            case LEAVE  -> "Kneel"; // irrelevant, discarded the same tick
        };
    }

    @Override
    public float clipRate(String clip, float speed) {
        // Crawl playback follows speed: speed 5 plays at 1x, and the rate is held within
        // 0.7x..2.4x.
        return "Crawl".equals(clip) ? Mth.m_14036_(speed / 5.0f, 0.7f, 2.4f) : 1.0f;
    }

    // ------------------------------------------------------------------ singleton

    private static final PlayerSingleton<WeeperEntity> SINGLETON = new PlayerSingleton<>();

    public static boolean canSpawnSingleton(UUID player) {
        return SINGLETON.canSpawnFor(player);
    }

    private UUID claimedForPlayer;

    @Override
    protected void releaseClaim() {
        // Only entities placed through spawnHunt hold a claim, so one created any other way
        // releases nothing.
        if (claimedForPlayer != null) SINGLETON.release(claimedForPlayer);
    }

    /**
     * Spawns a kneeling Weeper {@code RING_MIN..RING_MAX} from the player,
     * one per player; null if none could be placed.
     */
    public static WeeperEntity spawnHunt(ServerLevel level, ServerPlayer player) {
        // One Weeper per player: refuses before any spot is searched.
        if (!canSpawnSingleton(player.m_20148_())) return null;

        Vec3 spot = findSpot(level, player, RING_MIN, RING_MAX);
        if (spot == null) return null;

        WeeperEntity w = new WeeperEntity(ModEntityTypes.WEEPER.get(), level);
        w.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        w.targetUuid = player.m_20148_();
        w.faceTowards(player.m_20185_(), player.m_20189_());
        // Start with its back to the player.
        w.spinYaw(180.0F);
        w.f_19859_ = w.m_146908_();
        w.f_20884_ = w.m_146908_();
        w.f_20886_ = w.m_146908_();
        // Claimed only after the entity is added, so a failed spot search above leaves no stale
        // claim.
        w.setStateIndex(State.KNEEL.ordinal());
        // never despawn naturally
        w.m_21530_();
        level.m_7967_(w);

        w.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), w);
        return w;
    }

    /**
     * Samples a loaded surface spot {@code min..max} blocks from the player,
     * within 12 blocks of their height, dry, on a solid floor and open to
     * the sky.
     */
    private static Vec3 findSpot(ServerLevel level, ServerPlayer player,
                                 double min, double max) {
        RandomSource rng = level.m_213780_();
        Vec3 look = player.m_20154_();
        // Angle in the x/z plane of the look vector, matching the cos/sin offsets below.
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);

        // Thirty tries: the first twenty stay in front of the player (±80°), the last ten take any
        // direction.
        for (int attempt = 0; attempt < 30; attempt++) {
            // within 80° of the look direction first, anywhere after that
            double spread = attempt < 20 ? Math.toRadians(80) : Math.PI;
            double angle = baseAngle + (rng.m_188500_() * 2.0 - 1.0) * spread;
            double dist = min + rng.m_188500_() * (max - min);

            int bx = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist);
            int bz = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist);
            // Only checks that the chunk is loaded; the y of 64 is just a column probe.
            if (!level.m_46805_(new BlockPos(bx, 64, bz))) continue;

            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            BlockPos feet = new BlockPos(bx, y, bz);
            // Rejects spots more than 12 blocks above or below the player's feet.
            if (Math.abs(y - player.m_20186_()) > 12) continue;
            // Both the feet block and the one below must hold no fluid.
            if (!level.m_6425_(feet).m_76178_()) continue;
            if (!level.m_6425_(feet.m_7495_()).m_76178_()) continue;
            // The block underneath needs a non-empty collision shape, so it stands on something
            // solid.
            if (level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) continue;
            if (!level.m_45527_(feet.m_7494_())) continue;

            return new Vec3(bx + 0.5, y, bz + 0.5);
        }
        return null;
    }

    // ------------------------------------------------------------------ AI

    @Override
    protected void tickServer(ServerLevel level) {
        // Looks the target up within GIVE_UP, then re-checks distance because the lookup range
        // alone is not relied on.
        ServerPlayer target = target(level, GIVE_UP);
        if (target == null || m_20270_(target) > GIVE_UP) { vanish(level); return; }

        switch (state()) {
            case KNEEL  -> tickKneel(level, target);
            case TURN   -> tickTurn(level, target);
            case UNFOLD -> tickUnfold(level, target);
            case SCREAM -> tickScream(level, target);
            case CRAWL  -> tickCrawl(level, target);
            case GRAB   -> tickGrab(level, target);
            case FAIL   -> tickFail(level, target);
            case ESCAPED -> tickEscaped(level, target);
            case LEAVE  -> vanish(level);
        }
    }

    // ---- KNEEL: the weep

    /** Sobs in place until the player comes close or has watched it long enough. */
    private void tickKneel(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        // nextSob is compared to stateTicks; it is never reset when the state changes.
        if (stateTicks >= nextSob) {
            level.m_6263_(null, m_20185_(), m_20186_() + 1.2, m_20189_(),
                    SoundEvents.f_11919_, SoundSource.HOSTILE,
                    2.2f, 0.55f + f_19796_.m_188501_() * 0.25f);
            // next sob 3 to 5.5 seconds later
            nextSob = stateTicks + 60 + f_19796_.m_188503_(50);
        }

        double dist = m_20270_(target);
        // Watching only counts within 60 blocks; the count never decays, so looking away does not
        // reset it.
        if (dist < 60 && isSeenBy(target, 0.4)) watchedTicks++;

        if (dist <= WAKE_DISTANCE || watchedTicks >= WAKE_WATCH_TICKS) {
            setState(State.TURN);
            return;
        }

        // 8000 ticks kneeling without waking ends the hunt.
        if (stateTicks > 20 * 400) vanish(level); // ~7 minutes unresolved
    }

    // ---- TURN: the head snap

    private void tickTurn(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        // two bone cracks during the head turn
        if (stateTicks == 44 || stateTicks == 53) {
            level.m_6263_(null, m_20185_(), m_20186_() + 2.0, m_20189_(),
                    ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE,
                    2.4f, 0.5f + f_19796_.m_188501_() * 0.2f);
        }
        // turned is reset here so UNFOLD always spins a full 180° from this point.
        if (stateTicks >= TURN_TICKS) { turned = 0f; setState(State.UNFOLD); }
    }

    // ---- UNFOLD: uncurl facing away

    private void tickUnfold(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        // After a short settle, spin round by up to 7° a tick until it has turned 180°.
        if (stateTicks >= 6 && turned < 180f) {
            float step = Math.min(7.0f, 180f - turned);
            spinYaw(step);
            turned += step;
        }
        if (stateTicks >= UNFOLD_TICKS) {
            // Snaps to face the player exactly, covering any drift from the stepwise spin.
            faceTowards(target.m_20185_(), target.m_20189_());
            level.m_6263_(null, m_20185_(), m_20186_() + 2.5, m_20189_(),
                    ModSounds.HUNT_ROAR.get(), SoundSource.HOSTILE, 2.6f, 0.9f);
            setState(State.SCREAM);
        }
    }

    // ---- SCREAM

    private void tickScream(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        // the chase starts when the scream ends
        if (stateTicks >= SCREAM_TICKS) {
            // Setting is in seconds; ×20 converts to ticks.
            chaseTicksLeft = ModSettings.HUNT_CHASE_SECONDS.get() * 20;
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.CHASE_STARTED.get(), SoundSource.HOSTILE, 1.4f, 0.8f);
            setState(State.CRAWL);
        }
    }

    // ---- CRAWL: the chase

    private Vec3 faceTarget() { return bodyPoint(FACE.f_82479_, FACE.f_82480_, FACE.f_82481_); }

    /** Looks at the face point while grabbing or pinning. */
    @Override
    public Vec3 focusPoint() {
        return state() == State.GRAB || state() == State.FAIL
                ? faceTarget() : super.focusPoint();
    }

    private void tickCrawl(ServerLevel level, ServerPlayer target) {
        m_21573_().m_5624_(target, CRAWL_SPEED);
        faceTowards(target.m_20185_(), target.m_20189_());

        // Horizontal distance only; the height check is separate so a player directly above or
        // below is not caught.
        double flat = Math.hypot(target.m_20185_() - m_20185_(), target.m_20189_() - m_20189_());
        // Catch only within reach horizontally and roughly on the same level.
        if (flat <= GRAB_RANGE
                && Math.abs(target.m_20186_() - m_20186_()) < 3.0) {
            freezeInPlace();
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.6f, 0.6f);
            setState(State.GRAB);
            return;
        }

        // Chase timed out: one last sob, then it collapses.
        if (--chaseTicksLeft <= 0) {
            level.m_6263_(null, m_20185_(), m_20186_() + 1.5, m_20189_(),
                    SoundEvents.f_11919_, SoundSource.HOSTILE, 2.4f, 0.5f);
            setState(State.ESCAPED);
        }
    }

    // ---- GRAB / FAIL / ESCAPED

    private void tickGrab(ServerLevel level, ServerPlayer victim) {
        freezeInPlace();
        // Loops the hold animation over frames 14..45.
        holdAnimAt(14 + stateTicks % 32);
        // tickStruggle results used here: 1 means the victim broke free, 2 means the struggle was
        // lost; anything else keeps holding.
        int result = tickStruggle(level, victim, holdFeetAt(victim, HOLD_FORWARD, HOLD_EYE_Y), faceTarget());
        if (result == 1) {
            // broke free: shove the victim away
            Vec3 away = victim.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(1.0);
            victim.m_5997_(away.f_82479_, 0.45, away.f_82481_);
            // Marks velocity as changed so the server sends the shove to the player's client.
            victim.f_19864_ = true;
            level.m_6263_(null, m_20185_(), m_20186_() + 2.0, m_20189_(),
                    SoundEvents.f_11919_, SoundSource.HOSTILE, 2.4f, 0.5f);
            setState(State.ESCAPED);
        } else if (result == 2) {
            // struggle lost
            setState(State.FAIL);
            // Set after the state switch so FAIL starts on the pinned pose frame.
            holdAnimAt(34);
        }
    }

    private void tickFail(ServerLevel level, ServerPlayer victim) {
        freezeInPlace();
        pin(victim, holdFeetAt(victim, HOLD_FORWARD, HOLD_EYE_Y), faceTarget());
        if (stateTicks >= FAIL_TICKS) {
            dealFailDamage(level, victim);
            setState(State.LEAVE);
        }
    }

    private void tickEscaped(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        if (stateTicks >= ESCAPE_TICKS) {
            setState(State.LEAVE);
        }
    }

    private void vanish(ServerLevel level) {
        // Particles and sound play before discard, while the position is still valid.
        level.m_8767_(ParticleTypes.f_123746_, m_20185_(), m_20186_() + 1.4, m_20189_(), 20, 0.5, 1.0, 0.5, 0.02);
        level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.2, m_20189_(), 20, 0.5, 1.0, 0.5, 0.02);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                ModSounds.TELEPORT_AWAY.get(), SoundSource.HOSTILE, 1.0f, 0.7f);
        m_146870_();
    }

}
