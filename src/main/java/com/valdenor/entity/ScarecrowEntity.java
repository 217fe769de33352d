package com.valdenor.entity;

import com.valdenor.config.ModSettings;
import com.valdenor.sound.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * SCARECROW -- The Scarecrow. It is planted on a log post out in the open some
 * way from the player and hunts them there. While anyone is looking at it, it
 * freezes and stares; once it is no longer watched it creeps closer, and if it
 * gets near enough unseen it bolts in and tries to grab the player.
 *
 * A sighting-only scarecrow never leaves its post: it hangs there to be seen
 * and then vanishes on its own.
 * State machine:
 *   HANG -> UNHOOK -> STALK/WATCHED -> SCREAM -> CHASE -> GRAB/FAIL/ESCAPED -> LEAVE
 */
public class ScarecrowEntity extends V2Monster {

    /**
     * Holds at most one scarecrow per player. A spawn is refused while the player's claim is held,
     * and releaseClaim gives it back.
     */
    private static final PlayerSingleton<ScarecrowEntity> SINGLETON = new PlayerSingleton<>();

    /**
     * Ordinals are what gets stored through setStateIndex, and NAMES follows this order.
     * Reordering or inserting states changes the meaning of any stored index.
     */
    public enum State { HANG, UNHOOK, STALK, WATCHED, SCREAM, CHASE, GRAB, FAIL, ESCAPED, LEAVE }

    /**
     * Built from State.values(), so entry i is always the name of the state with ordinal i.
     */
    private static final String[] NAMES = names();
    private static String[] names() {
        State[] v = State.values();
        String[] out = new String[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i].name();
        return out;
    }

    public static final ResourceLocation MODEL =
            new ResourceLocation("valdenor", "models/entity/scarecrow_model.vmdl");

    private static final float SCALE = 1.0F;
    private static final float HEIGHT = 3.4F;
    private static final EntityDimensions DIMS = EntityDimensions.m_20395_(0.3F, 2.5F);

    /**
     * Hunts are placed 30 to 44 blocks from the player. Sightings use their own 24 to 40 band in
     * spawn.
     */
    private static final double RING_MIN = 30.0D;    // the scarecrow hangs further from the player, out in the open
    private static final double RING_MAX = 44.0D;
    /**
     * Past this distance, or with no target found within it, the scarecrow vanishes on the next
     * server tick.
     */
    private static final double GIVE_UP = 140.0D;

    private static final double SEEN_RANGE = 110.0D;
    /**
     * Look threshold passed to the sight checks in both the hang and stalk states.
     */
    private static final double LOOK_DOT = 0.35D;

    private static final int UNHOOK_TICKS = 50;
    private static final int SCREAM_TICKS = 44;
    private static final int FAIL_TICKS = 14;
    private static final int ESCAPE_TICKS = 44;
    // A slow creep while unwatched and still far off; a fast chase once it bolts in.
    private static final double STALK_SPEED = 0.4D;
    private static final double CHASE_SPEED = 0.85D;
    private static final double GRAB_RANGE = 2.5D;
    // The player is held in front of the gripper, with their eyes at this height above its feet.
    private static final double HOLD_FORWARD = 1.4D;
    private static final double HOLD_EYE_Y = 1.7D;
    // Face offset in the model's LOCAL space (model units).
    private static final Vec3 FACE = new Vec3(0.17D, 1.7D, 0.0D);

    /**
     * Set from the configured chase seconds times 20 and counted down once per chase tick.
     */
    private int chaseTicksLeft;
    /**
     * Counts consecutive unwatched stalk ticks. Reset when watched and on leaving UNHOOK.
     */
    private int unseenTicks;
    private int watchedTicks;

    private UUID claimedForPlayer;

    /** How long a sighting-only scarecrow has been seen while hanging. */
    private int seenTicks;
    private boolean sightingOnly;

    /**
     * Only the blocks this scarecrow actually placed, so clearPost never removes logs that were
     * already there.
     */
    private final List<BlockPos> postBlocks = new ArrayList<>();

    public ScarecrowEntity(EntityType<? extends ScarecrowEntity> type, Level level) {
        super(type, level);
        this.m_274367_(1.1F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 96.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22281_, 1.0D);
    }

    @Override public EntityDimensions m_6972_(Pose pose) { return DIMS; }

    @Override public String[] stateNames() { return NAMES; }
    @Override public ResourceLocation modelSource() { return MODEL; }
    @Override public float renderScale() { return SCALE; }
    @Override public float visualHeight() { return HEIGHT; }

    public State state() {
        // The stored index is clamped into range, so an out-of-range value maps to HANG or LEAVE
        // instead of throwing.
        return State.values()[Mth.m_14045_(stateIndex(), 0, State.values().length - 1)];
    }

    private void setState(State s) { setStateIndex(s.ordinal()); }

    @Override public boolean billboard() { return true; }

    /** The animation clip played in each state. */
    @Override
    public String clipFor(float speed) {
        return switch (state()) {
            case HANG -> "Hang";
            case UNHOOK -> "Unhook";
            case STALK -> "Walk";
            case WATCHED -> "Stare";
            case SCREAM, ESCAPED -> "Scream";
            case CHASE -> "Run";
            case GRAB, FAIL -> "Jumpscare";
            case LEAVE -> "Idle";
        };
    }

    /** Walk and run clips play faster the faster it moves. */
    @Override
    public float clipRate(String clip, float speed) {
        return switch (clip) {
            // Animation speed follows movement speed within 0.7 to 2.0. For example, speed 1.2
            // gives 1.0, and speed 0.6 gives 0.5, which is raised to 0.7.
            case "Walk" -> Mth.m_14036_(speed / 1.2F, 0.7F, 2.0F);
            case "Run" -> Mth.m_14036_(speed / 5.0F, 0.7F, 2.0F);
            default -> 1.0F;
        };
    }

    public static boolean canSpawnSingleton(UUID player) { return SINGLETON.canSpawnFor(player); }

    @Override protected void releaseClaim() { if (claimedForPlayer != null) SINGLETON.release(claimedForPlayer); }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("SightingOnly", sightingOnly);
        long[] posts = new long[postBlocks.size()];
        for (int i = 0; i < posts.length; i++) posts[i] = postBlocks.get(i).m_121878_();
        tag.m_128388_("PostBlocks", posts);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        sightingOnly = tag.m_128471_("SightingOnly");
        postBlocks.clear();
        for (long p : tag.m_128467_("PostBlocks")) postBlocks.add(BlockPos.m_122022_(p));
    }
    @Override public void m_142687_(Entity.RemovalReason reason) {
        // Take the post blocks down when the scarecrow is removed for good.
        if (!this.m_9236_().m_5776_() && reason.m_146965_()) clearPost();
        super.m_142687_(reason);
    }

    // ---- spawning ----

    /** Spawn a scarecrow hunt out in the open: planted on a post, then
     *  it stalks the player. Spawns nothing while one is active. */
    public static ScarecrowEntity spawnHunt(ServerLevel level, ServerPlayer player) {
        return spawn(level, player, false);
    }

    /** Spawn a brief "there's a scarecrow out there" sighting in the open: it
     *  hangs on its post to be seen, then leaves -- a teasing warning. */
    public static ScarecrowEntity spawnSighting(ServerLevel level, ServerPlayer player) {
        return spawn(level, player, true);
    }

    private static ScarecrowEntity spawn(ServerLevel level, ServerPlayer player, boolean sighting) {
        // Returns null without side effects while this player already has a claimed scarecrow.
        if (!canSpawnSingleton(player.m_20148_())) return null;
        // Hang in the open, a sighting a little closer than a hunt.
        BlockPos base = findSpot(level, player, sighting ? 24.0D : RING_MIN, sighting ? 40.0D : RING_MAX);
        if (base == null) return null;
        // The facing is snapped to the horizontal direction from the post centre towards the
        // player.
        Direction facing = Direction.m_122366_(player.m_20185_() - (base.m_123341_() + 0.5D),
                0.0D, player.m_20189_() - (base.m_123343_() + 0.5D));
        ScarecrowEntity s = new ScarecrowEntity(ModEntityTypes.SCARECROW.get(), level);
        Vec3 front = new Vec3(facing.m_122429_(), 0.0D, facing.m_122431_());
        // The body stands 0.7 blocks in front of the post, on the player's side, at the post's
        // base height.
        s.m_6034_(base.m_123341_() + 0.5D + front.f_82479_ * 0.7D,
                base.m_123342_(),
                base.m_123343_() + 0.5D + front.f_82481_ * 0.7D);
        float yaw = facing.m_122435_();
        s.m_146922_(yaw); s.f_19859_ = yaw;
        s.m_5618_(yaw); s.f_20884_ = yaw; s.m_5616_(yaw); s.f_20886_ = yaw;
        s.buildPost(level, base, facing);
        s.targetUuid = player.m_20148_();
        s.sightingOnly = sighting;
        // Every spawn starts in HANG. The sightingOnly flag decides which branch of tickHang runs.
        s.setStateIndex(State.HANG.ordinal());
        s.m_21530_();
        level.m_7967_(s);
        // The claim is recorded only after the entity is added. Any early return above leaves the
        // player unclaimed.
        s.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), s);
        return s;
    }

    /** Find a body spot in an angular band that FAVOURS where the player is
     *  looking (so they can see it), falling back to a full ring if needed. */
    private static BlockPos findSpot(ServerLevel level, ServerPlayer player, double min, double max) {
        RandomSource rng = level.m_213780_();
        Vec3 look = player.m_20154_();
        // The angle is measured in the XZ plane to match the cos/sin offsets below.
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);
        for (int attempt = 0; attempt < 30; attempt++) {
            // First 20 tries bias into the player's gaze; the last 10 go anywhere.
            double spread = attempt < 20 ? Math.toRadians(80.0D) : Math.PI;
            double angle = baseAngle + (rng.m_188500_() * 2.0D - 1.0D) * spread;
            double dist = min + rng.m_188500_() * (max - min);
            int bx = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist);
            int bz = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist);
            // Skips columns whose chunk is not loaded at the probe position.
            if (!level.m_46805_(new BlockPos(bx, 64, bz))) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            // Rejects surfaces more than 12 blocks above or below the player's feet.
            if (Math.abs(y - player.m_20186_()) > 12) continue;
            BlockPos feet = new BlockPos(bx, y, bz);
            // Both the spot and the block under it must be free of fluid.
            if (!level.m_6425_(feet).m_76178_() || !level.m_6425_(feet.m_7495_()).m_76178_()) continue;
            // The ground block must have a non-empty collision shape and a sturdy top face.
            if (level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) continue;
            if (!level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) continue;
            // The block above the feet must see the sky, which keeps the post out in the open.
            if (!level.m_45527_(feet.m_7494_())) continue;
            return feet;
        }
        return null;
    }

    /** Plant a few vertical log blocks as the pole the scarecrow hangs on. */
    private void buildPost(ServerLevel level, BlockPos base, Direction facing) {
        BlockState log = Blocks.f_49999_.m_49966_();
        // Four logs, from base up to base+3.
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos p = base.m_6630_(dy);
            BlockState there = level.m_8055_(p);
            // Only air or replaceable blocks are overwritten. Anything else is left alone and not
            // recorded.
            if (there.m_60795_() || there.m_247087_()) {
                level.m_7731_(p, log, 2);
                postBlocks.add(p);
            }
        }
    }

    /** Take the post back down when the scarecrow leaves. */
    private void clearPost() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        for (BlockPos p : postBlocks) {
            // A recorded spot that no longer holds a log is skipped, so a player's later change
            // there is kept.
            if (level.m_8055_(p).m_60713_(Blocks.f_49999_)) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        postBlocks.clear();
    }

    // ---- state machine ----

    @Override
    protected void tickServer(ServerLevel level) {
        ServerPlayer target = target(level, GIVE_UP);
        // Losing the target or falling behind past GIVE_UP ends any state at once.
        if (target == null || m_20270_(target) > GIVE_UP) { vanish(level); return; }
        switch (state()) {
            case HANG -> tickHang(level, target);
            case UNHOOK -> tickUnhook(level, target);
            case STALK, WATCHED -> tickStalk(level, target);
            case SCREAM -> tickScream(level, target);
            case CHASE -> tickChase(level, target);
            case GRAB -> tickGrab(level, target);
            case FAIL -> tickFail(level, target);
            case ESCAPED -> tickEscaped(level, target);
            case LEAVE -> vanish(level);
        }
    }

    private void tickHang(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        double dist = m_20270_(target);
        boolean seen = isSeenBy(target, LOOK_DOT);
        if (sightingOnly) {
            // The warning sighting: once it has been seen for a while and is looked away from, it leaves.
            if (seen && dist < RING_MIN + 40.0D) seenTicks++;
            else if (seenTicks > 50 && stateTicks > 40) { vanish(level); return; }
            // Hard limit of 1200 ticks, which is 60 seconds, whether or not it was ever seen.
            if (stateTicks > 1200) { vanish(level); return; }
            return;
        }
        // A hunt-type scarecrow is unhooked once it's close, shortly after being
        // seen nearby, or after hanging unseen for a long time.
        if ((dist < RING_MIN + 10.0D && seen && stateTicks > 40) || dist < 9.0D
                || (stateTicks > 2400 && !seen)) setState(State.UNHOOK);
    }

    /** It drops from the post and begins to approach. */
    private void tickUnhook(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        // Two thumps at ticks 12 and 29, the second lower in pitch.
        if (stateTicks == 12 || stateTicks == 29) {
            level.m_6263_(null, m_20185_(), m_20186_() + 1.5D, m_20189_(),
                    ModSounds.WINDOW_THUMP.get(), SoundSource.HOSTILE, 1.8F, stateTicks == 12 ? 0.6F : 0.45F);
        }
        if (stateTicks > 14) faceTowards(target.m_20185_(), target.m_20189_());
        // The unseen counter is reset here so the four-tick grace in tickStalk starts fresh.
        if (stateTicks >= UNHOOK_TICKS) { unseenTicks = 0; setState(State.STALK); }
    }

    /** It stalks the player IN THE OPEN. While anyone looks at it, it freezes and
     *  stares; if the player is very close, or fairly close and has stared for a
     *  while, it screams. Once it is no longer watched it waits a few ticks, then
     *  either creeps closer or, if already near, starts the chase. */
    private void tickStalk(ServerLevel level, ServerPlayer target) {
        // Being watched by any player in range freezes it, not only by the target.
        boolean watched = isSeenByAnyone(level, SEEN_RANGE, LOOK_DOT);
        double dist = m_20270_(target);

        if (watched) {
            unseenTicks = 0;
            freezeInPlace();
            faceTowards(target.m_20185_(), target.m_20189_());
            // The stare timer restarts only on entering WATCHED, not on every watched tick.
            if (state() != State.WATCHED) { setState(State.WATCHED); watchedTicks = 0; }
            watchedTicks++;
            boolean close = dist <= 6.0D;
            // 70 watched ticks is 3.5 seconds of staring within 15 blocks.
            boolean stalkedTooLong = dist <= 15.0D && watchedTicks > 70;
            if (close || stalkedTooLong) startScream(level, target);
            return;
        }

        // Not watched: only a few ticks before it stops standing still.
        watchedTicks = 0;
        unseenTicks++;
        // Stays frozen for the first three unwatched ticks, so a quick glance away does not start
        // it moving.
        if (unseenTicks < 4) { freezeInPlace(); return; }

        // Near and unwatched, it skips the scream and chases at once.
        if (dist <= 10.0D) { startChase(level, target); return; }
        if (state() != State.STALK) setState(State.STALK);
        m_21573_().m_5624_(target, STALK_SPEED);
    }

    /** It lets out a scream and FREEZES, facing the player, before the chase. */
    private void startScream(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        level.m_6263_(null, m_20185_(), m_20186_() + 1.8D, m_20189_(),
                ModSounds.HUNT_ROAR.get(), SoundSource.HOSTILE, 2.2F, 1.25F);
        setState(State.SCREAM);
    }

    private void tickScream(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        if (stateTicks >= SCREAM_TICKS) startChase(level, target);
    }

    private void startChase(ServerLevel level, ServerPlayer target) {
        // For example, a setting of 15 seconds gives 300 ticks.
        chaseTicksLeft = ModSettings.HUNT_CHASE_SECONDS.get() * 20;
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.CHASE_STARTED.get(), SoundSource.HOSTILE, 1.3F, 1.1F);
        setState(State.CHASE);
    }

    // ---- CHASE + the hold grab ----

    /** It closes in. The moment it's right on top of the player, it grabs them
     *  into the struggle. If the chase time runs out first, it roars and gives up. */
    private void tickChase(ServerLevel level, ServerPlayer target) {
        m_21573_().m_5624_(target, CHASE_SPEED);
        faceTowards(target.m_20185_(), target.m_20189_());

        double flat = Math.hypot(target.m_20185_() - m_20185_(), target.m_20189_() - m_20189_());
        // The grab checks horizontal reach and height separately, so a player more than 2.6 blocks
        // above or below is never grabbed.
        if (flat <= GRAB_RANGE && Math.abs(target.m_20186_() - m_20186_()) < 2.6D) {
            startGrab(level, target);
            return;
        }
        // The player stayed out of reach for the whole chase. Loud exit, then it's gone.
        if (--chaseTicksLeft <= 0) {
            level.m_6263_(null, m_20185_(), m_20186_() + 1.5D, m_20189_(),
                    ModSounds.HUNT_ROAR.get(), SoundSource.HOSTILE, 1.8F, 1.1F);
            setState(State.ESCAPED);
        }
    }

    private Vec3 left() {
        double yaw = Math.toRadians(this.m_146908_());
        // Unit vector from the yaw, used as the model's local X axis.
        return new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
    }

    /**
     * Model-local x, y and z map to left, up and forward, scaled by SCALE.
     */
    private Vec3 local(double x, double y, double z) {
        double s = SCALE;       // model-local units are scaled; compensate
        return this.m_20182_()
                .m_82549_(left().m_82490_(x * s))
                .m_82549_(forward().m_82490_(z * s))
                .m_82520_(0.0D, y * s, 0.0D);
    }

    private void startGrab(ServerLevel level, ServerPlayer victim) {
        freezeInPlace();
        faceTowards(victim.m_20185_(), victim.m_20189_());
        level.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.6F, 1.0F);
        setState(State.GRAB);
    }

    /** Where the player's FEET go during the hold: HOLD_FORWARD in front of the
     *  scarecrow, low enough that the player's eyes sit HOLD_EYE_Y above its feet. */
    private Vec3 holdFeet(ServerPlayer victim) {
        Vec3 p = local(0.0D, 0.0D, HOLD_FORWARD);   // the gripper's grip point
        // Feet height is chosen so the eyes end up HOLD_EYE_Y above the scarecrow's feet. For
        // example, eye height 1.62 puts the feet 0.08 above its feet.
        return new Vec3(p.f_82479_, m_20186_() + HOLD_EYE_Y - victim.m_20192_(), p.f_82481_);
    }

    /** The scarecrow's face position in world space. */
    private Vec3 faceTarget() { return local(FACE.f_82479_, FACE.f_82480_, FACE.f_82481_); }

    /** While holding the player, the focus is its face; otherwise the default. */
    @Override public Vec3 focusPoint() {
        return (state() == State.GRAB || state() == State.FAIL) ? faceTarget() : super.focusPoint();
    }

    /** The hold: the player struggles against the grip. Breaking free throws
     *  them back and the scarecrow leaves; failing moves it to FAIL. */
    private void tickGrab(ServerLevel level, ServerPlayer victim) {
        freezeInPlace();
        // Loops the hold animation through frames 14 to 45. FAIL then fixes it at 34.
        holdAnimAt(14 + stateTicks % 32);
        // 1 = the player broke free, 2 = the player failed the struggle.
        int result = tickStruggle(level, victim, holdFeet(victim), faceTarget());
        if (result == 1) {
            // The player tore free -- push them away from the scarecrow.
            Vec3 away = victim.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(0.9D);
            victim.m_5997_(away.f_82479_, 0.45D, away.f_82481_);
            victim.f_19864_ = true;
            level.m_6263_(null, m_20185_(), m_20186_() + 1.5D, m_20189_(),
                    ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 1.5F, 1.2F);
            setState(State.ESCAPED);
        } else if (result == 2) {
            setState(State.FAIL);
            holdAnimAt(34);
        }
    }

    /** It keeps the player pinned, then deals the failure damage and leaves. */
    private void tickFail(ServerLevel level, ServerPlayer victim) {
        freezeInPlace();
        pin(victim, holdFeet(victim), faceTarget());
        // Damage is dealt once, when FAIL_TICKS is reached, and then LEAVE vanishes it on the next
        // tick.
        if (stateTicks >= FAIL_TICKS) { dealFailDamage(level, victim); setState(State.LEAVE); }
    }

    /** It stands facing the player until ESCAPE_TICKS run out, then leaves. */
    private void tickEscaped(ServerLevel level, ServerPlayer target) {
        freezeInPlace();
        faceTowards(target.m_20185_(), target.m_20189_());
        if (stateTicks >= ESCAPE_TICKS) setState(State.LEAVE);
    }

    private void vanish(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123777_, m_20185_(), m_20186_() + 1.4D, m_20189_(), 24, 0.4D, 0.9D, 0.4D, 0.01D);
        level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.2D, m_20189_(), 18, 0.4D, 0.8D, 0.4D, 0.02D);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                ModSounds.TELEPORT_AWAY.get(), SoundSource.HOSTILE, 1.0F, 0.9F);
        // Removal runs the removal hook above, which takes the post down.
        this.m_146870_();
    }

}
