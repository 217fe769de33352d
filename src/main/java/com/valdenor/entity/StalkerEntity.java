package com.valdenor.entity;

import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Puppetable;
import com.valdenor.sound.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Stalker: a watcher that shows up in one of several modes (ring,
 * window, passing, block peek, the fear events, the ritual boss and the
 * house hunt). At most one exists per player at a time.
 */
public class StalkerEntity extends Monster implements Puppetable {

    /**
     * Animation states, synced by ordinal. Order matters: the ordinal is also
     * the puppet pose index.
     */
    public enum Anim {
        WATCH, IDLE,
        WALK,
        /** Walking past a window outside. */
        PASSING,
        /** Following the player's own path. */
        TRAIL,
        /** Standing outside a window, staring in. */
        WINDOW_STARE,
        /** Knocking on the glass just before it breaks. */
        WINDOW_KNOCK,
        /** Smashing the pane. */
        WINDOW_BREAK,
        /** Arm reached through the broken pane. */
        WINDOW_REACH,
        /** Pulling the arm back out. */
        WINDOW_WITHDRAW,
        /** Peering up from below a mined block. */
        BLOCK_PEEK,
        APPROACH, FROZEN, BLACKOUT, CROWD, GLIMPSE,
        /** Ritual boss fight stances. */
        BOSS, BOSS_ATTACK, BOSS_HURT,
        DEATH,
        /** At the house's front door. */
        HUNT_DOOR,
        /** Walking the house route. */
        HUNT_SEARCH,
        /** Pausing toward a heard noise. */
        HUNT_LISTEN,
        /** Chasing after hearing the player run. */
        HUNT_RUN,
        /** Heading back out the door. */
        HUNT_LEAVE,
        /** The grab lunge. */
        SNAP_LUNGE,
        /** Holding the player during the grab QTE. */
        SNAP_HOLD,
        /** The killing blow after a lost QTE. */
        SNAP_KILL,
        /** The player won the grab QTE. */
        SNAP_ESCAPE,
        /** Sinking into the ground. */
        SINK,
        JUMPSCARE;

        /** Cached values(). */
        private static final Anim[] VALUES = values();

        /**
         * Any out-of-range id, including a negative byte, falls back to WATCH instead of throwing.
         * Both synced reads and puppet indexes go through here.
         */
        public static Anim of(int id) {
            return id >= 0 && id < VALUES.length ? VALUES[id] : WATCH;
        }
    }

    /**
     * The pose is synced as a byte holding the ordinal. Anim must stay under 128 values, or higher
     * ordinals come back negative and Anim.of maps them to WATCH.
     */
    private static final EntityDataAccessor<Byte> DATA_ANIM =
            SynchedEntityData.m_135353_(StalkerEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Bumped whenever a pose is (re)sent, so the client can tell a replayed
     * pose from one that is merely held.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIM_SERIAL =
            SynchedEntityData.m_135353_(StalkerEntity.class, EntityDataSerializers.f_135028_);

    /** ~4.2 seconds: the death animation, then the entity is removed. */
    private static final int DEATH_TICKS = 84;
    /** One-shot animation and ticks left; the synced index is derived in updateAnim(). */
    private Anim oneShot;
    private int oneShotTicks;
    /** Grab outcome (SNAP_ESCAPE/SNAP_KILL) shown while sinking, or null. */
    private Anim snapResult;
    /** > 0 while playing the death animation; removed when it hits 0. */
    private int dyingTicks;
    /** Pause before the sink starts moving. */
    private int sinkDelayTicks;

    private static final PlayerSingleton<StalkerEntity> SINGLETON = new PlayerSingleton<>();
    /**
     * The player whose slot this stalker holds in SINGLETON, set right after spawning.
     */
    private UUID claimedForPlayer;

    /** Which image the body uses, set server-side and synced to clients. */
    private static final EntityDataAccessor<Byte> DATA_IMAGE =
            SynchedEntityData.m_135353_(StalkerEntity.class, EntityDataSerializers.f_135027_);

    /** True while walking (PASSING). */
    private static final EntityDataAccessor<Boolean> DATA_WALKING =
            SynchedEntityData.m_135353_(StalkerEntity.class, EntityDataSerializers.f_135035_);

    private enum Mode { RING, WINDOW, PASSING, BLOCK, APPROACH, FROZEN, BLACKOUT, TRAIL, CROWD, GLIMPSE, RITUAL_BOSS, HOUSE_HUNT }

    private static final double RING_MIN = 25.0, RING_MAX = 40.0;
    private static final double TOO_CLOSE = 15.0, TOO_FAR = 55.0;
    private static final double LOOK_DOT_RING = 0.8;
    private static final int WINDOW_VISIT_MAX_TICKS = 400;
    /**
     * The face sits at this fraction of the body height, so a 4-block image puts the face 3.56
     * blocks above the feet and a 7-block image puts it 6.23 above. Window, block-peek and passing
     * placement all rely on this to line the face up.
     */
    private static final double FACE_HEIGHT_FRACTION = 0.89;
    /** A player this close to the broken pane makes the hand withdraw. */
    private static final double WINDOW_REACH_NEAR_DIST = 3.0;
    /** Longest the hand stays out when no one comes near. */
    private static final int WINDOW_REACH_HOLD_TICKS = 100;

    private Mode mode = Mode.RING;
    /** Window being visited. */
    private BlockPos windowPos;
    /**
     * windowTryCooldown starting at 400 delays the first window attempt in RING mode.
     */
    private int visitTicks, knockTimer, windowTryCooldown = WINDOW_VISIT_MAX_TICKS;

    private boolean hasBeenSeen, hasKnocked;
    /** Consecutive ticks the player has been looking at it. */
    private int lookTicks;
    private int notLookingTicks;
    /**
     * This list runs in parallel with dugStates, index for index.
     */
    private final List<BlockPos> dugPositions = new ArrayList<>();
    private final List<BlockState> dugStates = new ArrayList<>();
    /** Consecutive ticks with no player nearby. */
    private int aloneTicks;
    /** Total ticks spent watching a player in RING mode - the lifetime cap. */
    private int lurkTicks;
    private boolean musicStarted;
    private int teleportCooldown;

    /** Ambient breathing cadence (ticks until the next breath). */
    private int breathTimer = 374;

    /** Slipping below the surface before removal. */
    private boolean sinking;
    private int sinkTicksLeft;

    /** Window visit started for a sleeping player; ends when they wake. */
    private boolean sleepWatch;

    /** Ticks left in BLOCK mode. */
    private int blockPeekTicksLeft;
    private Direction windowExteriorDir;
    private boolean windowReaching; // arm through the pane
    private boolean windowWithdrawTriggered; // withdraw started - vanish once the hand is gone
    private int windowHoldTicks;
    private HandEntity windowHand;

    /** PASSING: a straight walk outside, past a window. */
    private double passEndX, passEndZ; // the point it walks toward
    private double passMidX, passMidZ; // past this point it vanishes
    private double passY;
    private int passTicksLeft;
    private int passGraceTicks;
    /** Lunge ticks before the grab QTE starts. */
    private static final int HOUSE_SNAP_KILL_TICKS = 14;
    /** Misses allowed in the grab QTE. */
    private static final int SNAP_KILL_ALLOWED_FAILS = 3;
    /** Damage per missed press. */
    private static final float SNAP_KILL_MISS_DAMAGE = 4.0f;
    /** Damage when the QTE is lost. */
    private static final float SNAP_KILL_FAIL_DAMAGE = 40.0f;
    private UUID houseTargetUuid;
    private int houseSnapKillTicksLeft;
    /** The active grab QTE, or null when not mid-grab. */
    private GrabQte snapKillQte;

    /** Shared state for the fear events. */
    private int eventTicksLeft, eventCooldown;
    private double eventLastX, eventLastZ;
    private boolean eventInit;
    private UUID approachTargetUuid;
    private int approachTicksLeft, approachUnseenTicks, approachJumpCooldown;
    private ArrayDeque<Vec3> trailPath;
    private List<UUID> crowdProps;
    private int crowdRemaining;
    /** Countdown to removal once the glimpse was seen. */
    private int glimpseSeenTicks;

    /** RITUAL_BOSS state. */
    private double bossHealth;
    private ServerBossEvent bossBar;
    private int bossAttackCooldown, bossRepath;
    private static final double BOSS_MAX_HEALTH = 100.0;
    private static final double GUN_DAMAGE_TO_BOSS = 10.0;
    private static final float BOSS_ATTACK_DAMAGE = 6.0f;
    private static final int BOSS_ATTACK_COOLDOWN = 30;
    private static final double BOSS_SPEED = 1.3;
    private static final double BOSS_ATTACK_DIST = 2.6;
    private static final int BOSS_REPATH = 8;

    /** HOUSE_HUNT tuning. */
    private static final double HOUSE_HUNT_SPEED = 0.85;
    /** How far it can see the player in a house. */
    private static final double HOUSE_SIGHT_RANGE = 15.0;
    private static final double HOUSE_SIGHT_DOT = 0.2; // dot threshold of its view cone
    private static final int HOUSE_SIGHT_STICK_TICKS = 14;
    private static final int HOUSE_ENTER_GRACE_TICKS = 40;

    /** Hearing: range, movement per tick that counts as noise, and how often a noise re-paths it. */
    private static final double HOUSE_HEAR_RANGE = 24.0;
    private static final double MOVED_PER_TICK = 0.015;
    private static final int NOISE_REPATH_TICKS = 30;
    private static final int INVESTIGATE_TICKS = 120;
    /** Visited waypoints within this of a noise are searched again. */
    private static final double NOISE_RECHECK_RADIUS = 8.0;
    private static final double HOUSE_HOMING_SPEED = 1.25;
    /** Within this of the player the chase ends in a grab. */
    private static final double HOUSE_HOMING_REACH = 2.2;
    private static final int DOOR_SCAN_INTERVAL = 5;

    /** Waypoints to search, and which have been visited. */
    private List<BlockPos> houseRoute;
    private boolean[] houseVisited;
    private int houseWaypointsLeft;
    /**
     * -1 means no current waypoint, so the next search tick picks one.
     */
    private int houseWaypoint = -1;
    private enum HuntStage { AT_DOOR, SEARCHING, LEAVING }
    private HuntStage huntStage;
    private BlockPos houseDoorPos, houseDoorOutside;
    private boolean houseHasDoor, houseDoorOpened;
    private int houseStageTimer;
    private int houseTicksLeft;
    private int houseSightTicks;
    private int houseGraceTicks;
    /**
     * Only Z is set, so the initial heading is +Z with X at 0.
     */
    private double houseHeadingX, houseHeadingZ = 1.0;
    private double houseProgressX, houseProgressZ;
    private int houseProgressTicks;
    private int houseStuckScore;
    private boolean houseHoming;
    private int homingRepath;
    private BlockPos noisePos;
    private int investigateTicks;
    private double lastHeardX, lastHeardZ;
    private boolean heardInit;
    private int noiseCooldown;
    private int doorScanCooldown;

    /** The Stalker was banished - it never spawns again. */
    private static boolean banished;
    /** Whether the marker block was looked up yet. */
    private static boolean banishChecked;
    /** Y of the marker block that records the banishment. */
    private static final int BANISH_MARKER_Y = -63;

    public StalkerEntity(EntityType<? extends StalkerEntity> type, Level level) {
        super(type, level);
        this.m_20225_(true);
        this.m_274367_(1.25f);
        this.m_21441_(BlockPathTypes.WATER, 0.0f);
        // Server-side only: the client learns the image from synced data.
        if (!level.m_5776_()) this.m_20088_().m_135381_(DATA_IMAGE, (byte) 4);
    }

    @Override
    public boolean m_203441_(FluidState fluid) {
        return fluid.m_205070_(FluidTags.f_13131_);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 0.6);
    }

    /** Whether the Stalker was banished, read once from the marker block. */
    public static boolean isBanished(ServerLevel level) {
        // The result is cached in static fields. The marker is read once, from whichever level
        // asks first, and the cached answer then holds for every level and every later call, even
        // if the marker block changes.
        if (!banishChecked) {
            BlockPos marker = banishMarker(level);
            banished = level.m_8055_(marker).m_60713_(Blocks.f_220858_);
            banishChecked = true;
        }
        return banished;
    }

    private static BlockPos banishMarker(ServerLevel level) {
        // The marker sits at the spawn X/Z, at the fixed BANISH_MARKER_Y.
        BlockPos spawn = level.m_220360_();
        return new BlockPos(spawn.m_123341_(), BANISH_MARKER_Y, spawn.m_123343_());
    }

    /**
     * Shot by the Undertaker: banishes it outright, except in the ritual boss
     * fight, where each hit takes off health until the bar is empty.
     */
    public void onUndertakerHit(ServerLevel level, ServerPlayer shooter) {
        // Hits during the death animation are ignored, so banish cannot run twice or restart
        // DEATH_TICKS.
        if (dyingTicks > 0) return;
        if (mode != Mode.RITUAL_BOSS) {
            banish(level, shooter);
            return;
        }
        // At 10 damage per hit against 100 health, the boss takes exactly 10 Undertaker hits. The
        // bar progress is clamped at 0 so overkill never sends a negative value.
        bossHealth -= GUN_DAMAGE_TO_BOSS;
        playOnce(Anim.BOSS_HURT, 12);
        level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 2, m_20189_(), 15, 0.3, 0.6, 0.3, 0.02);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12323_, SoundSource.HOSTILE, 1.4f, 0.5f);
        if (bossBar != null) bossBar.m_142711_((float) Math.max(0, bossHealth / BOSS_MAX_HEALTH));
        if (bossHealth <= 0) {
            if (bossBar != null) { bossBar.m_7706_(); bossBar = null; }
            banish(level, shooter);
        }
    }

    private void banish(ServerLevel level, ServerPlayer shooter) {
        // The static flags are set before the marker is written, so canSpawnSingleton refuses new
        // spawns from this point on.
        banished = true;
        banishChecked = true;
        // Record the banishment in the world with the marker block.
        level.m_7731_(banishMarker(level), Blocks.f_220858_.m_49966_(), 3);
        level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 2, m_20189_(), 80, 0.5, 1.5, 0.5, 0.02);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 2.0f, 0.7f);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_215750_, SoundSource.HOSTILE, 1.6f, 0.4f);
        // Starts the death animation; the entity is removed when it elapses.
        dyingTicks = DEATH_TICKS;
        // The one-shot is cleared and updateAnim is called right away, so DEATH replaces any
        // running pose on this tick instead of the next.
        oneShot = null;
        m_21573_().m_26573_();
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
        if (bossBar != null) { bossBar.m_7706_(); bossBar = null; }
        updateAnim();
        shooter.m_5661_(Component.m_237113_(
                "It comes apart in the air, and the sound it makes is almost a word."
        ).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
        shooter.m_5661_(Component.m_237113_(
                "Whatever was watching this world is not watching it any more."
        ).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
    }

    /** Whether a Stalker may spawn for this player. */
    public static boolean canSpawnSingleton(UUID playerId) {
        return !banished && SINGLETON.canSpawnFor(playerId);
    }

    /** True while in one of the modes that can hurt the player. */
    public boolean isDangerousNow() {
        if (dyingTicks > 0) return false;
        return switch (mode) {
            case APPROACH, FROZEN, BLACKOUT, TRAIL, CROWD, RITUAL_BOSS, HOUSE_HUNT -> true;
            default -> false;
        };
    }

    /** True if any live Stalker in a dangerous mode is within range of the player. */
    public static boolean isDangerNear(ServerPlayer player, double range) {
        for (StalkerEntity stalker : SINGLETON.liveInstances()) {
            if (stalker.isDangerousNow() && stalker.m_9236_() == player.m_9236_()
                    && stalker.m_20270_(player) <= range) return true;
        }
        return false;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // These are only the initial synced values. On the server the constructor replaces the
        // image with 4, and spawnRitualBoss sets it to 0.
        this.f_19804_.m_135372_(DATA_IMAGE, (byte) 1);
        this.f_19804_.m_135372_(DATA_WALKING, false);
        this.f_19804_.m_135372_(DATA_ANIM, (byte) Anim.WATCH.ordinal());
        this.f_19804_.m_135372_(DATA_ANIM_SERIAL, 0);
    }

    public Anim getAnim() {
        return Anim.of(this.m_20088_().m_135370_(DATA_ANIM));
    }

    /** See {@link #DATA_ANIM_SERIAL}. */
    public int getAnimSerial() {
        return this.m_20088_().m_135370_(DATA_ANIM_SERIAL);
    }

    public boolean isDying() {
        return this.dyingTicks > 0;
    }

    /** Plays a one-shot animation for the given ticks. */
    private void playOnce(Anim anim, int ticks) {
        this.oneShot = anim;
        this.oneShotTicks = ticks;
        // Always bump the serial, even when the index byte is unchanged, so the
        // one-shot replays.
        this.f_19804_.m_135381_(DATA_ANIM_SERIAL, this.f_19804_.m_135370_(DATA_ANIM_SERIAL) + 1);
        this.f_19804_.m_135381_(DATA_ANIM, (byte) anim.ordinal());
    }

    /** The stance the behaviour mode implies when no one-shot is playing. */
    private Anim baseAnim() {
        // The order below is the priority: dying, then sinking, then the grab hold, then the
        // lunge, and only then the mode's own stance. If the checks are reordered, a grab or a
        // death can be hidden by the mode pose.
        if (dyingTicks > 0) return Anim.DEATH;
        // While sinking, the grab outcome (if any) stays on screen.
        if (sinking) {
            if (mode == Mode.BLOCK) return Anim.BLOCK_PEEK;
            return snapResult != null ? snapResult : Anim.SINK;
        }
        // Mid-grab: held until the QTE resolves.
        if (snapKillQte != null) return Anim.SNAP_HOLD;
        if (houseSnapKillTicksLeft > 0) return Anim.SNAP_LUNGE;
        return switch (mode) {
            case APPROACH -> Anim.APPROACH;
            case FROZEN -> Anim.FROZEN;
            case BLACKOUT -> Anim.BLACKOUT;
            case TRAIL -> Anim.TRAIL;
            case CROWD -> Anim.CROWD;
            case RITUAL_BOSS -> Anim.BOSS;
            case HOUSE_HUNT -> huntStage == HuntStage.AT_DOOR ? Anim.HUNT_DOOR
                    : huntStage == HuntStage.LEAVING ? Anim.HUNT_LEAVE
                    : (houseHoming ? Anim.HUNT_RUN : Anim.HUNT_SEARCH);
            // knockTimer starts at 60 in settleAtWindow and counts down each window tick. The
            // first 40 ticks therefore show WINDOW_STARE and the last 20 show WINDOW_KNOCK before
            // the pane breaks.
            case WINDOW -> windowReaching
                    ? (windowWithdrawTriggered ? Anim.WINDOW_WITHDRAW : Anim.WINDOW_REACH)
                    : (!hasKnocked && knockTimer <= 20 ? Anim.WINDOW_KNOCK : Anim.WINDOW_STARE);
            case PASSING -> Anim.PASSING;
            case BLOCK -> Anim.BLOCK_PEEK;
            case GLIMPSE -> Anim.GLIMPSE;
            default -> Anim.WATCH;
        };
    }

    private void updateAnim() {
        // This method runs every tick but only writes DATA_ANIM when the ordinal differs, so an
        // unchanged pose causes no resync. Only playOnce and setPuppetPose bump the serial.
        Anim next = baseAnim();
        if (oneShot != null) {
            // The one-shot counts down once per updateAnim, and updateAnim runs once per live
            // tick. playOnce(BOSS_HURT, 12) therefore holds for the 11 updates after the call and
            // then falls back to baseAnim(). A dying entity always drops the one-shot.
            if (--oneShotTicks > 0 && dyingTicks <= 0) {
                next = oneShot;
            } else {
                oneShot = null;
            }
        }
        // Only write DATA_ANIM when the pose actually changes.
        if (this.f_19804_.m_135370_(DATA_ANIM) != next.ordinal()) this.f_19804_.m_135381_(DATA_ANIM, (byte) next.ordinal());
    }

    /** Puppet poses are the Anim names, by ordinal. */
    @Override
    public String[] puppetPoses() {
        String[] names = new String[Anim.VALUES.length];
        for (int i = 0; i < names.length; i++) names[i] = Anim.VALUES[i].name();
        return names;
    }

    @Override
    public void setPuppetPose(int index) {
        this.f_19804_.m_135381_(DATA_ANIM, (byte) Anim.of(index).ordinal());
        this.f_19804_.m_135381_(DATA_ANIM_SERIAL, this.f_19804_.m_135370_(DATA_ANIM_SERIAL) + 1);
    }

    /** Index of the image currently worn. */
    public int getImageIndex() {
        return this.m_20088_().m_135370_(DATA_IMAGE);
    }

    /** Whether it is walking (DATA_WALKING). */
    public boolean isWalking() {
        return this.m_20088_().m_135370_(DATA_WALKING);
    }

    /** Body height in blocks for each image. */
    private static float imageHeight(int image) {
        return switch (image) {
            case 2 -> 7.0f;
            case 5, 6 -> 5.0f;
            default -> 4.0f;
        };
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Opens doors on its path.
        this.f_21345_.m_25352_(0, new OpenDoorGoal(this, true));
        if (this.m_21573_() instanceof GroundPathNavigation groundNav) {
            groundNav.m_26477_(true);
        }
        // Closed wooden doors cost nothing to path through.
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0f);
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Never despawns by distance.
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return null; // breathing is played from the server tick instead
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    @Override
    protected SoundEvent m_5592_() {
        return null;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Silent footsteps.
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            restoreDugBlocks(serverLevel);
            clearCrowd(serverLevel);
            if (musicStarted) stopCornerMusic(serverLevel);
            if (reason.m_146965_() && claimedForPlayer != null) {
                SINGLETON.release(claimedForPlayer);
            }
            // Failsafe: an unfinished grab must never leave a player held.
            if (snapKillQte != null) {
                // The grabbed player is looked up by UUID. If they are offline, end receives null.
                UUID gid = houseTargetUuid;
                ServerPlayer grabbed = gid == null ? null
                        : serverLevel.m_7654_().m_6846_().m_11259_(gid);
                snapKillQte.end(grabbed);
                snapKillQte = null;
            }
        }
        // The boss bar must never outlive the entity.
        if (bossBar != null) { bossBar.m_7706_(); bossBar = null; }
        // The boss bar is cleared outside the server-level check, so it is dropped whatever level
        // the entity is in.
        super.m_142687_(reason);
    }

    /** Stops the corner music for players within 128 blocks. */
    private void stopCornerMusic(ServerLevel level) {
        ClientboundStopSoundPacket stop =
                new ClientboundStopSoundPacket(ModSounds.CORNER_MUSIC.get().m_11660_(), SoundSource.MUSIC);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20270_(this) < 128.0) player.f_8906_.m_9829_(stop);
        }
    }

    private void restoreDugBlocks(ServerLevel level) {
        // The loop walks both lists by the same index (see the note in digDownToward).
        for (int i = 0; i < dugPositions.size(); i++) {
            level.m_7731_(dugPositions.get(i), dugStates.get(i), 3);
        }
        dugPositions.clear();
        dugStates.clear();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage with this tag reaches it; anything else is ignored,
        // except that a hit from a player in RING mode scares it off.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            // Damage that carries this tag goes through normal handling. Everything else returns
            // false and never lowers health.
            return super.m_6469_(source, amount);
        }
        // The scare only happens in RING mode, for a living stalker, when the attacker is a Player
        // for whom neither m_7500_ nor m_5833_ is true.
        if (this.m_6084_() && mode == Mode.RING && source.m_7639_() instanceof Player attacker
                && !(attacker.m_7500_() || attacker.m_5833_())
                && this.m_9236_() instanceof ServerLevel serverLevel) {
            scareAndVanish(serverLevel, attacker);
        }
        return false;
    }

    @Override
    public void m_8119_() {
        // A server-side puppet is posed externally and runs no behaviour.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) return;
        // A server-side puppet returns before super, so while posed it gets no base entity tick
        // either.
        super.m_8119_();
        if (this.m_9236_() instanceof ServerLevel level && this.m_6084_()) {
            serverTick(level);
        }
    }

    private void serverTick(ServerLevel level) {
        // serverTickInner may remove or banish the entity, so the pose is only updated while it is
        // still alive.
        serverTickInner(level);
        // Re-derive the animation after the behaviour tick changes state.
        if (this.m_6084_()) updateAnim();
    }

    private void serverTickInner(ServerLevel level) {
        // Death animation: freeze in place until it finishes, then remove.
        if (dyingTicks > 0) {
            // While dying, navigation is stopped and velocity is zeroed every tick, so the body
            // stays in place for the full animation.
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            if (--dyingTicks <= 0) {
                level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 3, m_20189_(), 60, 0.6, 1.2, 0.6, 0.03);
                this.m_146870_();
                if (claimedForPlayer != null) {
                    // The claim is released here as soon as the death animation ends.
                    SINGLETON.release(claimedForPlayer);
                }
            }
            return;
        }

        // Sinking: hold still through the delay, then slide down and get removed.
        if (sinking) {
            // Through the delay the body holds still. After that it drops 0.15 blocks per tick
            // until sinkTicksLeft runs out, and then it is removed.
            this.m_21573_().m_26573_();
            if (sinkDelayTicks > 0) { sinkDelayTicks--; return; }
            this.m_6034_(m_20185_(), m_20186_() - 0.15, m_20189_());
            if (--sinkTicksLeft <= 0) this.m_146870_();
            return;
        }

        if (teleportCooldown > 0) teleportCooldown--;
        // Slow ambient breathing so it's never silent.
        if (--breathTimer <= 0) {
            // A breath every 374 ticks, about 18.7 seconds, at low volume.
            breathTimer = 374;
            level.m_6263_(null, m_20185_(), m_20186_() + 1.5, m_20189_(), ModSounds.BREATHING.get(), SoundSource.HOSTILE, 0.15f, 1.0f);
        }

        if (mode == Mode.BLOCK) {
            tickBlockPeek(level);
        } else if (mode == Mode.WINDOW) {
            tickWindow(level);
        } else if (mode == Mode.PASSING) {
            tickPassing(level);
        } else if (mode == Mode.APPROACH) {
            tickApproach(level);
        } else if (mode == Mode.FROZEN) {
            tickFrozen(level);
        } else if (mode == Mode.BLACKOUT) {
            tickBlackout(level);
        } else if (mode == Mode.TRAIL) {
            tickTrail(level);
        } else if (mode == Mode.CROWD) {
            tickCrowd(level);
        } else if (mode == Mode.GLIMPSE) {
            tickGlimpse(level);
        } else if (mode == Mode.RITUAL_BOSS) {
            tickRitualBoss(level);
        } else if (mode == Mode.HOUSE_HUNT) {
            tickHouseHunt(level);
        } else {
            tickRing(level);
        }
    }

    // ---- BLOCK: peeking up from a mined block ----

    /** How far its face sits above the mined block's top. */
    private static final double BLOCK_PEEK_FACE_ABOVE_SURFACE = 0.6;
    /** Minimum pane column height for a PASSING window. */
    private static final int PASSING_MIN_HEIGHT = 2;
    private static final double PASSING_SPEED = 0.12;
    private static final int PASSING_MAX_TICKS = 600;
    private static final int PASSING_MAX_WINDOW_SCAN = 16;
    private static final int PASSING_CLEAR_BUFFER = 5;
    private static final int PASSING_GRACE_TICKS = 30;

    /** Spawns a Stalker peering up out of the block the player just mined. */
    public static void triggerBlockPeek(ServerLevel level, ServerPlayer player, BlockPos minedPos) {
        if (!canSpawnSingleton(player.m_20148_())) return;
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        stalker.m_6034_(minedPos.m_123341_() + 0.5, minedPos.m_123342_(), minedPos.m_123343_() + 0.5);
        stalker.faceOnce(player.m_20185_(), player.m_20189_());
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        // The claim is made after the entity is added. Every spawn path follows the same order:
        // add, set claimedForPlayer, then claim.
        SINGLETON.claim(player.m_20148_(), stalker);
        stalker.mode = Mode.BLOCK;
        // 78 ticks, about 3.9 seconds, before it sinks.
        stalker.blockPeekTicksLeft = 78;
        stalker.settleAtMinedBlock(level, minedPos);
        level.m_6263_(null, minedPos.m_123341_() + 0.5, minedPos.m_123342_() + 0.5, minedPos.m_123343_() + 0.5,
                ModSounds.BREATHING.get(), SoundSource.HOSTILE, 1.0f, 0.85f + level.m_213780_().m_188501_() * 0.2f);
    }

    /** Sinks the body so only the face shows above the mined block; hovers if it can't dig deep enough. */
    private void settleAtMinedBlock(ServerLevel level, BlockPos minedPos) {
        double surfaceTop = minedPos.m_123342_() + 1.0;
        // Example: a block mined at y=10 has its top at 11. With image 4 the face height is 3.56,
        // so desiredY = 11 + 0.6 - 3.56 = 8.04, and the feet end up about three blocks below the
        // surface.
        double desiredY = surfaceTop + BLOCK_PEEK_FACE_ABOVE_SURFACE - imageHeight(getImageIndex()) * FACE_HEIGHT_FRACTION;
        this.m_20242_(false);
        digDownToward(level, desiredY);
        // If the dig could not go deep enough (hard or unbreakable block, or the 4-block cap),
        // gravity is turned off and the body is placed at desiredY. The 0.1 slack stops it from
        // hovering over rounding differences.
        if (m_20186_() > desiredY + 0.1) {
            this.m_20242_(true);
            this.m_6021_(m_20185_(), desiredY, m_20189_());
        }
    }

    /** Stays briefly, then sinks away. */
    private void tickBlockPeek(ServerLevel level) {
        this.m_21573_().m_26573_();
        if (--blockPeekTicksLeft <= 0) vanish(level);
    }

    /** Digs out up to four blocks under it so the body can sit at {@code desiredY}; dug blocks are restored later. */
    private void digDownToward(ServerLevel level, double desiredY) {
        // The dig depth is floor(current Y - desiredY), clamped to 0..4. Example: feet at 10.0
        // with desiredY 8.04 gives floor(1.96) = 1 block. Digging stops early at air, at a block
        // with negative hardness, or at one harder than 5, and the body only drops by the blocks
        // actually removed.
        int dig = Math.max(0, Math.min(4, (int) Math.floor(m_20186_() - desiredY)));
        int dug = 0;
        for (int i = 1; i <= dig; i++) {
            BlockPos p = m_20183_().m_6625_(i);
            BlockState state = level.m_8055_(p);
            float hardness = state.m_60800_(level, p);
            if (state.m_60795_() || hardness < 0 || hardness > 5.0f) break;
            // Positions and states go into two parallel lists, and index i of one must always
            // match index i of the other. The position is stored with m_7949_ so a later change to
            // the loop's position cannot move the stored entry.
            dugPositions.add(p.m_7949_());
            dugStates.add(state);
            // The block is removed without drops. restoreDugBlocks puts the recorded state back
            // later, so nothing may be dug without also being recorded.
            level.m_7740_(p, false, this, 512);
            dug++;
        }
        if (dug > 0) this.m_6021_(m_20185_(), m_20186_() - dug, m_20189_());
    }

    // ---- RING: stands at a distance, vanishes once seen and looked away from ----

    private void tickRing(ServerLevel level) {
        Player target = findTarget(level, 80.0);
        if (target == null) {
            // 1200 ticks (60 seconds) with no player within 80 blocks ends the visit.
            if (++aloneTicks > 1200) vanish(level);
            return;
        }
        aloneTicks = 0;

        // Lifetime cap: the event must end, never become a permanent occupant.
        if (++lurkTicks > 6000) {
            // 6000 ticks is 5 minutes of watching. The counter only advances while a player is in
            // range.
            vanish(level);
            return;
        }

        // Stands still and watches.
        m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 30.0f, 30.0f);

        // Start the corner music the first time the player looks at it.
        if (!musicStarted && isLookingAtMe(target, 0.6, true)) {
            musicStarted = true;
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.CORNER_MUSIC.get(), SoundSource.MUSIC, 1.0f, 1.0f);
        }

        double dist = m_20270_(target);
        if (dist < TOO_CLOSE) {
            // Players passing m_7500_ do not scare it away. Coming too close only relocates it,
            // and only when the teleport cooldown is at zero.
            if (target.m_7500_()) {
                if (teleportCooldown == 0) relocate(level, target);
            } else {
                scareAndVanish(level, target);
            }
            return;
        }
        // Beyond 55 blocks it teleports back into the 25 to 40 block ring, at most once every 60
        // ticks.
        if (teleportCooldown == 0 && dist > TOO_FAR) {
            relocate(level, target);
            return;
        }
        // Once seen, looking away for a second makes it vanish.
        if (trackSeenAndLookedAway(level, target, LOOK_DOT_RING, true)) return;
        // Now and then, try to move to a window near the player.
        if (--windowTryCooldown <= 0) {
            // The next window attempt comes 600 to 1799 ticks later. The field starts at 400, so
            // the first attempt comes after 400 ring ticks with a player present.
            windowTryCooldown = 600 + f_19796_.m_188503_(1200);
            tryWindowVisit(level, target);
        }
    }

    /** Spawns a Stalker at ring range for the given player, on the surface. */
    public static StalkerEntity spawnInRing(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return null;
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        // The angle is uniform around the player and the distance is uniform in 25..40 blocks.
        double ang = stalker.f_19796_.m_188500_() * Math.PI * 2;
        double dist = RING_MIN + stalker.f_19796_.m_188500_() * (RING_MAX - RING_MIN);
        double x = player.m_20185_() + Math.cos(ang) * dist;
        double z = player.m_20189_() + Math.sin(ang) * dist;
        // Y is taken from the top surface column, so ring spawns stand on the highest surface, not
        // at the player's height.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        stalker.m_6034_(x, y, z);
        stalker.faceOnce(player.m_20185_(), player.m_20189_());
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), stalker);
        return stalker;
    }

    // ---- WINDOW: stares in, breaks the pane and reaches through ----

    /**
     * Spawns a watcher at ring range, standing near the player's own height
     * rather than on the surface.
     */
    public static boolean startWatchEvent(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return false;
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        double ang = stalker.f_19796_.m_188500_() * Math.PI * 2;
        double dist = RING_MIN + stalker.f_19796_.m_188500_() * (RING_MAX - RING_MIN);
        double x = player.m_20185_() + Math.cos(ang) * dist, z = player.m_20189_() + Math.sin(ang) * dist;
        stalker.m_6034_(x, standableYNear(level, x, z, player.m_20186_()), z);
        stalker.faceOnce(player.m_20185_(), player.m_20189_());
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), stalker);
        return true;
    }

    /**
     * Reuses the player's live Stalker (or spawns one) and sends it to a
     * window near them. True when it got to a window.
     */
    public static boolean startWindowEvent(ServerLevel level, ServerPlayer player) {
        StalkerEntity stalker = null;
        StalkerEntity existing = SINGLETON.instanceFor(player.m_20148_());
        if (existing != null && existing.m_6084_() && !existing.m_213877_() && existing.m_9236_() == level) {
            // A stalker that is already sinking is discarded and a fresh one spawned, because
            // vanish cannot be undone.
            if (existing.sinking) existing.m_146870_(); // already leaving: respawn instead
            else { stalker = existing; stalker.sleepWatch = false; }
        }
        if (stalker == null) {
            stalker = spawnInRing(level, player);
            if (stalker == null) return false;
        }
        stalker.tryWindowVisit(level, player);
        return stalker.mode == Mode.WINDOW;
    }

    /**
     * Sometimes sends a Stalker to stare through a window at a sleeping
     * player; the visit ends when they wake.
     */
    public static void trySleepVisit(ServerLevel level, ServerPlayer sleeper) {
        if (level.m_213780_().m_188503_(4) != 0) return; // ~25% chance
        StalkerEntity stalker = null;
        boolean fresh = false;
        StalkerEntity existing = SINGLETON.instanceFor(sleeper.m_20148_());
        if (existing != null && existing.m_6084_() && !existing.m_213877_()
                && existing.m_9236_() == level && existing.mode == Mode.RING
                && !existing.sinking) {
            // Only an idle RING stalker is reused. One busy with another event is left alone, and
            // spawnInRing then refuses while that claim is held.
            stalker = existing;
        }
        if (stalker == null) {
            stalker = spawnInRing(level, sleeper);
            fresh = true;
            if (stalker == null) return;
        }
        stalker.tryWindowVisit(level, sleeper);
        if (stalker.mode == Mode.WINDOW) {
            stalker.sleepWatch = true;
            return;
        }
        // No window in reach: a freshly spawned one is removed again (a
        // pre-existing Stalker simply keeps lurking where it was).
        if (fresh) stalker.m_146870_();
    }

    private void tryWindowVisit(ServerLevel level, Player target) {
        BlockPos origin = target.m_20183_();
        List<BlockPos> windows = new ArrayList<>();
        // The scan covers a 21 x 6 x 21 box, from 2 below to 3 above the player's block.
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-10, -2, -10), origin.m_7918_(10, 3, 10))) {
            if (isWindowBlock(level.m_8055_(pos))) windows.add(pos.m_7949_());
        }
        // The sort is by squared distance from the player's exact position, so the closest pane is
        // tried first in each pass.
        windows.sort(Comparator.comparingDouble(
                w -> w.m_203198_(target.m_20185_(), target.m_20186_(), target.m_20189_())));
        // Prefer panes the player can see through (nearest first); blind panes
        // are only a fallback.
        for (boolean needSight : new boolean[]{true, false}) {
            // The first pass only accepts panes with a clear sight line to the player. The second
            // accepts any pane.
            for (BlockPos w : windows) {
                if (needSight && !sightPassesWindows(level, Vec3.m_82512_(w), target)) continue;
                Vec3 windowCenter = Vec3.m_82512_(w);
                // Stand outside: a horizontal side facing away from the player,
                // with two blocks of air.
                Vec3 toWindow = windowCenter.m_82546_(target.m_20182_());
                List<Direction> candidates = new ArrayList<>();
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    // This is the dot product of player→window with the side's direction. A
                    // positive value means that side lies beyond the pane from the player, which
                    // is taken as the outside.
                    double alongRoom = toWindow.f_82479_ * dir.m_122429_() + toWindow.f_82481_ * dir.m_122431_();
                    if (alongRoom <= 0.0) continue;
                    BlockPos open = w.m_121945_(dir);
                    // The side needs two air blocks, feet and head, to stand in.
                    if (level.m_8055_(open).m_60795_() && level.m_8055_(open.m_7494_()).m_60795_()) {
                        candidates.add(dir);
                    }
                }
                if (candidates.isEmpty()) continue;
                // When several sides qualify, one is picked at random.
                Direction side = candidates.get(f_19796_.m_188503_(candidates.size()));
                settleAtWindow(level, w, side);
                return;
            }
        }
    }

    /** Settles the Stalker on the exterior side of {@code w}, facing in. */
    private void settleAtWindow(ServerLevel level, BlockPos w, Direction best) {
        BlockPos openSpot = w.m_121945_(best);
        // The face lines up with the pane's centre.
        double faceH = imageHeight(getImageIndex()) * FACE_HEIGHT_FRACTION;
        // Example: a pane at y=64 with image 4 gives feetY = 64.5 - 3.56 = 60.94, so the face
        // centres on the pane.
        double feetY = w.m_123342_() + 0.5 - faceH;
        BlockPos ground = openSpot;
        int drop = 0;
        // The search looks down at most 5 blocks for ground. Over a deeper drop, ground stays the
        // last air block reached.
        while (drop < 5 && level.m_8055_(ground.m_7495_()).m_60795_()) {
            ground = ground.m_7495_();
            drop++;
        }
        mode = Mode.WINDOW;
        windowPos = w.m_7949_();
        windowExteriorDir = best;
        visitTicks = 0;
        knockTimer = 60;
        hasBeenSeen = false;
        hasKnocked = false;
        lookTicks = 0;
        notLookingTicks = 0;
        windowReaching = false;
        windowWithdrawTriggered = false;
        windowHoldTicks = 0;
        windowHand = null;
        m_21573_().m_26573_();
        // If the feet would sit at or above the ground block, it hovers at feetY with gravity off.
        // Otherwise it stands on the ground and digs toward feetY.
        if (feetY >= ground.m_123342_()) {
            // Feet would be above the ground: hover at face height.
            this.m_20242_(true);
            this.m_6021_(openSpot.m_123341_() + 0.5, feetY, openSpot.m_123343_() + 0.5);
        } else {
            // Otherwise stand on the ground and dig down toward face height.
            this.m_20242_(false);
            this.m_6021_(openSpot.m_123341_() + 0.5, ground.m_123342_(), openSpot.m_123343_() + 0.5);
            digDownToward(level, feetY);
            if (m_20186_() > feetY + 0.1) {
                this.m_20242_(true);
                this.m_6021_(m_20185_(), feetY, m_20189_());
            }
        }
        // It faces the point one block on the far side of the pane from its standing spot, which
        // is into the room.
        this.faceOnce(w.m_123341_() + 0.5 - best.m_122429_(), w.m_123343_() + 0.5 - best.m_122431_());
    }

    private void tickWindow(ServerLevel level) {
        // Once the hand is out, only the reach matters.
        if (windowReaching) { tickWindowReach(level); return; }

        // A missing player within 40 blocks, or a lost window position, ends the visit.
        Player target = findTarget(level, 40.0);
        if (target == null || windowPos == null) { vanish(level); return; }
        // Sleep visits end when the player wakes; others give up after a while.
        if (sleepWatch) {
            // Sleep visits have no time limit. Other visits end after WINDOW_VISIT_MAX_TICKS (400,
            // 20 seconds).
            if (!target.m_5803_()) { vanish(level); return; }
        } else if (++visitTicks > WINDOW_VISIT_MAX_TICKS) { vanish(level); return; }
        this.m_21573_().m_26573_();

        // When the knock timer runs out, smash the pane and reach through.
        if (!hasKnocked && --knockTimer <= 0) {
            // The pose, the break and the reach all start on the same tick. After this, tickWindow
            // only runs the reach branch.
            hasKnocked = true;
            playOnce(Anim.WINDOW_BREAK, 12);
            breakWindow(level);
            beginWindowReach(level);
            return;
        }
        // Vanish once it can no longer see the player through glass (after a
        // short settle); sleep visits don't.
        if (!sleepWatch && visitTicks > 40 && !canSeeThroughWindows(level, target)) {
            // The first 40 ticks are exempt so it can settle before the sight check runs. Sleep
            // visits skip the check altogether.
            vanish(level);
        }
    }

    /** Breaks the pane with the block-break effect and a knock sound. */
    private void breakWindow(ServerLevel level) {
        BlockState hit = level.m_8055_(windowPos);
        level.m_5898_(null, 2001, windowPos, Block.m_49956_(hit));
        level.m_7731_(windowPos, Blocks.f_50016_.m_49966_(), 3);
        level.m_5594_(null, windowPos, ModSounds.KNOCK.get(), SoundSource.HOSTILE, 1.0f, 0.8f);
    }

    /** Sends the arm through the hole, into the room. */
    private void beginWindowReach(ServerLevel level) {
        // If no exterior side was recorded, NORTH is used so the hand still has a direction.
        Direction inward = windowExteriorDir == null ? Direction.NORTH : windowExteriorDir.m_122424_();
        windowHand = HandEntity.reachThroughWindow(level, windowPos, inward, m_20182_());
        windowReaching = true;
        windowWithdrawTriggered = false;
        windowHoldTicks = 0;
    }

    /** Holds the arm out until someone comes near the pane, no one is around, or time runs out. */
    private void tickWindowReach(ServerLevel level) {
        if (!windowWithdrawTriggered) {
            Player target = findTarget(level, 40.0);
            boolean near = target != null && windowPos != null
                    && target.m_20182_().m_82557_(Vec3.m_82512_(windowPos)) < WINDOW_REACH_NEAR_DIST * WINDOW_REACH_NEAR_DIST;
            // The withdraw starts once: when a player is within 3 blocks of the pane centre, when
            // no player is within 40, or after 100 ticks of holding.
            if (near || target == null || ++windowHoldTicks > WINDOW_REACH_HOLD_TICKS) {
                windowWithdrawTriggered = true;
                if (windowHand != null) windowHand.forceWithdraw();
            }
        }
        // When the hand is gone, end the event.
        if (windowHand == null || !windowHand.m_6084_()) {
            // The event ends only once the hand entity is gone. A hand that failed to spawn (null)
            // ends it on the first reach tick.
            windowReaching = false;
            windowHand = null;
            vanish(level);
        }
    }

    /** Sight line from its face to the player, passing only through windows. */
    private boolean canSeeThroughWindows(ServerLevel level, Player player) {
        Vec3 eye = this.m_20182_().m_82520_(0, imageHeight(getImageIndex()) * FACE_HEIGHT_FRACTION, 0);
        return sightPassesWindows(level, eye, player);
    }

    /** Shared sight line to the player's eyes: every block along it must be
     *  air, a window, or have no collision. */
    private static boolean sightPassesWindows(ServerLevel level, Vec3 from, Player player) {
        Vec3 eye = player.m_146892_();
        Vec3 to = eye.m_82546_(from);
        double len = to.m_82553_();
        // Under half a block apart, the sight line counts as clear.
        if (len < 0.5) return true;
        // The line is sampled every 0.25 blocks, and repeats of the same block are skipped.
        // Example: 10 blocks gives 40 samples.
        Vec3 step = to.m_82490_(1.0 / len).m_82490_(0.25);
        int n = (int) (len / 0.25);
        BlockPos last = null;
        Vec3 cur = from;
        for (int i = 0; i < n; i++) {
            cur = cur.m_82549_(step);
            BlockPos p = BlockPos.m_274561_(cur.f_82479_, cur.f_82480_, cur.f_82481_);
            if (p.equals(last)) continue;
            last = p;
            BlockState state = level.m_8055_(p);
            // Air, any block isWindowBlock accepts, and any block with an empty collision shape
            // let the sight line through.
            if (state.m_60795_() || isWindowBlock(state) || state.m_60812_(level, p).m_83281_()) continue;
            return false;
        }
        return true;
    }

    /** Anything with glass, fence or bars in its id counts as a window. */
    private static boolean isWindowBlock(BlockState state) {
        // The match is by substring of the registry path, so any id containing "glass", "fence" or
        // "bars" counts.
        String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        return path.contains("glass") || path.contains("fence") || path.contains("bars");
    }

    // ---- PASSING: walks past a window outside, in plain view ----

    /** A straight walk line outside a window. */
    private record PassingRoute(double startX, double startZ, double endX, double endZ,
                                double midX, double midZ, double y) {}

    /** Spawns a Stalker walking past a window the player can see, if a route exists. */
    public static boolean spawnPassing(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return false;
        PassingRoute route = findPassingRoute(level, player);
        if (route == null) return false;

        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        stalker.mode = Mode.PASSING;
        stalker.houseTargetUuid = player.m_20148_();
        stalker.passEndX = route.endX();
        stalker.passEndZ = route.endZ();
        stalker.passMidX = route.midX();
        stalker.passMidZ = route.midZ();
        stalker.passY = route.y();
        stalker.passTicksLeft = PASSING_MAX_TICKS;
        stalker.passGraceTicks = PASSING_GRACE_TICKS;
        // Walk animation for the whole route.
        stalker.m_20088_().m_135381_(DATA_WALKING, true);
        // Moves in a straight line, ignoring gravity and collisions.
        stalker.m_20242_(true);
        // The walk ignores gravity and collision, so the route check in findPassingRoute is the
        // only thing that keeps it out of blocks.
        stalker.f_19794_ = true;
        stalker.m_6034_(route.startX(), route.y(), route.startZ());
        stalker.faceOnce(route.endX(), route.endZ());
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), stalker);
        return true;
    }

    private void tickPassing(ServerLevel level) {
        Player target = eventTarget(level);
        // passTicksLeft is only decremented once the earlier checks in this condition pass,
        // because || short-circuits.
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_() || --passTicksLeft <= 0) {
            vanish(level);
            return;
        }
        Vec3 pos = this.m_20182_();
        Vec3 toEnd = new Vec3(passEndX - pos.f_82479_, 0, passEndZ - pos.f_82481_);
        // 0.05 is a squared distance, about 0.22 blocks from the end point.
        if (toEnd.m_82556_() < 0.05) {
            vanish(level);
            return;
        }
        Vec3 dir = toEnd.m_82541_();
        double nx = pos.f_82479_ + dir.f_82479_ * PASSING_SPEED;
        double nz = pos.f_82481_ + dir.f_82481_ * PASSING_SPEED;
        this.m_6021_(nx, passY, nz);
        // Yaw is atan2(-dx, dz) in degrees: heading toward +Z gives 0 and heading toward +X gives
        // -90. The same formula appears in faceOnce.
        float yRot = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        this.m_146922_(yRot);
        this.f_19859_ = yRot;
        this.m_5616_(yRot);
        this.m_5618_(yRot);
        // After a short grace, vanish once it has walked past the mid point.
        if (passGraceTicks > 0) {
            // For the first 30 ticks the mid-point check is skipped.
            passGraceTicks--;
            return;
        }
        Vec3 after = new Vec3(nx - passMidX, 0, nz - passMidZ);
        // A positive dot means the new position lies beyond the mid point along the walk
        // direction.
        if (after.m_82526_(dir) > 0.0) vanish(level);
    }

    /** Finds the nearest visible window at least two tall and a clear walk
     *  line outside it, running a few blocks past both ends of the window run. */
    private static PassingRoute findPassingRoute(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        List<BlockPos> windows = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-12, -2, -12), origin.m_7918_(12, 3, 12))) {
            // Only panes whose window column is at least PASSING_MIN_HEIGHT (2) tall are
            // considered. The scan is 25 x 6 x 25 around the player.
            if (isWindowBlock(level.m_8055_(pos)) && windowHeightAt(level, pos) >= PASSING_MIN_HEIGHT) windows.add(pos.m_7949_());
        }
        windows.sort(Comparator.comparingDouble(w -> w.m_123331_(origin)));
        for (BlockPos w : windows) {
            // Only windows the player can actually see through.
            if (!sightPassesWindows(level, Vec3.m_82512_(w), player)) continue;
            // The outside face: pointing away from the player, two blocks of air.
            Vec3 wc = Vec3.m_82512_(w);
            // The outside face is chosen with the same away-from-player test as tryWindowVisit,
            // but here the first qualifying side is taken, not a random one.
            Vec3 toWindow = wc.m_82546_(player.m_20182_());
            Direction facing = null;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                double alongRoom = toWindow.f_82479_ * dir.m_122429_() + toWindow.f_82481_ * dir.m_122431_();
                if (alongRoom <= 0.0) continue;
                BlockPos open = w.m_121945_(dir);
                if (level.m_8055_(open).m_60795_() && level.m_8055_(open.m_7494_()).m_60795_()) { facing = dir; break; }
            }
            if (facing == null) continue;
            Direction parallel = facing.m_122427_();
            BlockPos outside = w.m_121945_(facing);
            // How far the window run continues each way; the walk line reaches a
            // few blocks past both ends and must have no collision two tall.
            int minExt = 0, maxExt = 0;
            // The run extends along `parallel` in each direction, up to 16 window blocks per side.
            for (int i = 0; i < PASSING_MAX_WINDOW_SCAN && isWindowBlock(level.m_8055_(w.m_5484_(parallel, -(i + 1)))); i++) minExt = -(i + 1);
            for (int i = 0; i < PASSING_MAX_WINDOW_SCAN && isWindowBlock(level.m_8055_(w.m_5484_(parallel, i + 1))); i++) maxExt = i + 1;
            // The walk reaches 5 blocks past each end of the run. Example: a run from -2 to +3
            // gives a walk from -7 to +8, which is 16 cells to check.
            int startExt = minExt - PASSING_CLEAR_BUFFER;
            int endExt = maxExt + PASSING_CLEAR_BUFFER;
            boolean clear = true;
            for (int o = startExt; o <= endExt && clear; o++) {
                BlockPos c = outside.m_5484_(parallel, o);
                // Every cell on the walk line needs an empty collision shape at both feet and head
                // height.
                if (!level.m_8055_(c).m_60812_(level, c).m_83281_() || !level.m_8055_(c.m_7494_()).m_60812_(level, c.m_7494_()).m_83281_()) {
                    clear = false;
                }
            }
            if (!clear) continue;
            // Walk at a height that puts the face at the middle of the window column.
            int[] span = windowVerticalExtent(level, w);
            // Example: a column spanning y 64..65 gives faceY = 64.5 + 0.5 = 65.0. With image 4
            // the walk height is 65.0 - 3.56 = 61.44.
            double faceY = (span[0] + span[1]) / 2.0 + 0.5;
            // Image 4 is assumed here because that is the image the constructor gives a fresh
            // stalker on the server.
            double y = faceY - imageHeight(4) * FACE_HEIGHT_FRACTION;
            double anchorX = outside.m_123341_() + 0.5;
            double anchorZ = outside.m_123343_() + 0.5;
            double endX = anchorX + parallel.m_122429_() * endExt;
            double endZ = anchorZ + parallel.m_122431_() * endExt;
            return new PassingRoute(anchorX + parallel.m_122429_() * startExt, anchorZ + parallel.m_122431_() * startExt,
                    endX, endZ, endX, endZ, y);
        }
        return null;
    }

    /** Height of the window column containing {@code pos}. */
    private static int windowHeightAt(ServerLevel level, BlockPos pos) {
        int[] span = windowVerticalExtent(level, pos);
        // Example: a column from 64 to 66 has height 3.
        return span[1] - span[0] + 1;
    }

    /** {bottom, top} Y of the window column containing {@code pos}. */
    private static int[] windowVerticalExtent(ServerLevel level, BlockPos pos) {
        BlockPos up = pos.m_7494_();
        int top = pos.m_123342_();
        // Each loop extends the column while the next block is still a window block.
        for (; isWindowBlock(level.m_8055_(up)); up = up.m_7494_()) top = up.m_123342_();
        BlockPos down = pos.m_7495_();
        int bottom = pos.m_123342_();
        for (; isWindowBlock(level.m_8055_(down)); down = down.m_7495_()) bottom = down.m_123342_();
        return new int[]{bottom, top};
    }

    // ---- shared helpers ----

    private Player findTarget(ServerLevel level, double range) {
        return level.m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(), range,
                e -> e instanceof Player p && p.m_6084_() && !p.m_5833_());
    }

    /** Reappears elsewhere at ring distance. */
    private void relocate(ServerLevel level, Player target) {
        double ang = f_19796_.m_188500_() * Math.PI * 2;
        double dist = RING_MIN + f_19796_.m_188500_() * (RING_MAX - RING_MIN);
        double x = target.m_20185_() + Math.cos(ang) * dist;
        double z = target.m_20189_() + Math.sin(ang) * dist;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        this.m_6021_(x, y, z);
        this.faceOnce(target.m_20185_(), target.m_20189_());
        hasBeenSeen = false;
        lookTicks = 0;
        notLookingTicks = 0;
        // 60 ticks, 3 seconds, before the next relocate. Being seen and looking away start over at
        // the new spot.
        teleportCooldown = 60;
    }

    private void scareAndVanish(ServerLevel level, Player player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0, false, false));
        vanish(level);
    }

    /** Starts sinking into the ground; nothing interrupts it once begun. */
    private void vanish(ServerLevel level) {
        // Only the first call has any effect. A second vanish (for example the window hand ending
        // after a timeout) must not reset the sink timers or restore blocks twice.
        if (sinking) return;
        sinking = true;
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_21573_().m_26573_();
        // The sink moves 0.15 per tick, so this is enough ticks to pass the whole body height plus
        // 8 spare. Example: image 4 gives ceil(4 / 0.15) + 8 = 27 + 8 = 35 ticks, or 5.25 blocks
        // of travel.
        sinkTicksLeft = (int) Math.ceil(imageHeight(getImageIndex()) / 0.15) + 8;
        // A pause before sinking: longer after a grab, none for BLOCK.
        sinkDelayTicks = snapResult != null ? 18 : (mode == Mode.BLOCK ? 0 : 5);
        // Dug blocks are restored as soon as the sink starts, not at removal. Removal calls
        // restoreDugBlocks again, but the cleared lists make that second call do nothing.
        restoreDugBlocks(level);
    }

    /**
     * Returns true (and vanishes) once the player has looked at it long
     * enough to count as seen and then looked away for over a second.
     */
    private boolean trackSeenAndLookedAway(ServerLevel level, Player player, double dot, boolean needLineOfSight) {
        if (isLookingAtMe(player, dot, needLineOfSight)) {
            notLookingTicks = 0;
            // The check is ==, so hasBeenSeen is set once when the count reaches 15. Any tick of
            // not looking resets the count.
            if (++lookTicks == 15) hasBeenSeen = true; // ~0.75s of eye contact
            return false;
        }
        lookTicks = 0;
        // Looking away has to last more than 20 ticks in a row, and only counts after the stalker
        // has been seen.
        if (hasBeenSeen && ++notLookingTicks > 20) { // looked away for ~1.0s after seeing it
            vanish(level);
            return true;
        }
        return false;
    }

    /** Whether {@code player} is looking at its face (and can see it, optionally). */
    private boolean isLookingAtMe(Player player, double dot, boolean needLineOfSight) {
        Vec3 eyeTarget = this.m_20182_().m_82520_(0, imageHeight(getImageIndex()) * FACE_HEIGHT_FRACTION, 0);
        Vec3 toEye = eyeTarget.m_82546_(player.m_146892_()).m_82541_();
        // The threshold is a cosine of the angle off the player's view: 0.8 is about 37 degrees,
        // 0.6 about 53, 0.45 about 63, 0.55 about 57 and 0.7 about 46.
        if (player.m_20252_(1.0f).m_82526_(toEye) <= dot) return false;
        return !needLineOfSight || player.m_142582_(this);
    }

    /**
     * First Y from 4 above to 8 below {@code refY} with a solid floor and two
     * blocks of room; falls back to the heightmap.
     */
    private static int standableYNear(ServerLevel level, double x, double z, double refY) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int top = (int) Math.floor(refY);
        // The scan runs from 4 above down to 8 below refY, so the highest fitting spot wins. If
        // none fits, the top surface is used.
        for (int dy = 4; dy >= -8; dy--) {
            BlockPos feet = new BlockPos(bx, top + dy, bz);
            BlockPos below = feet.m_7495_(), above = feet.m_7494_();
            boolean floor = !level.m_8055_(below).m_60812_(level, below).m_83281_();
            boolean roomy = level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(above).m_60812_(level, above).m_83281_();
            if (floor && roomy) return top + dy;
        }
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
    }

    // ---- grab and snap kill ----

    public void faceOnce(double x, double z) {
        double dx = x - m_20185_(), dz = z - m_20189_();
        // Below 0.001 blocks of horizontal offset the angle is undefined, so the current facing is
        // kept.
        if (dx * dx + dz * dz < 1.0e-6) return;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        this.m_146922_(yaw);
        this.f_19859_ = yaw;
        this.m_5616_(yaw); // head and body turn with it
        this.m_5618_(yaw);
    }

    /**
     * The grab: it appears just behind the player, wrenches their view aside,
     * and after a short lunge the grab QTE begins.
     */
    private void beginHouseSnapKill(ServerLevel level, ServerPlayer target) {
        // The lunge lasts HOUSE_SNAP_KILL_TICKS (14) before the QTE begins.
        houseSnapKillTicksLeft = HOUSE_SNAP_KILL_TICKS;
        m_21573_().m_26573_();
        Vec3 beside = target.m_20182_().m_82549_(target.m_20154_().m_82490_(-0.6));
        // It is placed 0.6 blocks back along the player's m_20154_ vector, at the player's feet
        // height.
        this.m_6021_(beside.f_82479_, target.m_20186_(), beside.f_82481_);
        this.faceOnce(target.m_20185_(), target.m_20189_());
        snapResult = null; // the grab begins a fresh exchange
        this.m_6674_(InteractionHand.MAIN_HAND);
        // The player's view is turned 100 degrees to a random side, with pitch forced to 80.
        float reel = target.m_146908_() + (f_19796_.m_188499_() ? 100f : -100f);
        target.f_8906_.m_9774_(target.m_20185_(), target.m_20186_(), target.m_20189_(), reel, 80f);
        target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 40, 0, false, false));
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11708_, SoundSource.HOSTILE, 1.4f, 0.6f);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.2f, 0.8f);
    }

    /** Lunge hold, then the grab QTE. */
    private void tickHouseSnapKill(ServerLevel level) {
        // Once the QTE exists, every later tick goes straight to the grab handler.
        if (snapKillQte != null) { tickSnapKillGrab(level); return; }
        if (--houseSnapKillTicksLeft > 0) return;
        ServerPlayer target = houseTargetUuid == null ? null
                : level.m_7654_().m_6846_().m_11259_(houseTargetUuid);
        if (target == null || !target.m_6084_()) { vanish(level); return; }
        m_21573_().m_26573_();
        // GrabQte is given SNAP_KILL_ALLOWED_FAILS (3) misses, each costing SNAP_KILL_MISS_DAMAGE
        // (4).
        snapKillQte = GrabQte.begin(target, SNAP_KILL_ALLOWED_FAILS);
    }

    /**
     * Each tick: hold the player facing us, tick the QTE (misses cost health),
     * and resolve a win or a loss.
     */
    private void tickSnapKillGrab(ServerLevel level) {
        ServerPlayer target = houseTargetUuid == null ? null
                : level.m_7654_().m_6846_().m_11259_(houseTargetUuid);
        if (target == null || !target.m_6084_()) {
            if (snapKillQte != null) { snapKillQte.end(target); snapKillQte = null; }
            vanish(level);
            return;
        }
        // Keep their view on us.
        double dz = m_20189_() - target.m_20189_(), dx = m_20185_() - target.m_20185_();
        // The player's yaw is pointed at the stalker using atan2(dz, dx) - 90, which matches the
        // game's yaw convention. When the two overlap, their yaw is flipped 180 degrees instead.
        float lookYaw = (dx * dx + dz * dz) < 1.0e-4
                ? target.m_146908_() + 180f : (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // This is re-sent every tick, so the player cannot turn away while held.
        target.f_8906_.m_9774_(target.m_20185_(), target.m_20186_(), target.m_20189_(), lookYaw, 5f);
        this.faceOnce(target.m_20185_(), target.m_20189_());

        snapKillQte.tick();
        if (snapKillQte.pollMiss()) {
            target.m_6469_(level.m_269111_().m_269333_(this), SNAP_KILL_MISS_DAMAGE);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.SQUEEZE.get(), SoundSource.HOSTILE, 1.2f, 0.9f);
        }
        if (snapKillQte.won()) {
            snapKillQte.end(target);
            snapKillQte = null;
            snapResult = Anim.SNAP_ESCAPE;
            vanish(level);
            return;
        }
        // A player killed by a miss also ends up here. The QTE is ended, the extra damage is
        // skipped because they are no longer alive, and the scream still plays.
        if (!snapKillQte.lost() && target.m_6084_()) {
            snapKillQte.send(target);
            return;
        }
        // QTE lost: the killing blow.
        snapKillQte.end(target);
        snapKillQte = null;
        snapResult = Anim.SNAP_KILL;
        // 40 damage is the killing blow for a lost QTE.
        if (target.m_6084_()) target.m_6469_(level.m_269111_().m_269333_(this), SNAP_KILL_FAIL_DAMAGE);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
        vanish(level);
    }

    // ---- fear events ----

    private ServerPlayer eventTarget(ServerLevel level) {
        return houseTargetUuid == null ? null : level.m_7654_().m_6846_().m_11259_(houseTargetUuid);
    }

    /** Steps toward the player by up to `speed`, stopping one block short. */
    private void stepToward(ServerLevel level, ServerPlayer target, double speed) {
        Vec3 flat = new Vec3(target.m_20185_() - m_20185_(), 0, target.m_20189_() - m_20189_());
        double dist = flat.m_82553_();
        if (dist < 0.01) return;
        Vec3 dir = flat.m_82541_();
        // It stops one block short of the player. Example: 2.5 blocks away with speed 4 gives a
        // step of 1.5, and 0.8 blocks away gives 0.
        double step = Math.min(speed, Math.max(0.0, dist - 1.0));
        double nx = m_20185_() + dir.f_82479_ * step;
        double nz = m_20189_() + dir.f_82481_ * step;
        this.m_6021_(nx, standableYNear(level, nx, nz, target.m_20186_()), nz);
        this.faceOnce(target.m_20185_(), target.m_20189_());
    }

    /** True if a block ray from `from` reaches `to`, or stops within half a block of it. */
    private static boolean rayReaches(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to) {
        BlockHitResult hit = level.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return true;
        // A block hit within half a block of the target counts as reaching it, so the face point
        // itself being inside a block does not fail the check.
        return hit.m_82450_().m_82554_(to) < 0.5;
    }

    // APPROACH: stands at range; steps closer whenever the player hasn't
    // looked at it for a moment; grabs on reaching them. 700 ticks to survive.
    private static final double APPROACH_SPAWN_DISTANCE = 20.0;
    private static final double APPROACH_STEP = 4.0;
    private static final double APPROACH_KILL_DISTANCE = 2.5;
    private static final int APPROACH_SURVIVE_TICKS = 700;
    private static final int APPROACH_UNSEEN_TRIGGER = 8;
    private static final int APPROACH_JUMP_COOLDOWN = 16;
    private static final double APPROACH_LOOK_DOT = 0.45;

    public static boolean spawnApproach(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return false;
        Vec3 spot = findApproachSpot(level, player);
        if (spot == null) return false;
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        stalker.mode = Mode.APPROACH;
        stalker.approachTargetUuid = player.m_20148_();
        stalker.houseTargetUuid = player.m_20148_();
        stalker.approachTicksLeft = APPROACH_SURVIVE_TICKS;
        stalker.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        stalker.faceOnce(player.m_20185_(), player.m_20189_());
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), stalker);
        level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_, SoundEvents.f_215750_, SoundSource.HOSTILE, 1.1f, 0.6f);
        player.m_213846_(Component.m_237113_("Don't look away.")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return true;
    }

    /**
     * A standing spot ahead of the player (up to 60 degrees off their view,
     * 20 down to 10 blocks out) whose face they can see; null if none.
     */
    private static Vec3 findApproachSpot(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        // The look vector is flattened. Looking straight up or down leaves almost nothing, so +Z
        // is used as the fallback.
        Vec3 look = player.m_20252_(1.0f).m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // Offsets of 0, ±15, ±30, ±45 and ±60 degrees, each tried at 20, 18, ..., 10 blocks. That
        // is at most 9 directions times 6 distances.
        for (int spread = 0; spread <= 60; spread += 15) {
            for (int sign = -1; sign <= 1; sign += 2) {
                double r = Math.toRadians(spread * sign);
                double cos = Math.cos(r), sin = Math.sin(r);
                double dx = look.f_82479_ * cos - look.f_82481_ * sin;
                double dz = look.f_82479_ * sin + look.f_82481_ * cos;
                for (double dist = APPROACH_SPAWN_DISTANCE; dist >= 10.0; dist -= 2.0) {
                    double x = player.m_20185_() + dx * dist;
                    double z = player.m_20189_() + dz * dist;
                    int y = standableYNear(level, x, z, player.m_20186_());
                    Vec3 feet = new Vec3(x, y, z);
                    Vec3 face = feet.m_82520_(0, imageHeight(4) * FACE_HEIGHT_FRACTION, 0);
                    if (rayReaches(level, player, eye, face)) return feet;
                }
                // Without this break, 0 degrees would be tried twice.
                if (spread == 0) break; // straight ahead needs only one side
            }
        }
        return null;
    }

    private void tickApproach(ServerLevel level) {
        // While a grab is running, nothing else in this mode runs, including the timeout.
        if (houseSnapKillTicksLeft > 0 || snapKillQte != null) { tickHouseSnapKill(level); return; }
        if (approachJumpCooldown > 0) approachJumpCooldown--;
        ServerPlayer target = approachTargetUuid == null ? null
                : level.m_7654_().m_6846_().m_11259_(approachTargetUuid);
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()) {
            vanish(level);
            return;
        }
        this.m_21573_().m_26573_();
        // The reach check comes before the countdown, so reaching the player on the last tick
        // still grabs them.
        if (m_20270_(target) < APPROACH_KILL_DISTANCE) { beginHouseSnapKill(level, target); return; }
        if (--approachTicksLeft <= 0) {
            target.m_5661_(Component.m_237113_("...it lost interest").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            vanish(level);
            return;
        }
        // It needs 8 unwatched ticks in a row, and at least 16 ticks between jumps.
        if (isLookingAtMe(target, APPROACH_LOOK_DOT, true)) {
            approachUnseenTicks = 0;
        } else if (++approachUnseenTicks >= APPROACH_UNSEEN_TRIGGER && approachJumpCooldown <= 0) {
            stepCloser(level, target);
        }
        // Countdown on the action bar every second.
        if (approachTicksLeft % 20 == 0) {
            // Example: the first display is at 680 ticks left, showing 35. The last is at 20 left,
            // showing 2. At 0 it has already vanished.
            int counting = approachTicksLeft / 20 + 1;
            target.m_5661_(Component.m_237113_("DON'T LOOK AWAY   " + counting)
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
    }

    /** Jumps a few blocks closer while the player isn't watching. */
    private void stepCloser(ServerLevel level, ServerPlayer target) {
        Vec3 flat = new Vec3(target.m_20185_() - m_20185_(), 0, target.m_20189_() - m_20189_());
        double dist = flat.m_82553_();
        if (dist < 0.01) return;
        Vec3 dir = flat.m_82541_();
        double step = Math.min(APPROACH_STEP, Math.max(0.0, dist - 1.0));
        double nx = m_20185_() + dir.f_82479_ * step, nz = m_20189_() + dir.f_82481_ * step;
        double ny = standableYNear(level, nx, nz, target.m_20186_());
        this.m_6021_(nx, ny, nz);
        this.faceOnce(target.m_20185_(), target.m_20189_());
        approachUnseenTicks = 0;
        approachJumpCooldown = APPROACH_JUMP_COOLDOWN;
        // Volume grows as it closes in. At 20 blocks or more it is the floor of 0.3, and at 6
        // blocks it is 0.7.
        float closeness = (float) Math.max(0.3, 1.0 - dist / APPROACH_SPAWN_DISTANCE);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.BREATHING.get(), SoundSource.HOSTILE, closeness, 0.6f);
    }

    // FROZEN: steps closer whenever the player moves.
    private static final int FROZEN_MAX_TICKS = 500;
    private static final double FROZEN_MOVE_THRESHOLD = 0.03;
    private static final double FROZEN_STEP = 2.0;
    private static final int FROZEN_STEP_CD = 6;
    private static final double FROZEN_KILL_DIST = 2.2;

    public static boolean spawnFrozen(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return false;
        // In front of them, along their look direction.
        Vec3 look = player.m_20252_(1.0f).m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        double x = player.m_20185_() + look.f_82479_ * 16.0;
        double z = player.m_20189_() + look.f_82481_ * 16.0;
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        stalker.mode = Mode.FROZEN;
        stalker.houseTargetUuid = player.m_20148_();
        stalker.eventTicksLeft = FROZEN_MAX_TICKS;
        stalker.m_20242_(true);
        stalker.f_19794_ = true;
        stalker.m_6034_(x, standableYNear(level, x, z, player.m_20186_()), z);
        stalker.faceOnce(player.m_20185_(), player.m_20189_());
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), stalker);
        level.m_6263_(null, x, player.m_20186_(), z, SoundEvents.f_215750_, SoundSource.HOSTILE, 1.0f, 0.7f);
        player.m_213846_(Component.m_237113_("Don't move.")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return true;
    }

    private void tickFrozen(ServerLevel level) {
        if (houseSnapKillTicksLeft > 0 || snapKillQte != null) { tickHouseSnapKill(level); return; }
        this.m_21573_().m_26573_();
        ServerPlayer target = eventTarget(level);
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_() || --eventTicksLeft <= 0) {
            vanish(level);
            return;
        }
        if (m_20270_(target) < FROZEN_KILL_DIST) { beginHouseSnapKill(level, target); return; }
        // Movement check: any real movement arms a step; standing still is survival.
        if (!eventInit) {
            // The first tick only records the position, so the spawn tick never counts as
            // movement.
            eventLastX = target.m_20185_();
            eventLastZ = target.m_20189_();
            eventInit = true;
            return;
        }
        double moved = Math.hypot(target.m_20185_() - eventLastX, target.m_20189_() - eventLastZ);
        eventLastX = target.m_20185_();
        eventLastZ = target.m_20189_();
        // The step cooldown only counts down on ticks with movement, and it starts at 0. The first
        // real movement therefore steps at once, and after that every 6th moving tick steps.
        if (moved > FROZEN_MOVE_THRESHOLD && --eventCooldown <= 0) {
            eventCooldown = FROZEN_STEP_CD;
            stepToward(level, target, FROZEN_STEP);
        }
    }

    // BLACKOUT: a short, steady advance from just ahead of the player.
    private static final int BLACKOUT_MAX_TICKS = 140;
    private static final double BLACKOUT_START = 7.0;
    private static final double BLACKOUT_KILL_DIST = 2.2;
    private static final double BLACKOUT_STEP = 0.22;

    public static boolean spawnBlackout(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return false;
        Vec3 look = player.m_20252_(1.0f).m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        double x = player.m_20185_() + look.f_82479_ * BLACKOUT_START;
        double z = player.m_20189_() + look.f_82481_ * BLACKOUT_START;
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        stalker.mode = Mode.BLACKOUT;
        stalker.houseTargetUuid = player.m_20148_();
        stalker.eventTicksLeft = BLACKOUT_MAX_TICKS;
        stalker.m_20242_(true);
        stalker.f_19794_ = true;
        stalker.m_6034_(x, standableYNear(level, x, z, player.m_20186_()), z);
        stalker.faceOnce(player.m_20185_(), player.m_20189_());
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), stalker);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_215774_, SoundSource.HOSTILE, 1.5f, 0.6f);
        return true;
    }

    private void tickBlackout(ServerLevel level) {
        if (houseSnapKillTicksLeft > 0 || snapKillQte != null) { tickHouseSnapKill(level); return; }
        this.m_21573_().m_26573_();
        ServerPlayer target = eventTarget(level);
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_() || --eventTicksLeft <= 0) {
            vanish(level);
            return;
        }
        if (m_20270_(target) < BLACKOUT_KILL_DIST) { beginHouseSnapKill(level, target); return; }
        // At 0.22 per tick from 7 blocks, it takes about 22 ticks to reach the 2.2-block grab
        // range, well inside the 140-tick limit.
        stepToward(level, target, BLACKOUT_STEP);
    }

    // TRAIL: follows the player's own path, a couple of seconds behind.
    private static final int TRAIL_MAX_TICKS = 900;
    private static final int TRAIL_SAMPLE = 4;
    private static final int TRAIL_DELAY = 40;
    private static final double TRAIL_SPEED = 0.3;
    private static final double TRAIL_KILL_DIST = 1.6;

    public static boolean spawnTrail(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return false;
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        stalker.mode = Mode.TRAIL;
        stalker.houseTargetUuid = player.m_20148_();
        stalker.eventTicksLeft = TRAIL_MAX_TICKS;
        stalker.trailPath = new ArrayDeque<>();
        stalker.m_20242_(true);
        stalker.f_19794_ = true;
        Vec3 behind = behindPlayer(level, player);
        stalker.m_6034_(behind.f_82479_, behind.f_82480_, behind.f_82481_);
        stalker.faceOnce(player.m_20185_(), player.m_20189_());
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), stalker);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.BREATHING.get(), SoundSource.HOSTILE, 0.6f, 0.7f);
        player.m_213846_(Component.m_237113_("Something is walking where you walked. Don't go back.")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return true;
    }

    private void tickTrail(ServerLevel level) {
        if (houseSnapKillTicksLeft > 0 || snapKillQte != null) { tickHouseSnapKill(level); return; }
        this.m_21573_().m_26573_();
        ServerPlayer target = eventTarget(level);
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_() || --eventTicksLeft <= 0) {
            vanish(level);
            return;
        }
        if (m_20270_(target) < TRAIL_KILL_DIST) { beginHouseSnapKill(level, target); return; }
        // Sample the player's path every few ticks; replay it on a delay.
        if (++eventCooldown >= TRAIL_SAMPLE) {
            eventCooldown = 0;
            // The queue keeps at most 40 / 4 + 1 = 11 samples, about 44 ticks of path, so it
            // replays roughly two seconds behind.
            trailPath.addLast(target.m_20182_());
            while (trailPath.size() > TRAIL_DELAY / TRAIL_SAMPLE + 1) trailPath.pollFirst();
        }
        Vec3 next = trailPath.peekFirst();
        if (next == null) return;
        Vec3 flat = new Vec3(next.f_82479_ - m_20185_(), 0, next.f_82481_ - m_20189_());
        double dist = flat.m_82553_();
        // A point within 0.35 blocks counts as reached and is dropped. The next tick heads for the
        // following sample.
        if (dist < 0.35) {
            trailPath.pollFirst();
            return;
        }
        Vec3 dir = flat.m_82541_();
        double nx = m_20185_() + dir.f_82479_ * Math.min(TRAIL_SPEED, dist);
        double nz = m_20189_() + dir.f_82481_ * Math.min(TRAIL_SPEED, dist);
        this.m_6034_(nx, standableYNear(level, nx, nz, next.f_82480_), nz);
        this.faceOnce(next.f_82479_, next.f_82481_);
        // The step sound comes every 14 ticks of the event timer.
        if (eventTicksLeft % 14 == 0) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12591_, SoundSource.HOSTILE, 0.6f, 0.55f);
        }
    }

    // CROWD: five decoys and the real one ring the player; every few seconds a
    // decoy fades and the real one steps closer unless watched.
    private static final int CROWD_MAX_TICKS = 900;
    private static final int CROWD_COUNT = 5;
    private static final double CROWD_RING = 13.0;
    private static final int CROWD_CULL_TICKS = 70;
    private static final double CROWD_STEP = 2.2;
    private static final double CROWD_KILL_DIST = 2.0;

    public static boolean spawnCrowd(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return false;
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        stalker.mode = Mode.CROWD;
        stalker.houseTargetUuid = player.m_20148_();
        stalker.eventTicksLeft = CROWD_MAX_TICKS;
        stalker.eventCooldown = CROWD_CULL_TICKS;
        stalker.crowdProps = new ArrayList<>();
        stalker.m_20242_(true);
        stalker.f_19794_ = true;

        // Six evenly spaced slots, 60 degrees apart and 13 blocks out. One random slot holds the
        // real stalker and the other five hold props.
        int realSlot = level.m_213780_().m_188503_(CROWD_COUNT + 1);
        double startAngle = level.m_213780_().m_188500_() * Math.PI * 2;
        for (int slot = 0; slot <= CROWD_COUNT; slot++) {
            double a = startAngle + slot * (Math.PI * 2 / (CROWD_COUNT + 1));
            double x = player.m_20185_() + Math.cos(a) * CROWD_RING;
            double z = player.m_20189_() + Math.sin(a) * CROWD_RING;
            double y = standableYNear(level, x, z, player.m_20186_());
            // Props face the player like a watching crowd.
            float yaw = (float) Math.toDegrees(Math.atan2(-(player.m_20185_() - x), player.m_20189_() - z));
            if (slot == realSlot) {
                stalker.m_6034_(x, y, z);
                stalker.faceOnce(player.m_20185_(), player.m_20189_());
            } else {
                DoorApparitionEntity prop = new DoorApparitionEntity(ModEntityTypes.DOOR_APPARITION.get(), level);
                prop.m_6034_(x, y, z);
                prop.m_146922_(yaw);
                level.m_7967_(prop);
                stalker.crowdProps.add(prop.m_20148_());
            }
        }
        // crowdRemaining counts the five props and goes down once per cull.
        stalker.crowdRemaining = CROWD_COUNT;
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), stalker);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_215750_, SoundSource.HOSTILE, 1.3f, 0.5f);
        player.m_213846_(Component.m_237113_("Only one of them is real. Keep your eyes on it.")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return true;
    }

    private void tickCrowd(ServerLevel level) {
        if (houseSnapKillTicksLeft > 0 || snapKillQte != null) { tickHouseSnapKill(level); return; }
        this.m_21573_().m_26573_();
        ServerPlayer target = eventTarget(level);
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_() || --eventTicksLeft <= 0) {
            clearCrowd(level);
            vanish(level);
            return;
        }
        // The props are cleared before the grab, so only the real one remains during the QTE.
        if (m_20270_(target) < CROWD_KILL_DIST) { clearCrowd(level); beginHouseSnapKill(level, target); return; }
        // Every few seconds: cull a decoy, then step closer unless watched.
        if (--eventCooldown > 0) return;
        // The first cull comes CROWD_CULL_TICKS (70) after spawn, since the cooldown starts there.
        // All five props are gone after 350 ticks.
        eventCooldown = CROWD_CULL_TICKS;
        if (crowdProps != null && !crowdProps.isEmpty()) {
            // A random prop UUID is removed from the list. The count still goes down if that
            // entity is already gone.
            UUID gone = crowdProps.remove(level.m_213780_().m_188503_(crowdProps.size()));
            if (level.m_8791_(gone) instanceof DoorApparitionEntity p) {
                level.m_8767_(ParticleTypes.f_123755_, p.m_20185_(), p.m_20186_() + 2, p.m_20189_(), 12, 0.3, 0.6, 0.3, 0.01);
                p.m_146870_();
            }
            crowdRemaining--;
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), ModSounds.BREATHING.get(), SoundSource.HOSTILE, 0.8f, 0.5f);
        }
        // While watched, it skips the step but the cull still ran this cycle.
        if (isLookingAtMe(target, 0.7, true)) {
            target.m_5661_(Component.m_237113_("it can't move while you watch")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            return;
        }
        stepToward(level, target, CROWD_STEP);
    }

    private void clearCrowd(ServerLevel level) {
        if (crowdProps == null) return;
        for (UUID id : crowdProps) {
            if (level.m_8791_(id) instanceof DoorApparitionEntity p) p.m_146870_();
        }
        crowdProps.clear();
    }

    // GLIMPSE: keeps repositioning behind the player; once they catch sight of
    // it, it disappears.
    private static final int GLIMPSE_MAX_TICKS = 600;
    private static final double GLIMPSE_DIST = 4.5;
    private static final int GLIMPSE_SEEN_DELAY = 2;
    private static final double GLIMPSE_LOOK_DOT = 0.55;
    private static final int GLIMPSE_DRIFT_CD = 14;

    public static boolean spawnGlimpse(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return false;
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        stalker.mode = Mode.GLIMPSE;
        stalker.houseTargetUuid = player.m_20148_();
        stalker.eventTicksLeft = GLIMPSE_MAX_TICKS;
        stalker.m_20242_(true);
        stalker.f_19794_ = true;
        stalker.m_20225_(true);
        Vec3 behind = behindPlayer(level, player);
        stalker.m_6034_(behind.f_82479_, behind.f_82480_, behind.f_82481_);
        stalker.faceOnce(player.m_20185_(), player.m_20189_());
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), stalker);
        return true;
    }

    /** A spot just behind the player's back. */
    private static Vec3 behindPlayer(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.m_20252_(1.0f).m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        double x = player.m_20185_() - look.f_82479_ * GLIMPSE_DIST;
        double z = player.m_20189_() - look.f_82481_ * GLIMPSE_DIST;
        return new Vec3(x, standableYNear(level, x, z, player.m_20186_()), z);
    }

    private void tickGlimpse(ServerLevel level) {
        ServerPlayer target = eventTarget(level);
        // Glimpse uses direct removal, not the sink.
        if (target == null || !target.m_6084_() || target.m_5833_()) { this.m_146870_(); return; }
        // Seen: one breath, then gone.
        if (glimpseSeenTicks > 0) {
            // After being seen it waits GLIMPSE_SEEN_DELAY (2) ticks, breathes once and is
            // removed.
            if (--glimpseSeenTicks <= 0) {
                level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.BREATHING.get(), SoundSource.HOSTILE, 0.4f, 1.3f);
                this.m_146870_();
            }
            return;
        }
        // Caught in view: grant the advancement and start leaving.
        if (isLookingAtMe(target, GLIMPSE_LOOK_DOT, true)) {
            // The advancement is granted on the tick the player looks. Later ticks only count down
            // the seen delay, so it is granted once per glimpse.
            glimpseSeenTicks = GLIMPSE_SEEN_DELAY;
            AdvancementGrants.grant(target, "glimpse");
            return;
        }
        // The timeout only counts down while the player has not caught sight of it.
        if (--eventTicksLeft <= 0) { this.m_146870_(); return; }
        // Otherwise keep repositioning behind them.
        if (--eventCooldown <= 0) {
            // It moves back behind the player every 14 ticks.
            eventCooldown = GLIMPSE_DRIFT_CD;
            Vec3 spot = behindPlayer(level, target);
            this.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
            this.faceOnce(target.m_20185_(), target.m_20189_());
        }
    }

    // ---- RITUAL_BOSS: a boss fight with a boss bar ----

    /**
     * Spawns the ritual boss 12 blocks behind the player, with a boss bar
     * shown to them until the fight ends.
     */
    public static boolean spawnRitualBoss(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return false;
        // Behind the player.
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        // It spawns 12 blocks opposite the player's flattened m_20154_ vector, with +Z as the
        // fallback when that is near vertical.
        Vec3 spot = player.m_20182_().m_82546_(look.m_82541_().m_82490_(12.0));
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        stalker.mode = Mode.RITUAL_BOSS;
        stalker.houseTargetUuid = player.m_20148_();
        stalker.bossHealth = BOSS_MAX_HEALTH;
        stalker.m_20088_().m_135381_(DATA_IMAGE, (byte) 0);
        stalker.m_6034_(spot.f_82479_, standableYNear(level, spot.f_82479_, spot.f_82481_, player.m_20186_()), spot.f_82481_);
        stalker.faceOnce(player.m_20185_(), player.m_20189_());
        level.m_7967_(stalker);
        stalker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), stalker);
        stalker.bossBar = new ServerBossEvent(
                Component.m_237113_("The Stalker").m_130940_(ChatFormatting.DARK_RED),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        stalker.bossBar.m_142711_(1.0f);
        stalker.bossBar.m_7003_(true);
        stalker.bossBar.m_6543_(player);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215769_, SoundSource.HOSTILE, 2.0f, 0.7f);
        return true;
    }

    /** Chases the player and hits them when close, on a cooldown. */
    private void tickRitualBoss(ServerLevel level) {
        ServerPlayer target = eventTarget(level);
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()) {
            vanish(level);
            return;
        }
        // A target missing from the bar is added back on every tick of the fight.
        if (bossBar != null && !bossBar.m_8324_().contains(target)) bossBar.m_6543_(target);
        if (bossAttackCooldown > 0) bossAttackCooldown--;
        this.m_21563_().m_24960_(target, 60f, 60f);
        if (--bossRepath <= 0) {
            bossRepath = BOSS_REPATH;
            // The path to the player is recalculated every 8 ticks.
            this.m_21573_().m_5624_(target, BOSS_SPEED);
        }
        // Within 2.6 blocks it hits for 6 damage at most every 30 ticks, which is up to 6 damage
        // per 1.5 seconds.
        if (m_20270_(target) < BOSS_ATTACK_DIST && bossAttackCooldown <= 0) {
            bossAttackCooldown = BOSS_ATTACK_COOLDOWN;
            playOnce(Anim.BOSS_ATTACK, 22);
            target.m_6469_(level.m_269111_().m_269333_(this), BOSS_ATTACK_DAMAGE);
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 30, 0, false, false));
            Vec3 shove = target.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(0.6);
            // The knockback is 0.6 horizontally away from the stalker plus 0.25 upward.
            target.m_5997_(shove.f_82479_, 0.25, shove.f_82481_);
            target.f_19864_ = true;
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.2f, 0.9f);
        }
    }

    // ---- HOUSE_HUNT: searches a house for the player ----

    /**
     * Spawns a house hunter that walks the given route, opening doors and
     * listening for the player, and grabs them once it has them in sight long
     * enough. With a door it starts outside and opens it first.
     */
    public static StalkerEntity spawnHouseHunt(ServerLevel level, ServerPlayer target,
            List<BlockPos> route, BlockPos doorPos, BlockPos doorOutside, int maxTicks) {
        // An empty route means no hunt: null is returned before anything is spawned or claimed.
        if (!canSpawnSingleton(target.m_20148_()) || route.isEmpty()) return null;
        StalkerEntity stalker = new StalkerEntity(ModEntityTypes.STALKER.get(), level);
        stalker.mode = Mode.HOUSE_HUNT;
        stalker.houseTargetUuid = target.m_20148_();
        stalker.houseRoute = route;
        // The visited array is sized to the route at spawn. The route list is held as given, so it
        // must not change size after this call.
        stalker.houseVisited = new boolean[route.size()];
        stalker.houseWaypointsLeft = route.size();
        stalker.houseTicksLeft = maxTicks;
        if (doorPos != null && doorOutside != null) {
            // Appear outside the door, facing it.
            stalker.houseHasDoor = true;
            stalker.houseDoorPos = doorPos;
            stalker.houseDoorOutside = doorOutside;
            stalker.huntStage = HuntStage.AT_DOOR;
            stalker.houseStageTimer = 12; // a beat before it opens the door
            stalker.m_6034_(doorOutside.m_123341_() + 0.5, doorOutside.m_123342_(), doorOutside.m_123343_() + 0.5);
            Vec3 faceIn = Vec3.m_82512_(doorPos).m_82546_(Vec3.m_82512_(doorOutside));
            // The yaw points from the outside spot toward the door, using the same convention as
            // faceOnce.
            stalker.m_146922_((float) Math.toDegrees(Math.atan2(-faceIn.f_82479_, faceIn.f_82481_)));
        } else {
            // No door given: start inside at the first route point.
            stalker.houseHasDoor = false;
            stalker.huntStage = HuntStage.SEARCHING;
            stalker.houseGraceTicks = HOUSE_ENTER_GRACE_TICKS;
            BlockPos first = route.get(0);
            stalker.m_6034_(first.m_123341_() + 0.5, first.m_123342_(), first.m_123343_() + 0.5);
        }
        level.m_7967_(stalker);
        stalker.claimedForPlayer = target.m_20148_();
        SINGLETON.claim(target.m_20148_(), stalker);
        return stalker;
    }

    private void tickHouseHunt(ServerLevel level) {
        // The grab check runs before the target validity check, so the grab handles a lost or dead
        // target on its own.
        ServerPlayer target = houseTargetUuid == null ? null
                : level.m_7654_().m_6846_().m_11259_(houseTargetUuid);
        // Mid-grab: the grab drives the ending, the hunt just waits.
        if (houseSnapKillTicksLeft > 0 || snapKillQte != null) { tickHouseSnapKill(level); return; }
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()
                || --houseTicksLeft <= 0) {
            vanish(level);
            return;
        }
        switch (huntStage) {
            case AT_DOOR -> tickAtDoor(level);
            case SEARCHING -> tickSearching(level, target);
            case LEAVING -> tickLeaving(level, target);
        }
    }

    /** Waits at the door a beat, opens it, waits again, then starts searching. */
    private void tickAtDoor(ServerLevel level) {
        this.m_21573_().m_26573_();
        this.m_21563_().m_24950_(houseDoorPos.m_123341_() + 0.5, houseDoorPos.m_123342_() + 1.0,
                houseDoorPos.m_123343_() + 0.5, 30.0f, 30.0f);
        // The door sequence is a 12-tick wait, opening the door, 15 more ticks, and then searching
        // with a 40-tick grace period.
        if (--houseStageTimer > 0) return;
        if (!houseDoorOpened) {
            openHouseDoor(level);
            houseDoorOpened = true;
            houseStageTimer = 15;
            return;
        }
        huntStage = HuntStage.SEARCHING;
        houseGraceTicks = HOUSE_ENTER_GRACE_TICKS;
    }

    /** Opens the entry door, with the open sound. */
    private void openHouseDoor(ServerLevel level) {
        openDoorsAround(level, houseDoorPos);
        level.m_5594_(null, houseDoorPos, SoundEvents.f_12627_, SoundSource.BLOCKS, 0.6f, 0.7f);
    }

    /** Opens every closed door in the 3x4x3 around the center. */
    private void openDoorsAround(ServerLevel level, BlockPos center) {
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-1, -1, -1), center.m_7918_(1, 2, 1))) {
            BlockState s = level.m_8055_(p);
            // Only lower halves of closed doors are toggled, so each door is opened once, not once
            // per half.
            if (s.m_60734_() instanceof DoorBlock door
                    && s.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER
                    && !s.m_61143_(BlockStateProperties.f_61446_)) {
                door.m_153165_(this, level, s, p.m_7949_(), true);
            }
        }
    }

    /** Walks the route, investigates noises, chases a running player, and
     *  grabs the player once it has seen them long enough. */
    private void tickSearching(ServerLevel level, ServerPlayer target) {
        // Open trapdoors and doors around it every few ticks.
        if (--doorScanCooldown <= 0) {
            // Trapdoors and doors around it are opened every DOOR_SCAN_INTERVAL (5) ticks.
            doorScanCooldown = DOOR_SCAN_INTERVAL;
            openNearbyTrapdoors(level);
            openDoorsAround(level, m_20183_());
        }
        listenForPlayer(level, target);
        if (houseHoming) { tickHoming(level, target); return; } // the chase replaces the patrol
        if (investigateTicks > 0) {
            investigateTicks--;
            // If navigation reports done during an investigation, it ends early. Resetting
            // houseWaypoint to -1 forces a fresh waypoint pick.
            if (m_21573_().m_26571_()) {
                investigateTicks = 0;
                houseWaypoint = -1;
            }
        } else {
            // Within 2.5 blocks of the current waypoint counts as reached.
            boolean reachedCurrent = houseWaypoint >= 0 && houseWaypoint < houseRoute.size()
                    && m_20275_(houseRoute.get(houseWaypoint).m_123341_() + 0.5,
                            houseRoute.get(houseWaypoint).m_123342_(),
                            houseRoute.get(houseWaypoint).m_123343_() + 0.5) < 6.25;
            // Reached means within 2.5 blocks (6.25 squared), or navigation done, or no waypoint
            // yet. Index -1 is ignored by markVisited.
            if (houseWaypoint < 0 || m_21573_().m_26571_() || reachedCurrent) {
                markVisited(houseWaypoint);
                // Once every waypoint is visited, it leaves instead of picking another.
                if (houseWaypointsLeft <= 0) { beginLeaving(); return; }
                houseWaypoint = nextWaypoint();
                BlockPos next = houseRoute.get(houseWaypoint);
                m_21573_().m_26519_(next.m_123341_() + 0.5, next.m_123342_(), next.m_123343_() + 0.5,
                        HOUSE_HUNT_SPEED);
                houseProgressX = m_20185_();
                houseProgressZ = m_20189_();
                houseProgressTicks = 0;
                houseStuckScore = 0;
            }
        }
        // Heading follows its actual movement; it defines the view cone.
        Vec3 vel = m_20184_();
        // The heading only updates above 0.02 blocks per tick of horizontal speed. A stalled body
        // keeps its last heading, and the view cone with it.
        if (vel.f_82479_ * vel.f_82479_ + vel.f_82481_ * vel.f_82481_ > 0.0004) {
            houseHeadingX = vel.f_82479_;
            houseHeadingZ = vel.f_82481_;
        }
        // Stuck check every 30 ticks: barely moving twice in a row gives up on
        // the current waypoint.
        if (++houseProgressTicks >= 30) {
            // Progress is sampled every 30 ticks. Two samples in a row under 0.5 blocks (60 ticks)
            // mark the waypoint visited and drop it.
            double moved = Math.hypot(m_20185_() - houseProgressX, m_20189_() - houseProgressZ);
            if (moved < 0.5 && ++houseStuckScore >= 2) {
                markVisited(houseWaypoint);
                m_21573_().m_26573_();
                houseWaypoint = -1;
                houseStuckScore = 0;
            } else if (moved >= 0.5) houseStuckScore = 0;
            houseProgressX = m_20185_();
            houseProgressZ = m_20189_();
            houseProgressTicks = 0;
        }
        // During the grace period the sight counter is held at 0, so grace can never lead straight
        // into a grab.
        if (houseGraceTicks > 0) { houseGraceTicks--; houseSightTicks = 0; return; }
        if (hasFullSightOfPlayer(target)) {
            // Full sight has to hold for 14 ticks in a row. A single tick out of sight starts the
            // count over.
            if (++houseSightTicks >= HOUSE_SIGHT_STICK_TICKS) beginHouseSnapKill(level, target);
        } else {
            houseSightTicks = 0;
        }
    }

    /** Listens for the player moving: sprinting starts a chase, walking within
     *  hearing range draws it to the spot, crouching is silent. */
    private void listenForPlayer(ServerLevel level, ServerPlayer target) {
        if (noiseCooldown > 0) noiseCooldown--;
        if (!heardInit) {
            lastHeardX = target.m_20185_();
            lastHeardZ = target.m_20189_();
            heardInit = true;
            return;
        }
        double moved = Math.hypot(target.m_20185_() - lastHeardX, target.m_20189_() - lastHeardZ);
        lastHeardX = target.m_20185_();
        lastHeardZ = target.m_20189_();
        if (houseHoming) return;
        // Moving under 0.015 blocks per tick is silent. Crouching (m_6047_) is checked before
        // sprinting (m_20142_), so a crouching player never triggers the chase.
        if (moved < MOVED_PER_TICK) return;
        if (target.m_6047_()) return;
        if (target.m_20142_()) { beginHoming(level, target); return; }
        // A walking noise only counts within 24 blocks, and at most once every 30 ticks.
        if (noiseCooldown <= 0 && m_20270_(target) <= HOUSE_HEAR_RANGE) {
            noiseCooldown = NOISE_REPATH_TICKS;
            investigateNoise(level, target);
        }
    }

    /** Heads for where the noise came from, and marks nearby visited
     *  waypoints to be searched again. */
    private void investigateNoise(ServerLevel level, ServerPlayer target) {
        noisePos = target.m_20183_().m_7949_();
        investigateTicks = INVESTIGATE_TICKS;
        playOnce(Anim.HUNT_LISTEN, 30);
        m_21573_().m_26519_(noisePos.m_123341_() + 0.5, noisePos.m_123342_(), noisePos.m_123343_() + 0.5,
                HOUSE_HUNT_SPEED);
        houseProgressX = m_20185_();
        houseProgressZ = m_20189_();
        houseProgressTicks = 0;
        houseStuckScore = 0;
        if (houseRoute != null && houseVisited != null) {
            for (int i = 0; i < houseRoute.size(); i++) {
                // Visited waypoints within 8 blocks (64 squared) of the noise are unmarked. The
                // remaining count goes up for each one, which keeps it equal to the number of
                // unvisited entries.
                if (houseVisited[i] && houseRoute.get(i).m_123331_(noisePos) < NOISE_RECHECK_RADIUS * NOISE_RECHECK_RADIUS) {
                    houseVisited[i] = false;
                    houseWaypointsLeft++;
                }
            }
        }
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.BREATHING.get(), SoundSource.HOSTILE, 0.5f, 0.7f);
        target.m_5661_(Component.m_237113_("it heard something")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    /** The player ran: the patrol is over, it chases them directly. */
    private void beginHoming(ServerLevel level, ServerPlayer target) {
        houseHoming = true;
        investigateTicks = 0;
        homingRepath = 0;
        m_21573_().m_5624_(target, HOUSE_HOMING_SPEED);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11850_, SoundSource.HOSTILE, 1.5f, 0.5f);
        target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false));
        target.m_5661_(Component.m_237113_("IT HEARD YOU RUN")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
    }

    private void tickHoming(ServerLevel level, ServerPlayer target) {
        if (--homingRepath <= 0) {
            // While chasing, the path is recalculated every 10 ticks and the grab fires within 2.2
            // blocks.
            homingRepath = 10;
            m_21573_().m_5624_(target, HOUSE_HOMING_SPEED);
        }
        this.m_21563_().m_24960_(target, 60.0f, 60.0f);
        if (m_20270_(target) < HOUSE_HOMING_REACH) beginHouseSnapKill(level, target);
    }

    /** Opens closed trapdoors around it, from two blocks below to one above. */
    private void openNearbyTrapdoors(ServerLevel level) {
        BlockPos base = m_20183_();
        for (BlockPos p : BlockPos.m_121940_(base.m_7918_(-1, -2, -1), base.m_7918_(1, 1, 1))) {
            BlockState st = level.m_8055_(p);
            if (st.m_60734_() instanceof TrapDoorBlock && !st.m_61143_(BlockStateProperties.f_61446_)) {
                // Trapdoors are opened by setting the block state directly, not through the
                // block's own toggle.
                level.m_7731_(p, st.m_61124_(BlockStateProperties.f_61446_, true), 3);
                level.m_5594_(null, p, SoundEvents.f_12629_, SoundSource.BLOCKS, 0.5f, 0.7f);
            }
        }
    }

    private void markVisited(int index) {
        // Out-of-range indexes (such as -1) and repeated marks are ignored, so houseWaypointsLeft
        // only goes down once per waypoint.
        if (index >= 0 && index < houseVisited.length && !houseVisited[index]) {
            houseVisited[index] = true;
            houseWaypointsLeft--;
        }
    }

    private int nextWaypoint() {
        int n = houseRoute.size();
        // The search wraps around from the entry after the current one. Example: with 5 waypoints
        // and current 3, the order checked is 4, 0, 1, 2, 3.
        int start = (houseWaypoint + 1) % n;
        for (int i = 0; i < n; i++) {
            int idx = (start + i) % n;
            if (!houseVisited[idx]) return idx;
        }
        // This is only reached when every entry is visited. tickSearching leaves before calling
        // this in that case.
        return start; // everything visited: just the next one
    }

    private void beginLeaving() {
        huntStage = HuntStage.LEAVING;
        // Without a door there is no path out. tickLeaving then vanishes on its first tick.
        if (houseHasDoor) m_21573_().m_26519_(houseDoorOutside.m_123341_() + 0.5,
                houseDoorOutside.m_123342_(), houseDoorOutside.m_123343_() + 0.5, HOUSE_HUNT_SPEED);
    }

    /** Walks back out the door and vanishes on arrival (at once without a door). */
    private void tickLeaving(ServerLevel level, ServerPlayer target) {
        if (--doorScanCooldown <= 0) { doorScanCooldown = DOOR_SCAN_INTERVAL; openDoorsAround(level, m_20183_()); }
        listenForPlayer(level, target);
        // A sprint heard while leaving restarts the hunt as a chase.
        if (houseHoming) { huntStage = HuntStage.SEARCHING; return; }
        if (!houseHasDoor || m_21573_().m_26571_()) leave(level);
    }

    private void leave(ServerLevel level) {
        vanish(level);
    }

    /**
     * Within sight range, in line of sight and inside its view cone. A player
     * hiding under a bed is never seen.
     */
    private boolean hasFullSightOfPlayer(ServerPlayer target) {
        if (BedHideEntity.isHiding(target)) return false;
        if (m_20270_(target) > HOUSE_SIGHT_RANGE) return false;
        if (!m_142582_(target)) return false;
        Vec3 heading = new Vec3(houseHeadingX, 0, houseHeadingZ);
        // A heading near zero disables the cone, so any player in range and in line of sight
        // counts as seen. The heading starts at (0, 1).
        if (heading.m_82556_() < 1.0e-4) return true;
        Vec3 to = target.m_20182_().m_82546_(m_20182_());
        Vec3 flat = new Vec3(to.f_82479_, 0, to.f_82481_);
        if (flat.m_82556_() < 1.0e-4) return true;
        // 0.2 is about 78 degrees either side of the heading, a wide cone but not a full circle.
        return heading.m_82541_().m_82526_(flat.m_82541_()) > HOUSE_SIGHT_DOT;
    }
}
