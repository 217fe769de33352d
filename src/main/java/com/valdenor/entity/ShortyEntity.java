package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Puppetable;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Shorty — a tall monster that wanders the world. When it sees a player it
 * crouches and stares for ~4 seconds, then gives chase: a straight-line rush
 * when the way is clear, pathfinding otherwise, and door seeking, digging or
 * stepping off ledges when it gets stuck.
 *
 * <p>Ignores all damage except sources tagged {@code DamageTypeTags.f_268738_},
 * and its server AI is suspended while it is being puppeted.
 */
public class ShortyEntity extends Monster implements Puppetable {

    // ---- Animation (also the puppet pose list) -----------------------------

    public enum AnimState { IDLE, WALK, RUN, CROUCH, SPOT }

    /**
     * Stored as the enum ordinal, so reordering AnimState changes what saved or in-flight values
     * mean and shifts the puppet pose indices.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIM_STATE =
            SynchedEntityData.m_135353_(ShortyEntity.class, EntityDataSerializers.f_135028_);

    /** Replicated "must duck" flag — drives the smaller hitbox both client-
     *  and server-side. */
    private static final EntityDataAccessor<Boolean> DATA_DUCKING =
            SynchedEntityData.m_135353_(ShortyEntity.class, EntityDataSerializers.f_135035_);

    /** 4.6 blocks tall standing. */
    private static final EntityDimensions STANDING_DIMS = EntityDimensions.m_20395_(0.9F, 4.6F);
    /** 1.8 blocks tall — the ducking hitbox. */
    private static final EntityDimensions DUCK_DIMS = EntityDimensions.m_20395_(0.9F, 1.8F);
    /** Blocks of standing headroom checked upward when deciding whether to duck. */
    private static final int STANDING_CLEARANCE = 5;
    /** How many blocks ahead (along its heading) to scan for low ceilings. */
    private static final int LOOKAHEAD_BLOCKS = 3;

    // ---- AI tuning ---------------------------------------------------------

    private static final int CROUCH_HOLD_TICKS = 80;     // ~4 s warning stare
    /**
     * Passed to the nearest-player lookup as a radius, so a player 24 blocks away in any
     * direction, including straight up or down, counts as in range.
     */
    private static final double DETECT_RANGE = 24.0;
    private static final double WANDER_SPEED = 0.7;
    private static final double CHASE_SPEED = 1.15;
    /**
     * Compared against squared distance below, so the reach is 2 blocks measured centre to centre.
     */
    private static final double ATTACK_RANGE = 2.0;
    private static final float ATTACK_DAMAGE = 5.0f;     // 2.5 hearts
    private static final int ATTACK_COOLDOWN_TICKS = 20;
    /** Straight-line rush only if the player is this close — beyond it we pathfind. */
    private static final double STRAIGHT_LINE_MAX = 40.0;
    /** Max drop (in blocks) the straight-line rush accepts beneath its path. */
    private static final int MAX_STEP_DOWN = 3;

    /** Squared per-tick displacement below this counts as motionless. While
     *  chasing, a long run of these means Shorty is wedged. */
    private static final double STUCK_MOVE_EPSILON_SQ = 0.0004;
    /** Stationary-chase tick thresholds. Door seeking comes first; digging is
     *  the last resort, so it waits longer. */
    private static final int STUCK_TICKS_FOR_DOOR_SEARCH = 40;
    /**
     * The door search fires once at 40 ticks; digging or dropping is only tried once stillness
     * reaches this, 60 ticks later.
     */
    private static final int STUCK_TICKS_FOR_DIG = 100;
    /** Horizontal radius of the door search around Shorty. */
    private static final int DOOR_SEARCH_RADIUS = 14;
    /** Ticks to break one block (~1.25 s). */
    private static final int DIG_TICKS_PER_BLOCK = 25;
    /** Max blocks dug before Shorty moves again; see {@link #blocksDugThisChase}. */
    private static final int MAX_BLOCKS_PER_CHASE = 8;

    /**
     * Phases run WANDER then CROUCH then CHASE, and any chase failure returns to WANDER.
     */
    private enum Phase { WANDER, CROUCH, CHASE }

    private Phase phase = Phase.WANDER;
    private int crouchTicks;
    private int wanderCooldown;
    /** The pursued player, resolved through the server's player list each time. */
    private UUID chaseTargetUuid;
    /**
     * Counts down only while chasing, so a hit cooldown left over from a previous chase resumes
     * from where it stopped.
     */
    private int attackCooldown;
    private int repathCooldown;
    /** Position at the previous chase tick — for stuck detection. */
    private Vec3 lastChasePos;
    private int stuckTicks;
    /** Set once per stuck spell so the door search runs only once. */
    private boolean doorSeekDone;
    /** Block currently being dug — non-null puts the chase tick into "digging
     *  mode" (pursuit pauses while the block is broken). */
    private BlockPos digTarget;
    private int digTicks;
    /** Blocks destroyed since Shorty last moved. */
    private int blocksDugThisChase;
    /** Client-side: last animation state seen and ticks since it changed. */
    private AnimState clientLastState;
    private int clientAnimTicks;

    /**
     * AI state lives only in these fields and nothing is written to NBT here, so a reloaded Shorty
     * starts out wandering.
     */
    public ShortyEntity(EntityType<? extends ShortyEntity> type, Level level) {
        super(type, level);
    }

    // ---- Attributes & goals ------------------------------------------------

    public static AttributeSupplier.Builder createAttributes() {
        // Base monster attributes with health, movement speed and follow range overridden; follow
        // range caps how far pathfinding may search.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 40.0D);
    }

    @Override
    protected void m_8099_() {
        // The FloatGoal is given the highest priority so Shorty keeps swimming even while a chase
        // is steering it.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Opens doors it walks through.
        this.f_21345_.m_25352_(1, new OpenDoorGoal(this, true));
        // Let GroundPathNavigation move through doors.
        if (this.m_21573_() instanceof GroundPathNavigation nav) {
            // Without this, paths would route around doors even though OpenDoorGoal is registered.
            nav.m_26477_(true);
        }
        // A zero malus makes closed wooden doors cost nothing in pathfinding, so doors are
        // preferred over detours.
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0F);
        // Target picking is ours (vision check), not vanilla's.
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Both synced values must be defined here, before the first read; getAnimState and the
        // hitbox read them from the first tick.
        this.f_19804_.m_135372_(DATA_ANIM_STATE, AnimState.IDLE.ordinal());
        this.f_19804_.m_135372_(DATA_DUCKING, false);
    }

    /** The dynamic hitbox: 4.6 blocks standing, 1.8 blocks ducking. */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The pose argument is ignored; only the ducking flag picks the box, so vanilla poses such
        // as sleeping never resize Shorty.
        return this.f_19804_.m_135370_(DATA_DUCKING) ? DUCK_DIMS : STANDING_DIMS;
    }

    public AnimState getAnimState() {
        // Indexes straight into values(), so the stored integer must always be a valid ordinal;
        // setPuppetPose enforces that range.
        return AnimState.values()[this.f_19804_.m_135370_(DATA_ANIM_STATE)];
    }

    private void setAnimState(AnimState state) {
        // Writing only on change avoids marking the synced value dirty every tick.
        if (getAnimState() != state) {
            this.f_19804_.m_135381_(DATA_ANIM_STATE, state.ordinal());
        }
    }

    // ---- Invulnerability ---------------------------------------------------
    // Only damage tagged DamageTypeTags.f_268738_ gets through.

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Every other source is refused by returning false, so no knockback, hurt effect or death
        // follows from it.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        return false;
    }

    // ---- Despawning --------------------------------------------------------

    /** Never despawns for being far from players. */
    public boolean m_6785_(double distance) {
        // Because of this, a spawned Shorty lingers until killed by a tagged source or removed
        // some other way.
        return false;
    }

    /** Spawn a wandering Shorty in-world. */
    public static ShortyEntity spawnWandering(ServerLevel level, double x, double y, double z) {
        ShortyEntity shorty = new ShortyEntity(ModEntityTypes.SHORTY.get(), level);
        shorty.m_6034_(x, y, z);
        level.m_7967_(shorty);
        // Marks the entity persistent, which also keeps it from despawning for other reasons.
        shorty.m_21530_();
        return shorty;
    }

    // ---- Movement ----------------------------------------------------------

    @Override
    public void m_8119_() {
        // While puppeted, the server AI does not run.
        if (!m_9236_().m_5776_() && PuppetControl.isPuppet(this)) {
            // Returning before super.tick skips vanilla physics as well as the AI, leaving the
            // puppet controller in full command of the body.
            return;
        }
        super.m_8119_();
        // On the client, only the animation timer runs; all decisions are made server-side.
        if (m_9236_().m_5776_()) {
            AnimState state = getAnimState();
            if (state != clientLastState) {
                clientLastState = state;
                clientAnimTicks = 0;
            } else {
                clientAnimTicks++;
            }
            return;
        }
        // A dead Shorty still ticks through its death animation, but it no longer decides
        // anything.
        if (!(m_9236_() instanceof ServerLevel level) || !m_6084_()) {
            return;
        }

        // Ducking is decided before the phase runs, so this tick's hitbox is in place before any
        // movement happens.
        boolean ducking = updateDuckState(level);

        switch (phase) {
            case WANDER -> tickWander(level);
            case CROUCH -> tickCrouch();
            case CHASE -> tickChase(level);
        }

        // Posture: ducking always wins over whatever animation the phase chose.
        if (ducking) {
            // Runs after the phase code so it overrides RUN or WALK. Because setAnimState skips
            // writes that change nothing, the value still flips between the two on alternate ticks
            // while Shorty is ducking.
            setAnimState(AnimState.CROUCH);
        }
    }

    /** Client-side ticks since the animation state last changed. */
    public int getClientAnimTicks() {
        return clientAnimTicks;
    }

    /**
     * Ducks when the standing column is blocked at the feet or up to
     * {@link #LOOKAHEAD_BLOCKS} blocks ahead along the heading, and stands up
     * again once it's clear. Returns whether Shorty is ducking.
     */
    private boolean updateDuckState(ServerLevel level) {
        BlockPos feet = m_20183_();
        boolean duck = mustDuck(level, feet);
        // Also duck early for low ceilings a short way ahead.
        if (!duck) {
            Vec3 dir = headingDirection();
            if (dir != null) {
                // Stops at the first step that needs ducking. Rounding the heading means a
                // diagonal of (0.7, 0.7) checks offsets (1,1), (1,1) and (2,2), so one block can
                // be checked twice.
                for (int step = 1; step <= LOOKAHEAD_BLOCKS && !duck; step++) {
                    BlockPos ahead = feet.m_7918_(
                            (int) Math.round(dir.f_82479_ * step), 0,
                            (int) Math.round(dir.f_82481_ * step));
                    duck = mustDuck(level, ahead);
                }
            }
        }
        if (duck != this.f_19804_.m_135370_(DATA_DUCKING)) {
            this.f_19804_.m_135381_(DATA_DUCKING, duck);
            // Without refreshing the dimensions, the new height would not take effect and Shorty
            // would still collide at the old size.
            this.m_6210_(); // recompute the hitbox
        }
        return duck;
    }

    /** Horizontal direction Shorty is currently trying to travel: toward its
     *  navigation path's next waypoint when it has one, else its own motion. */
    private Vec3 headingDirection() {
        Path path = this.m_21573_().m_26570_();
        // A finished path has no next node, so it is skipped and motion is used instead.
        if (path != null && !path.m_77392_()) {
            Vec3 next = path.m_77380_(this);
            Vec3 toNext = new Vec3(next.f_82479_ - this.m_20185_(), 0.0, next.f_82481_ - this.m_20189_());
            if (toNext.m_82556_() > 1.0E-4) {
                return toNext.m_82541_();
            }
        }
        Vec3 delta = this.m_20184_();
        if (delta.m_165925_() > 1.0E-4) {
            return new Vec3(delta.f_82479_, 0.0, delta.f_82481_).m_82541_();
        }
        // Returns null when both the path and the motion are negligible, so a standing Shorty
        // checks only the block at its feet.
        return null;
    }

    /** Must Shorty duck at {@code feet} — is any block of its standing column
     *  solid? A solid block at the feet shifts the column up by one. */
    private static boolean mustDuck(ServerLevel level, BlockPos feet) {
        // If both the feet block and the one above are solid, it's a wall: don't duck.
        BlockPos base = feet;
        // A single solid block at the feet is treated as a step, so the column is measured from
        // the block above it.
        if (isSolid(level, base)) {
            base = base.m_7494_();
            if (isSolid(level, base)) {
                return false;
            }
        }
        // Any solid in the standing column ⇒ duck.
        for (int i = 0; i < STANDING_CLEARANCE; i++) {
            // Checks 5 blocks upward, covering the 4.6-block standing height rounded up.
            if (isSolid(level, base.m_6630_(i))) {
                return true;
            }
        }
        return false;
    }

    /** Has a non-empty collision shape. */
    private static boolean isSolid(ServerLevel level, BlockPos pos) {
        // Any non-empty collision shape counts, so slabs, fences and trapdoors count as solid too.
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private void tickWander(ServerLevel level) {
        ServerPlayer spotted = findVisibleTarget(level);
        if (spotted != null) {
            beginCrouch(level, spotted);
            return;
        }

        // Wander: occasionally path to a random nearby spot.
        boolean moving = !this.m_21573_().m_26571_();
        setAnimState(moving ? AnimState.WALK : AnimState.IDLE);

        // The cooldown counts down only while idle, so the pause starts once the previous stroll
        // has ended.
        if (!moving && --wanderCooldown <= 0) {
            // Integer draw of 0 to 79, giving 60 to 139 ticks.
            wanderCooldown = 60 + f_19796_.m_188503_(80); // 3–7 s between strolls
            double angle = f_19796_.m_188500_() * Math.PI * 2.0;
            // Picks a target 4 to 10 blocks away in a random direction at the current height; the
            // navigator decides whether the spot is reachable.
            double dist = 4.0 + f_19796_.m_188500_() * 6.0;
            double tx = this.m_20185_() + Math.cos(angle) * dist;
            double tz = this.m_20189_() + Math.sin(angle) * dist;
            this.m_21573_().m_26519_(tx, this.m_20186_(), tz, WANDER_SPEED);
        }
    }

    /** Nearest player within range, if not in creative or spectator and in line of sight. */
    private ServerPlayer findVisibleTarget(ServerLevel level) {
        // Only the single nearest player is considered. If that player is in creative or out of
        // sight, no one is spotted, even if another player behind them is visible.
        Player nearest = level.m_45930_(this, DETECT_RANGE);
        if (nearest instanceof ServerPlayer sp && !sp.m_7500_() && !sp.m_5833_()) {
            return m_142582_(sp) ? sp : null;
        }
        return null;
    }

    private void beginCrouch(ServerLevel level, ServerPlayer target) {
        phase = Phase.CROUCH;
        crouchTicks = 0;
        // Stores only the UUID, so a target who logs out resolves to null and ends the chase.
        chaseTargetUuid = target.m_20148_();
        setAnimState(AnimState.SPOT);
        this.m_21573_().m_26573_();
        // Looks at the target again each crouch tick; the 60-degree limits control how fast the
        // head turns.
        this.m_21563_().m_24960_(target, 60.0F, 60.0F);
        // The scream is what you can hear while crouched (the stare).
        level.m_5594_(null, this.m_20183_(), ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 1.5F, 0.8F);
    }

    private void tickCrouch() {
        ServerPlayer target = currentTarget();
        if (target != null) {
            this.m_21563_().m_24960_(target, 60.0F, 60.0F);
        }
        // At 80 ticks the chase starts whether or not the target is still online; tickChase then
        // drops a missing target.
        if (++crouchTicks >= CROUCH_HOLD_TICKS) {
            beginChaseMovement();
        }
    }

    private void beginChaseMovement() {
        phase = Phase.CHASE;
        // Clears all stuck and dig state left over from any previous chase, so escalation starts
        // from zero.
        lastChasePos = null;
        stuckTicks = 0;
        doorSeekDone = false;
        digTarget = null;
        digTicks = 0;
        blocksDugThisChase = 0;
        repathCooldown = 0;
        this.m_21573_().m_26573_();
    }

    /**
     * The chase. With a clear straight line it steers directly at the player;
     * otherwise it paths to them. When stuck it first heads for a nearby door,
     * then digs through a blocking block or steps off a ledge toward a player
     * below. Gives up and wanders again once the target is gone, dead, or in
     * creative/spectator.
     */
    private void tickChase(ServerLevel level) {
        ServerPlayer target = currentTarget();
        // Checked every tick, so switching to creative or spectator ends the chase at once.
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()
                || target.m_9236_() != level) {
            backToWander();
            return;
        }
        // While a dig is in progress, stuck counting, movement and attacks are all paused.
        if (digTarget != null) {
            // Mid-dig: finish the block before moving on.
            tickDig(level);
            return;
        }
        setAnimState(AnimState.RUN);
        this.m_21563_().m_24960_(target, 60.0F, 60.0F);

        double speed = CHASE_SPEED;
        // Counts down before any branch can reset it, so a path set with a cooldown of 4 is
        // refreshed on the fifth tick.
        if (repathCooldown > 0) {
            repathCooldown--;
        }
        Vec3 herePos = this.m_20182_();
        // 0.0004 squared is 0.02 blocks per tick. The first chase tick always takes the else
        // branch because there is no previous position yet.
        if (lastChasePos != null && herePos.m_82557_(lastChasePos) < STUCK_MOVE_EPSILON_SQ) {
            stuckTicks++;
        } else {
            stuckTicks = 0;
            doorSeekDone = false;
            // Any real movement restores the full allowance of 8 blocks, so the cap limits blocks
            // dug per stuck spell, not per chase.
            blocksDugThisChase = 0; // moved: dig allowance resets
        }
        lastChasePos = herePos;

        // ---- stationary escalation: dig through a blocking block, or, when
        // well above the player, step off the ledge toward them.
        if (stuckTicks >= STUCK_TICKS_FOR_DIG) {
            BlockPos blocking = findBlockingBlock(level, target);
            // Once 8 blocks are dug without moving, digging is refused and only the ledge drop
            // remains.
            if (blocking != null && blocksDugThisChase < MAX_BLOCKS_PER_CHASE) {
                digTarget = blocking;
                digTicks = 0;
                this.m_21573_().m_26573_();
                return;
            }
            // If there is no dig target and the player is not below, this tick falls through to
            // normal pathing while stuckTicks keeps climbing.
            if (this.m_20186_() > target.m_20186_() + 1.5) {
                // Player is below: push toward them to drop down.
                this.m_21573_().m_26573_();
                stepOffLedge(target);
                // Resets to the door threshold so the drop is retried 60 ticks later. doorSeekDone
                // stays true, so the door search does not rerun.
                stuckTicks = STUCK_TICKS_FOR_DOOR_SEARCH;
                return;
            }
        } else if (stuckTicks >= STUCK_TICKS_FOR_DOOR_SEARCH && !doorSeekDone) {
            // Stuck a while: head for the nearest door once.
            doorSeekDone = true;
            BlockPos door = findNearestDoor(level);
            if (door != null) {
                this.m_21573_().m_26519_(door.m_123341_() + 0.5, door.m_123342_(), door.m_123343_() + 0.5, speed);
                // Holds the door path for 10 ticks before repathing to the player can replace it.
                repathCooldown = 10;
            }
        }
        boolean stuck = stuckTicks >= STUCK_TICKS_FOR_DOOR_SEARCH;

        // Once stuck, the straight rush is suppressed so pathfinding and door routing can take
        // over.
        if (!stuck && hasStraightShotTo(level, target)) {
            // Clear line: drop the path and steer straight at the player.
            this.m_21573_().m_26573_();
            repathCooldown = 0;
            this.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
        } else {
            // Otherwise repath to the player every few ticks.
            if (repathCooldown == 0) {
                this.m_21573_().m_5624_(target, speed);
                // Repaths every 5 ticks, which keeps the cost low while the path still tracks a
                // moving player.
                repathCooldown = 4;
            }
            // Keep the path speed at chase speed.
            this.m_21573_().m_26517_(speed);
        }

        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        // The squared-distance comparison gives a reach of 2 blocks. The attack runs on both the
        // rush and the path branches, but not while digging.
        if (this.m_20280_(target) < ATTACK_RANGE * ATTACK_RANGE && this.attackCooldown <= 0) {
            target.m_6469_(this.m_269291_().m_269333_(this), ATTACK_DAMAGE);
            this.attackCooldown = ATTACK_COOLDOWN_TICKS;
        }
    }

    /**
     * Work on the current dig target: look at it, play its break sound every
     * few ticks, and destroy it after {@link #DIG_TICKS_PER_BLOCK} ticks.
     * Targets that are no longer breakable are dropped immediately.
     */
    private void tickDig(ServerLevel level) {
        // Also covers a block that was broken or replaced while Shorty was digging it.
        if (!isBreakable(level, digTarget)) {
            digTarget = null;
            digTicks = 0;
            return;
        }
        this.m_21563_().m_24946_(digTarget.m_123341_() + 0.5, digTarget.m_123342_() + 0.5, digTarget.m_123343_() + 0.5);
        digTicks++;
        // Fires on ticks 1, 9, 17 and 25, so four hit sounds play across a 25-tick dig.
        if (digTicks % 8 == 1) {
            BlockState state = level.m_8055_(digTarget);
            SoundType sound = state.m_60827_();
            level.m_5594_(null, digTarget, sound.m_56778_(), SoundSource.HOSTILE, sound.m_56773_(), sound.m_56774_());
        }
        if (digTicks >= DIG_TICKS_PER_BLOCK) {
            // false means the block drops no items.
            level.m_46961_(digTarget, false);
            blocksDugThisChase++;
            digTarget = null;
            digTicks = 0;
            // Zeroing stuckTicks after a dig means Shorty needs another 40 still ticks before it
            // searches for a door.
            stuckTicks = 0;
        }
    }

    /** First breakable solid block within 5 blocks toward the player, checked
     *  at foot, mid and head height. */
    private BlockPos findBlockingBlock(ServerLevel level, ServerPlayer target) {
        Vec3 from = this.m_20182_();
        Vec3 diff = new Vec3(target.m_20185_() - from.f_82479_, 0.0, target.m_20189_() - from.f_82481_);
        if (diff.m_82556_() < 1.0E-4) {
            return null;
        }
        Vec3 dir = diff.m_82541_();
        // Only whole-block steps from 1 up to 5 are sampled, so a wall less than 1 block ahead is
        // never found.
        double reach = Math.min(diff.m_165924_(), 5.0);
        // Uses the current hitbox, so while ducking the head sample sits at 1.5 rather than 4.3.
        double height = this.m_20206_();
        for (double d = 1.0; d <= reach; d += 1.0) {
            double x = from.f_82479_ + dir.f_82479_ * d;
            double z = from.f_82481_ + dir.f_82481_ * d;
            for (double yOff : new double[] { 0.3, height * 0.5, Math.max(0.3, height - 0.3) }) {
                BlockPos p = BlockPos.m_274561_(x, from.f_82480_ + yOff, z);
                BlockState state = level.m_8055_(p);
                if (!state.m_60812_(level, p).m_83281_() && isBreakable(level, p)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Not air, no block entity, no fluid, and not unbreakable. */
    private static boolean isBreakable(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_60795_() && level.m_7702_(pos) == null && state.m_60819_().m_76178_()) {
            // A negative destroy speed marks an unbreakable block such as bedrock.
            return state.m_60800_(level, pos) >= 0.0F;
        }
        return false;
    }

    /**
     * The lower half of the door nearest to Shorty within
     * {@link #DOOR_SEARCH_RADIUS} blocks horizontally and 4 vertically, or null.
     */
    private BlockPos findNearestDoor(ServerLevel level) {
        BlockPos self = this.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The box is 29 by 9 by 29, about 7,500 blocks; this is affordable only because it runs
        // once per stuck spell.
        for (BlockPos p : BlockPos.m_121940_(self.m_7918_(-DOOR_SEARCH_RADIUS, -4, -DOOR_SEARCH_RADIUS),
                self.m_7918_(DOOR_SEARCH_RADIUS, 4, DOOR_SEARCH_RADIUS))) {
            BlockState state = level.m_8055_(p);
            if (!(state.m_60734_() instanceof DoorBlock) || !state.m_61138_(BlockStateProperties.f_61401_)
                    || state.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER) {
                continue;
            }
            double d = p.m_123331_(self);
            if (d < bestDist) {
                bestDist = d;
                // The iterator reuses a single mutable position, so an immutable copy must be
                // kept.
                best = p.m_7949_();
            }
        }
        return best;
    }

    /**
     * While stuck above the player, push Shorty horizontally toward them so it
     * walks off the ledge and drops down.
     */
    private void stepOffLedge(ServerPlayer target) {
        Vec3 diff = new Vec3(target.m_20185_() - this.m_20185_(), 0.0,
                target.m_20189_() - this.m_20189_());
        if (diff.m_82556_() < 1.0E-4) {
            return;
        }
        Vec3 dir = diff.m_82541_();
        // 0.32 blocks per tick toward the player, keeping vertical motion.
        this.m_20334_(dir.f_82479_ * 0.32, this.m_20184_().f_82480_, dir.f_82481_ * 0.32);
        // Without this, clients would not learn of the velocity and would show Shorty standing
        // still.
        this.f_19812_ = true; // mark the new motion for syncing
    }

    /**
     * Whether Shorty can rush the player in a straight line: within
     * {@link #STRAIGHT_LINE_MAX}, no solid block at foot, mid or head height
     * along three parallel rays across its width, and no drop deeper than
     * {@link #MAX_STEP_DOWN} under any ray.
     */
    private boolean hasStraightShotTo(ServerLevel level, ServerPlayer target) {
        Vec3 from = this.m_20182_();
        Vec3 diff = target.m_20182_().m_82546_(from);
        double dist = diff.m_165924_();
        // A player under 0.5 blocks away horizontally counts as a clear shot, even when far above
        // or below.
        if (dist < 0.5) {
            return true;
        }
        if (dist > STRAIGHT_LINE_MAX) {
            return false;
        }
        Vec3 dir = new Vec3(diff.f_82479_, 0.0, diff.f_82481_).m_82541_();

        // Rays at the centre and at both edges of the body width, so wall
        // corners aren't clipped.
        Vec3 side = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_)
                .m_82490_(this.m_20205_() * 0.5);
        double height = this.m_20206_();

        // Samples every 0.5 blocks along three rays; at the full 40 blocks that is 80 steps per
        // ray, all checked every tick while chasing.
        for (double d = 0.5; d < dist; d += 0.5) {
            for (double lateral = -1.0; lateral <= 1.0; lateral += 1.0) {
                double x = from.f_82479_ + dir.f_82479_ * d + side.f_82479_ * lateral;
                double z = from.f_82481_ + dir.f_82481_ * d + side.f_82481_ * lateral;

                // Solid wall at any checked height.
                for (double yOff : new double[] { 0.3, height * 0.5, height - 0.3 }) {
                    BlockPos p = BlockPos.m_274561_(x, from.f_82480_ + yOff, z);
                    if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) {
                        return false;
                    }
                }
                // No cliff at the ray's feet (no walking off a drop).
                boolean floor = false;
                for (int drop = 1; drop <= MAX_STEP_DOWN; drop++) {
                    // Probes 0.5, 1.5 and 2.5 below the feet; the first solid block found counts
                    // as floor.
                    BlockPos p = BlockPos.m_274561_(x, from.f_82480_ - drop + 0.5, z);
                    if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) {
                        floor = true;
                        break;
                    }
                }
                if (!floor) {
                    return false;
                }
            }
        }
        return true;
    }

    private ServerPlayer currentTarget() {
        // Resolves through the server player list, so it finds the player even in another
        // dimension.
        return (this.chaseTargetUuid != null && m_9236_() instanceof ServerLevel level)
                ? level.m_7654_().m_6846_().m_11259_(this.chaseTargetUuid)
                : null;
    }

    private void backToWander() {
        phase = Phase.WANDER;
        chaseTargetUuid = null;
        digTarget = null;
        digTicks = 0;
        stuckTicks = 0;
        lastChasePos = null;
        doorSeekDone = false;
        this.m_21573_().m_26573_();
    }

    // ---- Puppet hooks ------------------------------------------------------

    @Override
    public String[] puppetPoses() {
        // Pose names follow enum order, so the index given to setPuppetPose matches this array.
        AnimState[] values = AnimState.values();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].name();
        }
        return names;
    }

    @Override
    public void setPuppetPose(int index) {
        AnimState[] values = AnimState.values();
        // Out-of-range indices are ignored, so the synced ordinal always stays valid for
        // getAnimState.
        if (index >= 0 && index < values.length) {
            this.f_19804_.m_135381_(DATA_ANIM_STATE, index);
        }
    }
}
