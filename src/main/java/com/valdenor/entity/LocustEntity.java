package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Puppetable;
import com.valdenor.sound.ModSounds;

import java.lang.ref.WeakReference;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * The Locust.
 *
 * Behaviour is a three-phase state machine driven by server ticks:
 *
 *   WANDER  — slow random roaming. Notices a player only by line of sight within a
 *             short range, and only on ground he can chase across.
 *   CHASE   — once it spots the player it runs (or crawls) at them. It gives up only if
 *             the player is out of sight for a long while, leaves, or dies. A chase
 *             scream and the chase music play from its position; the music is stopped
 *             for nearby players when the chase ends.
 *   JUMPSCARE — on reaching the player it holds them in front of itself for a moment,
 *             then kills them and vanishes.
 *
 * Client-side it only tracks the synced {@link AnimState} to drive its animations.
 */
public class LocustEntity extends Monster implements Puppetable {

    // ---- synced data ----
    /** Ordinal of {@link AnimState}. */
    public enum AnimState { IDLE, WALK, CRAWL, CRAWL_IDLE, RUN, JUMPSCARE }

    private static final EntityDataAccessor<Integer> DATA_ANIM_STATE =
            SynchedEntityData.m_135353_(LocustEntity.class, EntityDataSerializers.f_135028_);
    // True while hugging the floor. Drives the crawl hitbox. Synced so the client can
    // size the hitbox.
    private static final EntityDataAccessor<Boolean> DATA_CRAWLING =
            SynchedEntityData.m_135353_(LocustEntity.class, EntityDataSerializers.f_135035_);
    // Emerge-from-the-TV spawn: true when spawned out of a screen.
    private static final EntityDataAccessor<Boolean> DATA_EMERGING =
            SynchedEntityData.m_135353_(LocustEntity.class, EntityDataSerializers.f_135035_);
    // World-space emerge direction (screen-OUT vector), set at spawn
    private static final EntityDataAccessor<Float> DATA_EMERGE_DX =
            SynchedEntityData.m_135353_(LocustEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_EMERGE_DZ =
            SynchedEntityData.m_135353_(LocustEntity.class, EntityDataSerializers.f_135029_);

    // ---- config ----
    // Tall standing hitbox.
    private static final EntityDimensions STANDING_DIMS =
            EntityDimensions.m_20395_(0.9f, 3.38f);
    // Low hitbox while crawling.
    private static final EntityDimensions CRAWL_DIMS =
            EntityDimensions.m_20395_(0.9f, 1.2f);
    private static final int STANDING_CLEARANCE = 4;
    private static final int LOOKAHEAD_BLOCKS = 3;
    private static final int SEA_LEVEL = 62;
    private static final double MAX_CHASE_SLOPE = 0.90d;
    private static final double STRAIGHT_LINE_MAX = 40.0d;
    private static final int MAX_STEP_DOWN = 3;
    private static final double WANDER_SPEED = 0.7d;
    private static final double RUN_SPEED = 1.2d;      // SPRINT
    private static final double CRAWL_CHASE_SPEED = 0.95d;
    private static final double DETECT_RANGE = 20.0;
    private static final int LOSE_SIGHT_TICKS = 100; // 5s out of view → give up the chase
    private static final double JUMPSCARE_REACH = 2.0;
    private static final int JUMPSCARE_TICKS = 30; // hold → kill + scream
    private static final float JUMPSCARE_DAMAGE = 24.0f;
    /** Emerge-animation length in ticks. */
    public static final int EMERGE_TICKS = 22;

    // ---- block-breaking escalation (only while chasing) ----
    // Squared movement per tick below this = "not really getting anywhere".
    private static final double STUCK_MOVE_EPSILON_SQ = 0.0004;
    private static final int STUCK_TICKS_FOR_DOOR_SEARCH = 40;   // ~2s stuck → look for a door
    private static final int STUCK_TICKS_FOR_DIG = 100;          // ~5s stuck → claw through
    private static final int DOOR_SEARCH_RADIUS = 14;
    // "Claw through" is a timed dig on the nearest blocking block, then that block is removed.
    private static final int DIG_TICKS_PER_BLOCK = 25;
    private static final int MAX_BLOCKS_PER_CHASE = 8;           // give up clawing after this

    private enum Phase { WANDER, CHASE, JUMPSCARE }

    // ---- server state (not synced) ----
    private Phase phase = Phase.WANDER;
    // Client anim-state edge detection (animations restart whenever the state changes)
    private AnimState clientLastState;
    private int clientAnimTicks;
    // Client-only: ticks this emerge has played
    private int clientEmergeTicks;

    private int repathCooldown;
    private int wanderCooldown;
    private int loseSightTicks;
    private int jumpscareTicks;
    private UUID chaseTargetUuid;
    private WeakReference<ServerPlayer> jumpscareVictim;
    private boolean musicPlaying;
    private int crawlOutTicks; // forced-crawl countdown
    private Vec3 lastChasePos;
    private int stuckTicks;
    private boolean doorSeekDone;
    private BlockPos digTarget;
    private int digTicks;
    private int blocksDugThisChase;

    /** Forces the crawling pose + hitbox for this many ticks. */
    public void forceCrawlFor(int ticks) { this.crawlOutTicks = ticks; }

    public LocustEntity(EntityType<? extends LocustEntity> type, Level level) {
        super(type, level);
        // Water is just terrain he can cross, not something to route around.
        this.m_21441_(BlockPathTypes.WATER, 0.0f);
        this.m_21441_(BlockPathTypes.WATER_BORDER, 0.0f);
        this.m_274367_(1.5f);
    }

    /** He can stand on water. */
    @Override
    public boolean m_203441_(FluidState fluid) {
        return fluid.m_205070_(FluidTags.f_13131_);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ANIM_STATE, AnimState.IDLE.ordinal());
        this.f_19804_.m_135372_(DATA_CRAWLING, false);
        this.f_19804_.m_135372_(DATA_EMERGING, false);
        this.f_19804_.m_135372_(DATA_EMERGE_DX, 0f);
        this.f_19804_.m_135372_(DATA_EMERGE_DZ, 0f);
    }

    // ---- emerge-from-TV spawn ----
    public boolean isEmerging() { return this.f_19804_.m_135370_(DATA_EMERGING); }
    public float getEmergeDx() { return this.f_19804_.m_135370_(DATA_EMERGE_DX); }
    public float getEmergeDz() { return this.f_19804_.m_135370_(DATA_EMERGE_DZ); }
    /** Client-side emerge progress (capped). */
    public int getClientEmergeTicks() { return clientEmergeTicks; }

    public AnimState getAnimState() {
        // The stored value is always an AnimState ordinal, set through setAnimState,
        // setPuppetPose, or defaulted to IDLE.
        return AnimState.values()[this.f_19804_.m_135370_(DATA_ANIM_STATE)];
    }

    private void setAnimState(AnimState state) {
        // Writes only on a change, so the client-side restart of animation ticks happens only on
        // real state switches.
        if (getAnimState() != state) this.f_19804_.m_135381_(DATA_ANIM_STATE, state.ordinal());
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Pose is ignored; only the synced crawl flag chooses the hitbox, so server and client
        // agree on its size.
        return this.f_19804_.m_135370_(DATA_CRAWLING) ? CRAWL_DIMS : STANDING_DIMS;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.30d)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22281_, 6.0);
    }

    @Override
    protected void m_8099_() {
        // His run path opens doors and walks through them.
        this.f_21345_.m_25352_(0, new OpenDoorGoal(this, true));
        if (this.m_21573_() instanceof GroundPathNavigation nav)
            nav.m_26477_(true);
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0f);
    }

    // Never despawns for distance.
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    // ---- not killable by normal combat ----
    // Only damage carrying this one damage-type tag gets through.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Every other damage source is refused before any health change or hurt reaction.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        return false;
    }

    // ---- summoning ----
    public static LocustEntity spawnAt(ServerLevel level, double x, double y, double z) {
        LocustEntity locust = new LocustEntity(ModEntityTypes.LOCUST.get(), level);
        locust.m_6034_(x, y, z);
        level.m_7967_(locust);
        return locust;
    }

    /**
     * Spawns the Locust emerging from a TV screen. Rotation, emerge direction and the
     * emerging flag are all set before the entity is added to the level.
     *  - rotation = the given facing
     *  - emerge vector = the opposite of the facing (screen-OUT world direction)
     *  - emerging = true
     */
    public static LocustEntity spawnFromTv(ServerLevel level, double x, double y, double z,
                                           Direction facingInward) {
        LocustEntity locust = new LocustEntity(ModEntityTypes.LOCUST.get(), level);
        locust.m_6034_(x, y, z);
        // Yaw and previous yaw are set together so the first rendered frame shows no turn.
        locust.m_146922_(facingInward.m_122435_());
        locust.f_19859_ = locust.m_146908_();
        locust.f_19804_.m_135381_(DATA_EMERGING, true);
        // Hand the client the horizontal screen-OUT vector.
        locust.f_19804_.m_135381_(DATA_EMERGE_DX, (float) -facingInward.m_122429_());
        locust.f_19804_.m_135381_(DATA_EMERGE_DZ, (float) -facingInward.m_122431_());
        level.m_7967_(locust);
        return locust;
    }

    @Override
    public void m_8119_() {
        // Puppeted: the server stands down entirely.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) {
            return;
        }
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            // Animations restart whenever the synced state changes
            AnimState state = getAnimState();
            if (state != clientLastState) {
                clientLastState = state;
                clientAnimTicks = 0;
            } else {
                clientAnimTicks++;
            }
            // Counts up to EMERGE_TICKS + 1 and then stops, so the client progress never grows
            // past that cap.
            if (isEmerging() && clientEmergeTicks <= EMERGE_TICKS) clientEmergeTicks++;
            return;
        }
        // Dead entities run no AI, so a dying Locust cannot begin or continue a chase or
        // jumpscare.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || !this.m_6084_()) return;
        serverTick(serverLevel);
    }

    public int getClientAnimTicks() {
        return clientAnimTicks;
    }

    // ---- server AI ----

    private void serverTick(ServerLevel level) {
        if (repathCooldown > 0) repathCooldown--;

        // Crawl state is updated before the phase logic so the anim state and chase speed chosen
        // this tick match the current hitbox.
        boolean crawling = updateCrawlState(level);

        switch (phase) {
            case WANDER -> tickWander(level, crawling);
            case CHASE -> tickChase(level, crawling);
            case JUMPSCARE -> tickJumpscare(level);
        }
    }

    /**
     * Re-evaluates whether he must hug the floor to fit: at his own position, while a
     * forced crawl is running, or a few blocks ahead in his heading. Updates the synced
     * flag and hitbox when it changes.
     */
    private boolean updateCrawlState(ServerLevel level) {
        BlockPos feet = this.m_20183_();
        boolean crawling = mustDuck(level, feet);
        // Forced crawl: hold him flat regardless of room.
        if (crawlOutTicks > 0) { crawlOutTicks--; crawling = true; }

        // Start crawling a little early when low headroom lies just ahead.
        if (!crawling) {
            Vec3 dir = headingDirection(level);
            if (dir != null) {
                // Offsets are rounded per step, so for a diagonal heading (0.71, 0.71) the probes
                // land at (1,1), (1,1) and (2,2); the same cell may be checked twice.
                for (int ahead = 1; ahead <= LOOKAHEAD_BLOCKS && !crawling; ahead++) {
                    BlockPos at = feet.m_7918_(
                            (int) Math.round(dir.f_82479_ * ahead),
                            0,
                            (int) Math.round(dir.f_82481_ * ahead));
                    crawling = mustDuck(level, at);
                }
            }
        }
        // The hitbox is refreshed only on a change so dimensions are not recomputed every tick.
        if (crawling != this.f_19804_.m_135370_(DATA_CRAWLING)) {
            this.f_19804_.m_135381_(DATA_CRAWLING, crawling);
            this.m_6210_();
        }
        return crawling;
    }

    /** Ahead of him in the direction he's actually going (chase pursuit beats his
     * nav path beats his recent velocity), or null when none is discernible. */
    private Vec3 headingDirection(ServerLevel level) {
        if (phase == Phase.CHASE) {
            ServerPlayer target = currentChaseTarget(level);
            if (target != null) {
                Vec3 toward = new Vec3(
                        target.m_20185_() - this.m_20185_(), 0.0, target.m_20189_() - this.m_20189_());
                // Below 1e-4 squared length the direction is undefined, so the next heading source
                // is tried.
                if (toward.m_82556_() > 1.0E-4) return toward.m_82541_();
            }
        }
        Path path = this.m_21573_().m_26570_();
        if (path != null && !path.m_77392_()) {
            Vec3 node = path.m_77380_(this);
            Vec3 toward = new Vec3(
                    node.f_82479_ - this.m_20185_(), 0.0, node.f_82481_ - this.m_20189_());
            if (toward.m_82556_() > 1.0E-4) return toward.m_82541_();
        }
        Vec3 motion = this.m_20184_();
        if (motion.m_165925_() > 1.0E-4) {
            return new Vec3(motion.f_82479_, 0.0, motion.f_82481_).m_82541_();
        }
        return null;
    }

    private ServerPlayer currentChaseTarget(ServerLevel level) {
        if (chaseTargetUuid == null) return null;
        return level.m_7654_().m_6846_().m_11259_(chaseTargetUuid);
    }

    /** Does standing at {@code feet} require the crawl footprint? A solid block at the
     * feet is stepped over (checked from one block up); solid there too → false.
     * Otherwise any solid block within standing clearance → true. */
    private static boolean mustDuck(ServerLevel level, BlockPos feet) {
        if (isSolid(level, feet)) {
            feet = feet.m_7494_();
            // A column solid at both feet and knees is treated as a wall, leaving it to pathing
            // and digging rather than crawling.
            if (isSolid(level, feet)) return false; // solid from the knees up: a wall, not a ceiling
        }
        // Checks STANDING_CLEARANCE blocks from the feet level up, four blocks for a 3.38-tall
        // body.
        for (int i = 0; i < STANDING_CLEARANCE; i++)
            if (isSolid(level, feet.m_6630_(i))) return true;
        return false;
    }

    private static boolean isSolid(ServerLevel level, BlockPos pos) {
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private void tickWander(ServerLevel level, boolean crawling) {
        // Spotted the player → start the chase.
        Player visible = findVisibleTarget(level);
        if (visible instanceof ServerPlayer sp) {
            beginChase(level, sp);
            return;
        }

        boolean moving = !this.m_21573_().m_26571_();
        if (crawling) setAnimState(moving ? AnimState.CRAWL : AnimState.CRAWL_IDLE);
        else setAnimState(moving ? AnimState.WALK : AnimState.IDLE);

        // The wander cooldown only counts down while he is idle, so each new roam starts 40 to 99
        // idle ticks after the previous path ends.
        if (this.m_21573_().m_26571_() && --wanderCooldown <= 0) {
            wanderCooldown = 40 + this.f_19796_.m_188503_(60);
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
            // Wander targets lie 4 to 10 blocks away in a random direction at his current height.
            double dist = 4.0 + this.f_19796_.m_188500_() * 6.0;
            double tx = this.m_20185_() + Math.cos(angle) * dist;
            double tz = this.m_20189_() + Math.sin(angle) * dist;
            this.m_21573_().m_26519_(tx, this.m_20186_(), tz, WANDER_SPEED);
        }
    }

    private Player findVisibleTarget(ServerLevel level) {
        // Nearest living, non-creative, non-spectator player in range that he can see.
        Player nearest = level.m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(), DETECT_RANGE,
                p -> p instanceof Player pl && pl.m_6084_() && !pl.m_7500_() && !pl.m_5833_());
        if (nearest != null && this.m_142582_(nearest)) {
            return isChaseableGround(level, nearest) ? nearest : null;
        }
        return null;
    }

    /** Both must be outdoors (sky or above sea level) with a gentle enough ground slope between them. */
    private boolean isChaseableGround(ServerLevel level, Player target) {
        BlockPos locust = this.m_20183_();
        // At or above y 62 counts as outdoors even without a view of the sky.
        boolean locustSky = level.m_45527_(locust) || locust.m_123342_() >= SEA_LEVEL;
        boolean playerSky = level.m_45527_(target.m_20183_()) || target.m_20183_().m_123342_() >= SEA_LEVEL;
        if (!locustSky || !playerSky) return false;

        int locustGround = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                locust.m_123341_(), locust.m_123343_());
        int playerGround = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                target.m_20183_().m_123341_(), target.m_20183_().m_123343_());
        // Horizontal distance is at least 1 so a player right above or below him gives a finite
        // slope: a 3-block height gap at 0.4 blocks away is read as slope 3.
        double horizontal = Math.max(1.0,
                Math.hypot(target.m_20185_() - this.m_20185_(), target.m_20189_() - this.m_20189_()));
        double slope = Math.abs(playerGround - locustGround) / horizontal;
        // Example: grounds 5 blocks apart 10 blocks away give slope 0.5, which is chaseable; 10
        // apart at 10 blocks gives 1.0, which is not.
        return slope <= MAX_CHASE_SLOPE;
    }

    private void beginChase(ServerLevel level, ServerPlayer target) {
        phase = Phase.CHASE;
        chaseTargetUuid = target.m_20148_();
        loseSightTicks = 0;
        lastChasePos = null;
        stuckTicks = 0;
        doorSeekDone = false;
        digTarget = null;
        digTicks = 0;
        blocksDugThisChase = 0;
        // Clears the wander path so the first chase tick starts pathing fresh toward the player.
        this.m_21573_().m_26573_();

        // Chase scream from his position so anyone near him hears the hunt start
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 1.8f, 0.85f);
        startChaseMusic(level);
    }

    private void startChaseMusic(ServerLevel level) {
        // Guarded so a second chase while the music still runs does not start another copy.
        if (musicPlaying) return;
        musicPlaying = true;
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.LOCUST_CHASE.get(), SoundSource.MUSIC, 1.0f, 1.0f);
    }

    private void stopChaseMusic(ServerLevel level) {
        if (!musicPlaying) return;
        musicPlaying = false;
        var stop = new ClientboundStopSoundPacket(
                ModSounds.LOCUST_CHASE.get().m_11660_(), SoundSource.MUSIC);
        for (ServerPlayer p : level.m_6907_()) {
            // Stop packets go only to players within 128 blocks of him; the sound was played at
            // his position.
            if (p.m_20270_(this) < 128.0) {
                p.f_8906_.m_9829_(stop);
            }
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Runs on every removal, including vanish and chunk unload, so the music cannot keep
        // playing after he leaves the world.
        if (!this.m_9236_().m_5776_() && this.m_9236_() instanceof ServerLevel sl) {
            stopChaseMusic(sl);
        }
        super.m_142687_(reason);
    }

    private void tickChase(ServerLevel level, boolean crawling) {
        ServerPlayer target = chaseTargetUuid == null
                ? null : level.m_7654_().m_6846_().m_11259_(chaseTargetUuid);
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()) {
            backToWander();
            return;
        }

        // Lose interest only if he can't see the player for a LONG while (back to slow wander).
        if (!this.m_142582_(target)) {
            // Up to 100 ticks of no sight are tolerated; any single tick of sight resets the count
            // to zero.
            if (++loseSightTicks > LOSE_SIGHT_TICKS) {
                backToWander();
                return;
            }
        } else {
            loseSightTicks = 0;
        }

        // Finish any in-progress block-clawing before resuming movement.
        if (digTarget != null) {
            // While digging he neither moves nor checks the jumpscare range, though the target and
            // sight checks above still end the chase.
            tickDig(level);
            return;
        }

        setAnimState(crawling ? AnimState.CRAWL : AnimState.RUN);
        this.m_21563_().m_24960_(target, 60.0f, 60.0f);

        // Stuck detection: if he isn't actually moving (a wall between us, a hole, the player
        // on a higher roof...), escalate — find a door, then claw through, then (if up high)
        // step off toward them.
        double speed = crawling ? CRAWL_CHASE_SPEED : RUN_SPEED;
        Vec3 here = this.m_20182_();
        // The squared threshold 0.0004 equals 0.02 blocks per tick; slower creeping than that
        // still counts as stuck.
        if (lastChasePos != null && here.m_82557_(lastChasePos) < STUCK_MOVE_EPSILON_SQ) {
            stuckTicks++;
        } else {
            stuckTicks = 0;
            doorSeekDone = false;
            // Any real movement resets the dig budget, so MAX_BLOCKS_PER_CHASE caps blocks clawed
            // during one continuous stall, not across the whole chase.
            blocksDugThisChase = 0;
        }
        lastChasePos = here;

        if (stuckTicks >= STUCK_TICKS_FOR_DIG) {
            BlockPos wall = findBlockingBlock(level, target);
            // A null wall or reaching the dig cap falls through to the ledge check, and otherwise
            // to normal pursuit.
            if (wall != null && blocksDugThisChase < MAX_BLOCKS_PER_CHASE) {
                digTarget = wall;
                digTicks = 0;
                this.m_21573_().m_26573_();
                return;
            }
            // Couldn't dig it (or cap reached) and he's up high → step off the ledge.
            if (this.m_20186_() > target.m_20186_() + 1.5) {
                this.m_21573_().m_26573_();
                stepOffLedge(target);
                // After stepping off he is counted as stuck long enough to seek doors again, not
                // from zero, so a second stall escalates back to digging after 60 more ticks
                // instead of 100.
                stuckTicks = STUCK_TICKS_FOR_DOOR_SEARCH;
                return;
            }
        } else if (stuckTicks >= STUCK_TICKS_FOR_DOOR_SEARCH && !doorSeekDone) {
            doorSeekDone = true;
            BlockPos door = findNearestDoor(level);
            if (door != null) {
                this.m_21573_().m_26519_(door.m_123341_() + 0.5, door.m_123342_(), door.m_123343_() + 0.5, speed);
                // Delays the repath for 10 ticks so the door path is not replaced at once by a
                // path to the player.
                repathCooldown = 10;
            }
        }

        // Not stuck + an open straight corridor to the player → steer straight at him
        // instead of nav-pathing.
        if (stuckTicks < STUCK_TICKS_FOR_DOOR_SEARCH && hasStraightShotTo(level, target)) {
            this.m_21573_().m_26573_();
            repathCooldown = 0;
            this.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
        } else {
            if (repathCooldown == 0) {
                this.m_21573_().m_5624_(target, speed);
                // Repaths every 4 ticks at most; between repaths the current path speed is still
                // updated.
                repathCooldown = 4;
            }
            this.m_21573_().m_26517_(speed);
        }

        // Checked after movement this tick, so the grab uses his updated position; line of sight
        // is required so he cannot grab through a wall within 2 blocks.
        if (this.m_20270_(target) < JUMPSCARE_REACH && this.m_142582_(target)) {
            beginJumpscare(level, target);
        }
    }

    /** Advance the clawing on the current dig block; remove it when done. */
    private void tickDig(ServerLevel level) {
        // Rechecked every tick because the block may have been mined, replaced or become a fluid
        // since it was chosen.
        if (!isBreakable(level, digTarget)) {
            digTarget = null;
            digTicks = 0;
            return; // block broke/changed under us — re-evaluate next tick
        }
        // Keep looking at the block he's digging.
        this.m_21563_().m_24946_(digTarget.m_123341_() + 0.5, digTarget.m_123342_() + 0.5,
                digTarget.m_123343_() + 0.5);
        digTicks++;
        // Periodic hit sound so the player hears the clawing
        if (digTicks % 8 == 1) {
            BlockState s = level.m_8055_(digTarget);
            SoundType st = s.m_60827_();
            level.m_5594_(null, digTarget, st.m_56778_(), SoundSource.HOSTILE,
                    st.m_56773_(), st.m_56774_());
        }
        if (digTicks >= DIG_TICKS_PER_BLOCK) {
            level.m_46961_(digTarget, false); // no drops
            blocksDugThisChase++;
            digTarget = null;
            digTicks = 0;
            stuckTicks = 0;
        }
    }

    /** A breakable, solid block on the line toward the player (up to 5 blocks out), if any. */
    private BlockPos findBlockingBlock(ServerLevel level, ServerPlayer target) {
        Vec3 from = this.m_20182_();
        Vec3 to = new Vec3(
                target.m_20185_() - from.f_82479_, 0.0, target.m_20189_() - from.f_82481_);
        if (to.m_82556_() < 1.0E-4) return null;
        Vec3 dir = to.m_82541_();
        // Probes at 1, 2, ... whole blocks out, up to 5 or the distance to the player, whichever
        // is less.
        double reach = Math.min(to.m_165924_(), 5.0);
        double h = this.m_20206_();
        // Probe the body span (feet → mid → head) out along the ray, a block at a time.
        for (double d = 1.0; d <= reach; d += 1.0) {
            double bx = from.f_82479_ + dir.f_82479_ * d;
            double bz = from.f_82481_ + dir.f_82481_ * d;
            // Heights 0.3, mid-body and 0.3 below the head; the top probe is at least 0.3 so a
            // very short hitbox still probes above the feet.
            for (double yOff : new double[]{0.3, h * 0.5, Math.max(0.3, h - 0.3)}) {
                BlockPos p = BlockPos.m_274561_(bx, from.f_82480_ + yOff, bz);
                BlockState s = level.m_8055_(p);
                if (!s.m_60812_(level, p).m_83281_() && isBreakable(level, p)) {
                    return p;
                }
            }
        }
        return null;
    }

    private static boolean isBreakable(ServerLevel level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        // Blocks that hold a block entity are never dug, so containers and similar blocks are left
        // intact.
        if (s.m_60795_() || level.m_7702_(pos) != null) return false;
        if (!s.m_60819_().m_76178_()) return false; // don't break into fluid
        float hardness = s.m_60800_(level, pos);
        // Negative hardness marks unbreakable blocks, which are never dug.
        return hardness >= 0.0f; // skip unbreakable blocks
    }

    /** Nearest door (lower half) within the search radius. */
    private BlockPos findNearestDoor(ServerLevel level) {
        BlockPos center = this.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Searches 29 by 9 by 29 blocks, about 7,569 positions, once per stall.
        for (BlockPos p : BlockPos.m_121940_(
                center.m_7918_(-DOOR_SEARCH_RADIUS, -4, -DOOR_SEARCH_RADIUS),
                center.m_7918_(DOOR_SEARCH_RADIUS, 4, DOOR_SEARCH_RADIUS))) {
            BlockState s = level.m_8055_(p);
            if (!(s.m_60734_() instanceof DoorBlock)) continue;
            if (!s.m_61138_(BlockStateProperties.f_61401_)
                    || s.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER) continue;
            double d = p.m_123331_(center);
            if (d < bestDist) {
                bestDist = d;
                // Copied to an immutable position because the iteration reuses one mutable
                // position object.
                best = p.m_7949_();
            }
        }
        return best;
    }

    /** Nudge him off the ledge toward the player so gravity carries him down. */
    private void stepOffLedge(ServerPlayer target) {
        Vec3 to = new Vec3(
                target.m_20185_() - this.m_20185_(), 0.0, target.m_20189_() - this.m_20189_());
        if (to.m_82556_() < 1.0E-4) return;
        Vec3 dir = to.m_82541_();
        // Sets only horizontal velocity to 0.32 blocks per tick toward the player and keeps the
        // vertical component, leaving the fall to gravity.
        this.m_20334_(dir.f_82479_ * 0.32, this.m_20184_().f_82480_, dir.f_82481_ * 0.32);
        this.f_19812_ = true;
    }

    /**
     * Returns true if the straight horizontal line from the Locust to {@code target} crosses
     * only open, walkable space — no intervening wall/pillar/drop — so he can steer straight
     * at the player rather than nav-path. Probes the body's cross-section at feet, mid and head
     * height along the line, and checks for floor within a few blocks below each column.
     */
    private boolean hasStraightShotTo(ServerLevel level, ServerPlayer target) {
        Vec3 from = this.m_20182_();
        Vec3 to = target.m_20182_();
        Vec3 delta = to.m_82546_(from);
        double dist = delta.m_165924_();
        // Under half a block no probing is done, since the loop would not run.
        if (dist < 0.5) return true;        // practically on him already
        if (dist > STRAIGHT_LINE_MAX) return false; // far away → just nav-path
        Vec3 dir =
                new Vec3(delta.f_82479_, 0.0, delta.f_82481_).m_82541_();
        Vec3 side =
                new Vec3(-dir.f_82481_, 0.0, dir.f_82479_)
                        .m_82490_(this.m_20205_() * 0.5);
        double h = this.m_20206_();
        // Walk the segment in 0.5-block steps and probe left/center/right of the body at
        // feet, mid and head height.
        for (double t = 0.5; t < dist; t += 0.5) {
            for (double across = -1.0; across <= 1.0; across += 1.0) {
                double sx = from.f_82479_ + dir.f_82479_ * t + side.f_82479_ * across;
                double sz = from.f_82481_ + dir.f_82481_ * t + side.f_82481_ * across;
                for (double yOff : new double[]{0.3, h * 0.5, h - 0.3}) {
                    BlockPos p = BlockPos.m_274561_(sx, from.f_82480_ + yOff, sz);
                    if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) return false;
                }
                // Walkable floor under this column: solid within a few blocks below.
                boolean floor = false;
                for (int drop = 1; drop <= MAX_STEP_DOWN; drop++) {
                    // Probes the cell centred 0.5 below each whole-block drop, so a floor counts
                    // if it lies within MAX_STEP_DOWN blocks below.
                    BlockPos p = BlockPos.m_274561_(sx, from.f_82480_ - drop + 0.5, sz);
                    if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) { floor = true; break; }
                }
                if (!floor) return false; // a gap/void/drop under this part → not a straight shot
            }
        }
        return true;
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
        if (this.m_9236_() instanceof ServerLevel sl) stopChaseMusic(sl);
    }

    private void beginJumpscare(ServerLevel level, ServerPlayer target) {
        phase = Phase.JUMPSCARE;
        jumpscareTicks = 0;
        // Held weakly so the victim object is not kept alive by the Locust after leaving the
        // server.
        jumpscareVictim = new WeakReference<>(target);
        this.m_21573_().m_26573_();
        setAnimState(AnimState.JUMPSCARE);

        // Grab sound at the victim's position.
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.6f, 1.0f);
    }

    private void tickJumpscare(ServerLevel level) {
        ServerPlayer victim = jumpscareVictim == null ? null : jumpscareVictim.get();
        // Victim gone (dead, removed or disconnected) → despawn.
        if (victim == null || !victim.m_6084_() || victim.m_213877_()
                || level.m_7654_().m_6846_().m_11259_(victim.m_20148_()) != victim) {
            vanish(level);
            return;
        }
        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(victim, 60.0f, 60.0f);
        jumpscareTicks++;
        // Ticks 1 to 29 pin the victim, tick 30 deals the kill damage once, and he vanishes after
        // tick 45, leaving 15 ticks for the kill scream.
        if (jumpscareTicks < JUMPSCARE_TICKS) {
            // Pin the victim just in front of him, facing him.
            double yaw = Math.toRadians(this.m_146908_());
            // Forward vector for entity yaw in degrees: yaw 0 faces +Z, yaw 90 faces -X.
            Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
            Vec3 hold = this.m_20182_().m_82549_(forward.m_82490_(0.9));
            // Yaw plus 180 turns the victim to face him; the pitch of 10 tilts their view slightly
            // down.
            victim.f_8906_.m_9774_(hold.f_82479_, this.m_20186_(), hold.f_82481_,
                    this.m_146908_() + 180.0f, 10.0f);
        } else if (jumpscareTicks == JUMPSCARE_TICKS) {
            victim.m_6469_(level.m_269111_().m_269333_(this), JUMPSCARE_DAMAGE);
            level.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
        } else if (jumpscareTicks > JUMPSCARE_TICKS + 15) {
            vanish(level);
        }
    }

    private void vanish(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5,
                this.m_20189_(), 20, 0.3, 0.6, 0.3, 0.02);
        // The removal hook stops any chase music before he disappears.
        this.m_146870_();
    }

    // ---- puppet control ----

    @Override
    public String[] puppetPoses() {
        AnimState[] states = AnimState.values();
        String[] names = new String[states.length];
        for (int i = 0; i < states.length; i++) names[i] = states[i].name();
        return names;
    }

    @Override
    public void setPuppetPose(int poseIndex) {
        AnimState[] states = AnimState.values();
        // Out-of-range pose indices are ignored, so the synced ordinal always maps to a valid
        // AnimState.
        if (poseIndex >= 0 && poseIndex < states.length) {
            this.f_19804_.m_135381_(DATA_ANIM_STATE, poseIndex);
        }
    }
}
