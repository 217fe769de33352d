package com.valdenor.entity;

import com.valdenor.ValdeNor;
import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Puppetable;
import com.valdenor.network.CameraNetwork;
import com.valdenor.network.VerityJumpscarePacket;
import com.valdenor.network.VerityMusicPacket;
import com.valdenor.sound.ModSounds;

import java.lang.ref.WeakReference;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Verity. Spawns away from the player and acts on its state:
 * <ol>
 *   <li>WAITING - motionless; bone snaps when the player starts watching, transforms once watched long enough;</li>
 *   <li>TRANSFORM - a short transform, then the scream as the chase begins;</li>
 *   <li>CHASE - runs the player down, breaking doors and crouching under low ceilings;</li>
 *   <li>JUMPSCARE - grabs and carries the player, with a one-time struggle QTE; winning it throws
 *       the player free and sends Verity into CURL, otherwise the kill lands.</li>
 *   <li>CURL - crumples, then vanishes.</li>
 *   <li>GLIMPSE, WATCH, TRAIL - harmless sightings that end in a vanish or CURL.</li>
 * </ol>
 * Chases with the navigator, or straight at the player through the MoveControl when the way is clear.
 */
public class VerityEntity extends Monster implements Puppetable {

    /**
     * One Verity claim per player UUID; every spawn method checks canSpawnSingleton first and
     * claims after adding the entity, so a glimpse, watch or trail also blocks a later chase for
     * that player.
     */
    private static final PlayerSingleton<VerityEntity> SINGLETON = new PlayerSingleton<>();
    /**
     * The UUID this entity claimed in SINGLETON; null until a spawn method sets it, and only then
     * is the slot released on removal.
     */
    private UUID claimedForPlayer;

    public enum State { WAITING, TRANSFORM, CHASE, JUMPSCARE, CURL, GLIMPSE, WATCH, TRAIL }

    /**
     * Stores State.ordinal(), so reordering or inserting enum constants changes what saved or
     * synced values mean, and getState indexes values() with it directly.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.m_135353_(VerityEntity.class, EntityDataSerializers.f_135028_);
    /** The gameTime at which the current state began, so the client can time its own progress. */
    private static final EntityDataAccessor<Integer> DATA_ANIM_START =
            SynchedEntityData.m_135353_(VerityEntity.class, EntityDataSerializers.f_135028_);
    /** Whether it is crouching to fit a low gap. */
    private static final EntityDataAccessor<Boolean> DATA_CROUCHING =
            SynchedEntityData.m_135353_(VerityEntity.class, EntityDataSerializers.f_135035_);

    /** Bounding box used in every pose. */
    private static final EntityDimensions CROUCH_DIMS = EntityDimensions.m_20395_(0.9F, 1.9F);
    /**
     * Doors within this Euclidean radius of the feet block are broken; the scan box is also cut to
     * 2 below and 4 above.
     */
    private static final double DOOR_BREAK_RADIUS = 5.0;
    /** Air blocks required above the feet to stand upright. */
    private static final int STANDING_CLEARANCE = 4;
    /** How far ahead (along the chase direction) to look for something that forces a crouch. */
    private static final int LOOKAHEAD_BLOCKS = 3;

    /**
     * Radius used only when no remembered target is valid and the nearest eligible player is
     * picked.
     */
    private static final double DETECT_RANGE = 30.0;
    /** Dot product between the player's forward and the direction to Verity to count as "looked at". */
    private static final double LOOK_DOT = 0.55;
    /**
     * Ticks of continuous looking needed in WAITING before TRANSFORM; looking away resets the
     * count to zero.
     */
    private static final int NOTICE_HOLD_TICKS = 16;

    /**
     * Navigator and MoveControl speed multipliers, applied to the 0.31 movement-speed attribute.
     */
    private static final double RUN_SPEED = 1.3;
    private static final double CROUCH_SPEED = 1.0;

    /** Ticks without sight of the player before Verity curls and vanishes. */
    private static final int LOSE_SIGHT_TICKS = 160;

    /**
     * Grab starts only under this distance and with line of sight, so a player behind a thin wall
     * is not grabbed through it.
     */
    private static final double JUMPSCARE_REACH = 2.6;
    /**
     * Straight-line distance under which chase movement drives directly at the player with no
     * A* (via {@code MoveControl}); beyond it, or when the straight path is blocked, it falls back
     * to the navigator.
     */
    private static final double STRAIGHT_LINE_MAX = 40.0;
    /** Blocks of fall it accepts to step down towards the player; a deeper drop rules out the straight run. */
    private static final int MAX_STEP_DOWN = 3;

    /**
     * TRANSFORM and CURL both last this many ticks before moving on; stateTicks is counted from
     * zero on each state change.
     */
    public static final int TRANSFORM_TICKS = 31;
    public static final int CURL_TICKS = 31;
    /**
     * CHASE ends in CURL after this many ticks even if the player is still in sight.
     */
    public static final int CHASE_LIMIT_TICKS = 800;
    /** Squeeze at 30, kill scream at 97; the carry ends here, then a short curl. */
    public static final int JUMPSCARE_TICKS = 137;
    /**
     * Stateticks at which the victim stops being held in place and the struggle QTE starts.
     */
    private static final int GRAB_TICK = 30;
    /**
     * Misses passed to GrabQte.begin.
     */
    private static final int QTE_ALLOWED_FAILS = 3;
    /**
     * From this tick the lethal hit is applied once, guarded by killDelivered.
     */
    private static final int EAT_TICK = 97;

    /** Carry keyframes: tick, forward offset, height of the held body. */
    private static final float[][] CARRY_KEYS = {
            {0f,   -0.20f, 1.57f},
            {13f,   0.35f, 1.52f},
            {27f,   1.62f, 0.95f},
            {33f,   1.89f, 0.45f},
            {60f,   1.89f, 0.58f},
            {67f,   1.69f, 1.81f},
            {73f,   1.39f, 2.59f},
            {87f,   1.37f, 2.44f},
            {93f,   1.33f, 3.04f},
            {100f,  1.32f, 3.05f},
            {107f,  1.28f, 2.95f},
    };
    /**
     * Ticks spent in the current state; reset only by setState, and pinned to 30 while the
     * struggle runs.
     */
    private int stateTicks;
    /**
     * Ticks until the navigator may recompute its path; zeroed while driving straight so the first
     * fallback repaths at once.
     */
    private int repathCooldown;
    /**
     * Consecutive chase ticks without sight or without any target; above LOSE_SIGHT_TICKS the
     * chase ends in CURL. It is never reset outside the chase.
     */
    private int loseSightTicks;
    /**
     * The player this Verity hunts; also the player whose client receives the music fade-out in
     * stopMusic.
     */
    private UUID chaseTargetUuid;
    /**
     * Weak so a held player who disconnects is not kept alive by this entity; tickJumpscare also
     * checks the player list to catch that case.
     */
    private WeakReference<ServerPlayer> victim;
    /**
     * Ensures the kill sound and 1000 damage happen once per jumpscare.
     */
    private boolean killDelivered;
    /**
     * Non-null only while a struggle is active; the jumpscare end paths call end on it before
     * clearing it.
     */
    private GrabQte qte;
    /**
     * While true, tickJumpscare hands every tick to tickJumpscareStruggle and the normal carry
     * timeline is paused.
     */
    private boolean qteFrozen;
    /** The grab QTE is resolved during the jumpscare - it may be reached only once. */
    private boolean struggleUsed;
    /**
     * Tracks whether a FADE_OUT is still owed to the client, which keeps stopMusic from sending it
     * twice.
     */
    private boolean musicPlaying;
    /**
     * Position from the previous chase tick; moving under 0.02 blocks since then counts as a stuck
     * tick.
     */
    private Vec3 lastChasePos;
    private int stuckTicks;
    /**
     * Client-only copy of the last synced DATA_ANIM_START.
     */
    private int clientAnimStart = -1;
    /**
     * Consecutive looked-at ticks in WAITING or GLIMPSE; the bone snaps play at 0 and 12.
     */
    private int noticeTicks;
    /**
     * WATCH ends in CURL once the player is closer than this; zero means never from distance.
     */
    private double watchFleeDist;
    /**
     * WATCH ends after this many ticks; zero or negative turns the timeout off.
     */
    private int watchTimeoutTicks;
    /** The flank (+1 or -1) a trailing Verity keeps to. */
    private int trailSign = 1;

    /** Spawn distance used by {@link #spawnAmbush}. */
    private static final double AMBUSH_DIST = 12.0;

    public VerityEntity(EntityType<? extends VerityEntity> type, Level level) {
        super(type, level);
        // The setter is called with 1.5 here.
        this.m_274367_(1.5F);   // May step up 1.5 blocks, as it keeps pace with the player.
        // Zero malus means water tiles are costed like open ground, so paths may run through
        // water.
        this.m_21441_(BlockPathTypes.WATER, 0.0F);
        this.m_21441_(BlockPathTypes.WATER_BORDER, 0.0F);
    }

    /** Follows the player through water - wades, doesn't drown. */
    @Override
    public boolean m_203441_(FluidState fluid) {
        // Only fluids in this tag count as walkable surface; any other fluid is left to default
        // handling.
        return fluid.m_205070_(FluidTags.f_13131_);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every spawn starts in WAITING unless a spawn method overwrites the state before adding
        // the entity.
        this.f_19804_.m_135372_(DATA_STATE, State.WAITING.ordinal());
        // DATA_ANIM_START holds gameTime truncated to int, so the renderer's subtraction stays
        // small while both sides use the same truncation.
        this.f_19804_.m_135372_(DATA_ANIM_START, 0);
        this.f_19804_.m_135372_(DATA_CROUCHING, false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.31)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22281_, 12.0);
    }

    /** Whether a Verity can be spawned for this player. */
    public static boolean canSpawnSingleton(UUID player) {
        // Delegates to the shared per-player claim table; true means no live Verity holds this
        // player's slot.
        return SINGLETON.canSpawnFor(player);
    }

    public State getState() {
        // Throws if the synced int is outside the enum range; setPuppetPose and setState only
        // write valid ordinals.
        return State.values()[this.f_19804_.m_135370_(DATA_STATE)];
    }

    private void setState(State state) {
        // Setting the same state again is a no-op, so stateTicks and the animation start are not
        // reset and repeated CURL requests do not restart the crumple.
        if (getState() == state) return;
        this.f_19804_.m_135381_(DATA_STATE, state.ordinal());
        // The client's animationTicks measures from this, so both sides start the new state's
        // animation together.
        this.f_19804_.m_135381_(DATA_ANIM_START, (int) this.m_9236_().m_46467_());
        this.stateTicks = 0;
    }

    /** Whether it is currently crouched. */
    @Override
    public boolean m_6047_() {
        return this.f_19804_.m_135370_(DATA_CROUCHING);
    }

    /** The elapsed animation ticks in the current state (clientside interpolation feed for the renderer). */
    public float animationTicks(float partialTicks) {
        long now = this.m_9236_().m_46467_();
        int start = this.f_19804_.m_135370_(DATA_ANIM_START);
        // Clamped at zero because a GLIMPSE spawn stores a start 999999 ticks in the future, which
        // keeps its animation at frame 0 until it is first seen.
        return Math.max(0f, (now - start) + partialTicks);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Returns the same box for every pose, so crouching changes speed and animation but never
        // the hitbox; refreshDimensions in beginJumpscare therefore resizes to the same box.
        return CROUCH_DIMS;
    }

    @Override
    protected void m_8099_() {
        // Opens doors, and treats closed wooden doors as passable when pathing.
        this.f_21345_.m_25352_(0, new OpenDoorGoal(this, true));
        // Lets the navigator path through doors; only ground navigation supports it.
        if (this.m_21573_() instanceof GroundPathNavigation nav) {
            nav.m_26477_(true);
        }
        // Zero malus so closed wooden doors are costed as open ground while pathing, leaving
        // OpenDoorGoal and breakNearbyDoors to deal with them.
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0F);
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;   // Never despawns for being far from players.
    }

    /** Ignores all damage except types in the tag checked below. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage in this tag reaches the normal damage handling; everything else is ignored
        // and reports no hit.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        return false;
    }

    /** Cannot be pushed. */
    @Override
    public boolean m_6094_() { return false; }

    /** Does not push other entities. */
    @Override
    protected void m_6138_() { }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Only the server holds claims, music state and victims.
        if (!this.m_9236_().m_5776_()) {
            // Free the singleton slot only when the entity is destroyed, not when its chunk unloads.
            if (reason.m_146965_() && this.claimedForPlayer != null) {
                SINGLETON.release(this.claimedForPlayer);
            }
            // If it is removed mid-grab the player's camera must be released -
            // otherwise the jumpscare overlay sticks around forever.
            ServerPlayer held = this.victim == null ? null : this.victim.get();
            // The send needs a ServerLevel; the held player gets a jumpscare-off packet even if
            // they were not mid-carry.
            if (held != null && this.m_9236_() instanceof ServerLevel) {
                CameraNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> held),
                        new VerityJumpscarePacket(false, 0f));
            }
            if (this.m_9236_() instanceof ServerLevel level) {
                stopMusic(level);
            }
        }
        // Runs last so the cleanup above still sees this entity's level and fields.
        super.m_142687_(reason);
    }

    /**
     * Spawns a waiting Verity behind the player, out of their view. Returns null if the player
     * may not get another Verity, or if no spot is found.
     *
     * <p>Prefers a standing spot with {@link #STANDING_CLEARANCE} clear blocks above the floor; as a
     * last resort it takes a spot with two clear blocks and comes in already crouched and chasing.
     */
    public static VerityEntity spawnInFront(ServerLevel level, ServerPlayer player, double distance) {
        // Checked before any search so a refused player costs no block lookups.
        if (!canSpawnSingleton(player.m_20148_())) return null;
        // Horizontal look direction; when looking nearly straight up or down it is near zero and
        // falls back to +Z, so normalize never divides by zero.
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // atan2 of the negated look gives the angle pointing behind the player, in the same x =
        // cos, z = sin convention findSpot uses.
        double baseAngle = Math.atan2(-look.f_82481_, -look.f_82479_);
        Vec3 spot = findSpot(level, player, baseAngle, distance, STANDING_CLEARANCE);
        boolean cramped = spot == null;
        // Second pass with only two clear blocks, enough for the crouched box; any spot found here
        // sets the cramped path.
        if (cramped) spot = findSpot(level, player, baseAngle, distance, 2);
        if (spot == null) return null;
        double x = spot.f_82479_;
        double z = spot.f_82481_;

        VerityEntity v = new VerityEntity(ModEntityTypes.VERITY.get(), level);
        v.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        // atan2(dz, dx) minus 90 converts a math angle to Minecraft yaw, where 0 faces +Z. A
        // player due +Z gives atan2(1, 0) = 90, so yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(player.m_20189_() - z, player.m_20185_() - x)) - 90.0F);
        v.m_146922_(yaw);
        // Previous yaw and head and body yaw are set too, so the first rendered frame does not
        // swing round from 0.
        v.f_19859_ = yaw;
        v.m_5618_(yaw);
        v.m_5616_(yaw);
        v.chaseTargetUuid = player.m_20148_();
        // Counts as playing the chase music from the start, so stopMusic fades it out when Verity goes.
        v.musicPlaying = true;
        // A cramped spawn skips WAITING and TRANSFORM and chases immediately with the scream,
        // since there is no room to stand and be watched.
        if (cramped) {
            // Too little room to stand - come in already crouched, in the chase.
            v.f_19804_.m_135381_(DATA_CROUCHING, true);
            v.f_19804_.m_135381_(DATA_STATE, State.CHASE.ordinal());
            v.f_19804_.m_135381_(DATA_ANIM_START, (int) level.m_46467_());
            level.m_7967_(v);
            level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                    ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 1.9F, 0.8F);
        } else {
            // The data is set before addFreshEntity so the first sync already carries the right
            // state and start tick.
            v.f_19804_.m_135381_(DATA_ANIM_START, (int) level.m_46467_());
            level.m_7967_(v);
            level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                    ModSounds.HORROR_HIT.get(), SoundSource.HOSTILE, 1.6F, 0.8F);
        }
        // Claim the once-per-player singleton for this spawn.
        v.claimedForPlayer = player.m_20148_();
        // Claimed after addFreshEntity; a null return earlier leaves no claim behind.
        SINGLETON.claim(player.m_20148_(), v);
        return v;
    }

    /**
     * Spawns a GLIMPSE Verity behind the player, out of their sight. It stands still, snaps when
     * seen, and vanishes once the player looks away again. No grab, no damage.
     */
    public static VerityEntity spawnGlimpse(ServerLevel level, ServerPlayer player, double distance) {
        // Same behind-the-player angle as spawnInFront; the singleton check happens in
        // spawnGlimpseAt.
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        double baseAngle = Math.atan2(-look.f_82481_, -look.f_82479_);
        return spawnGlimpseAt(level, player, baseAngle, distance);
    }

    /**
     * A GLIMPSE spawn 60 degrees to a random side of the spot straight behind the player.
     */
    public static VerityEntity spawnCornerGlimpse(ServerLevel level, ServerPlayer player, double distance) {
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // Picks left or right at random; the offset is pi/3, which is 60 degrees.
        int sign = level.m_213780_().m_188499_() ? 1 : -1;
        double baseAngle = Math.atan2(-look.f_82481_, -look.f_82479_) + sign * (Math.PI / 3.0);
        return spawnGlimpseAt(level, player, baseAngle, distance);
    }

    private static VerityEntity spawnGlimpseAt(ServerLevel level, ServerPlayer player, double baseAngle, double distance) {
        if (!canSpawnSingleton(player.m_20148_())) return null;
        // No cramped fallback: a glimpse needs a standing spot or it is not spawned.
        Vec3 spot = findSpot(level, player, baseAngle, distance, STANDING_CLEARANCE);
        if (spot == null) return null;
        VerityEntity v = new VerityEntity(ModEntityTypes.VERITY.get(), level);
        v.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        float yaw = (float) (Math.toDegrees(Math.atan2(player.m_20189_() - spot.f_82481_,
                player.m_20185_() - spot.f_82479_)) - 90.0F);
        v.m_146922_(yaw);
        v.f_19859_ = yaw;
        v.m_5618_(yaw);
        v.m_5616_(yaw);
        v.chaseTargetUuid = player.m_20148_();
        v.f_19804_.m_135381_(DATA_STATE, State.GLIMPSE.ordinal());
        // Start time pushed far into the future so the animation stays clamped at frame 0 until
        // tickGlimpse resets it on first sight.
        v.f_19804_.m_135381_(DATA_ANIM_START, (int) level.m_46467_() + 999_999);
        level.m_7967_(v);
        // Claim the once-per-player singleton for this glimpse too, so a later full / chase encounter
        // for the same player is suppressed by canSpawnSingleton.
        v.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), v);
        return v;
    }

    /**
     * Spawns a WATCH Verity in front of the player. It stands still and stares at the player, and
     * curls away once the player comes within {@code fleeDist} or after {@code timeoutTicks}
     * (when positive). No grab, no damage.
     */
    public static VerityEntity spawnWatch(ServerLevel level, ServerPlayer player, double distance, double fleeDist, int timeoutTicks) {
        if (!canSpawnSingleton(player.m_20148_())) return null;
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // Uses the look angle itself, not its negation, so the spot is ahead of the player.
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_); // in front of the player
        Vec3 spot = findSpot(level, player, baseAngle, distance, STANDING_CLEARANCE);
        if (spot == null) return null;

        VerityEntity v = new VerityEntity(ModEntityTypes.VERITY.get(), level);
        v.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        float yaw = (float) (Math.toDegrees(Math.atan2(player.m_20189_() - spot.f_82481_,
                player.m_20185_() - spot.f_82479_)) - 90.0F);
        v.m_146922_(yaw);
        v.f_19859_ = yaw;
        v.m_5618_(yaw);
        v.m_5616_(yaw);
        v.chaseTargetUuid = player.m_20148_();
        v.watchFleeDist = fleeDist;
        // With zero or a negative value only the flee distance ends the watch.
        v.watchTimeoutTicks = timeoutTicks;
        v.f_19804_.m_135381_(DATA_STATE, State.WATCH.ordinal());
        v.f_19804_.m_135381_(DATA_ANIM_START, (int) level.m_46467_());
        level.m_7967_(v);
        v.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), v);
        return v;
    }

    /**
     * Spawns a TRAIL Verity off to one flank of the player. It walks along a point
     * {@value #TRAIL_SIDE} blocks to that side of the player and curls away once the player looks
     * at it or the trail duration runs out.
     */
    public static VerityEntity spawnTrail(ServerLevel level, ServerPlayer player, double distance) {
        if (!canSpawnSingleton(player.m_20148_())) return null;
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // trailSign stores this choice; tickTrail keeps using the same side.
        int sign = level.m_213780_().m_188499_() ? 1 : -1; // pick a flank now; stay on that side
        // Place it off to the flank, so its first pursuit move reads as trailing the player.
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_) + sign * TRAIL_SPAWN_FLANK;
        Vec3 spot = findSpot(level, player, baseAngle, distance, STANDING_CLEARANCE);
        if (spot == null) return null;

        VerityEntity v = new VerityEntity(ModEntityTypes.VERITY.get(), level);
        v.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        float yaw = (float) (Math.toDegrees(Math.atan2(player.m_20189_() - spot.f_82481_,
                player.m_20185_() - spot.f_82479_)) - 90.0F);
        v.m_146922_(yaw);
        v.f_19859_ = yaw;
        v.m_5618_(yaw);
        v.m_5616_(yaw);
        v.chaseTargetUuid = player.m_20148_();
        // Must match the spawn side so the first pursuit target is on the flank Verity spawned on.
        v.trailSign = sign;
        v.f_19804_.m_135381_(DATA_STATE, State.TRAIL.ordinal());
        v.f_19804_.m_135381_(DATA_ANIM_START, (int) level.m_46467_());
        level.m_7967_(v);
        v.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), v);
        return v;
    }

    /**
     * Spawns Verity directly in front of the player (2 blocks ahead, at their feet level) already in
     * CHASE, so the grab follows almost at once. Returns null if the player may not get another Verity.
     */
    public static VerityEntity spawnGrab(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return null;
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // Two blocks ahead horizontally; no floor or clearance search, so it can land inside
        // blocks.
        Vec3 spot = player.m_20182_().m_82549_(look.m_82490_(2.0));

        VerityEntity v = new VerityEntity(ModEntityTypes.VERITY.get(), level);
        // Uses the player's feet Y, not the spot's, because the spot is only used for X and Z.
        v.m_6034_(spot.f_82479_, player.m_20186_(), spot.f_82481_);
        float yaw = (float) (Math.toDegrees(Math.atan2(player.m_20189_() - spot.f_82481_,
                player.m_20185_() - spot.f_82479_)) - 90.0F);
        v.m_146922_(yaw);
        v.f_19859_ = yaw;
        v.m_5618_(yaw);
        v.m_5616_(yaw);
        v.chaseTargetUuid = player.m_20148_();
        // Skips WAITING and TRANSFORM; at 2 blocks it is already inside JUMPSCARE_REACH, so the
        // next chase tick can grab if it has line of sight.
        v.f_19804_.m_135381_(DATA_STATE, State.CHASE.ordinal());
        v.f_19804_.m_135381_(DATA_ANIM_START, (int) level.m_46467_());
        level.m_7967_(v);
        v.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), v);
        return v;
    }

    /** Spawns Verity as in {@link #spawnInFront} at {@link #AMBUSH_DIST} blocks. */
    public static VerityEntity spawnAmbush(ServerLevel level, ServerPlayer player) {
        // No cramped handling of its own; the fallback in spawnInFront applies.
        return spawnInFront(level, player, AMBUSH_DIST);
    }

    /**
     * Searches for a spawn spot around {@code baseAngle} from the player, trying side offsets of
     * 0, +/-0.35, +/-0.7 and +/-1.2 radians, and for each one distances from {@code distance} down to
     * 11 blocks in steps of 2. Returns the first spot with {@code headClearance} air blocks above
     * the feet, or null if none is found.
     */
    private static Vec3 findSpot(ServerLevel level, ServerPlayer player, double baseAngle,
                                 double distance, int headClearance) {
        // Straight behind is tried first across all distances before any sideways offset, so spots
        // exactly on the angle are preferred.
        double[] spreads = {0.0, 0.35, -0.35, 0.7, -0.7, 1.2, -1.2};
        for (double spread : spreads) {
            // Steps from distance down to 11 (AMBUSH_DIST - 1). For distance 20 that is 20, 18,
            // 16, 14, 12; any distance below 11 tries nothing at all.
            for (double d = distance; d >= AMBUSH_DIST - 1; d -= 2.0) {
                double a = baseAngle + spread;
                double x = player.m_20185_() + Math.cos(a) * d;
                double z = player.m_20189_() + Math.sin(a) * d;
                // Each candidate is searched vertically around the player's own Y.
                Vec3 spot = standingSpot(level, x, player.m_20186_(), z, headClearance);
                if (spot != null) return spot;
            }
        }
        return null;
    }

    /**
     * A floor-standing spot in the column at (x, z), from 3 blocks above to 6 below {@code aroundY},
     * with a solid floor and {@code headClearance} free blocks from the feet up, or null.
     */
    private static Vec3 standingSpot(ServerLevel level, double x, double aroundY, double z, int headClearance) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int start = (int) Math.floor(aroundY);
        // Highest candidate first, so upper floors win over cave spots below.
        for (int dy = 3; dy >= -6; dy--) {
            BlockPos feet = new BlockPos(bx, start + dy, bz);
            // Feet must be non-solid and the block below solid; the feet block is checked again as
            // i = 0 in the loop below.
            if (!isSolid(level, feet) && isSolid(level, feet.m_7495_())) {
                boolean room = true;
                for (int i = 0; i < headClearance && room; i++) {
                    room = !isSolid(level, feet.m_6630_(i));
                }
                // Centred in the block so the 0.9-wide box sits within the column.
                if (room) return new Vec3(bx + 0.5, feet.m_123342_(), bz + 0.5);
            }
        }
        return null;
    }

    @Override
    public void m_8119_() {
        // A puppeted Verity does not tick on the server - PuppetControl drives it.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) {
            return;
        }
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            // Track the synced start-of-state tick on the client.
            int start = this.f_19804_.m_135370_(DATA_ANIM_START);
            // Kept for the client; animationTicks reads the synced value directly.
            if (start != this.clientAnimStart) {
                this.clientAnimStart = start;
            }
            return;
        }
        // A dead Verity does no state work.
        if (!(this.m_9236_() instanceof ServerLevel level) || !this.m_6084_()) return;

        this.stateTicks++;
        // Counted down every tick in every state.
        if (this.repathCooldown > 0) this.repathCooldown--;

        switch (getState()) {
            case WAITING -> tickWaiting(level);
            case TRANSFORM -> tickTransform(level);
            case CHASE -> tickChase(level);
            case JUMPSCARE -> tickJumpscare(level);
            case CURL -> tickCurl(level);
            case GLIMPSE -> tickGlimpse(level);
            case WATCH -> tickWatch(level);
            case TRAIL -> tickTrail(level);
        }
    }

    /** Stands still, snaps on notice, and transforms once looked at long enough. */
    private void tickWaiting(ServerLevel level) {
        // Stops any path and horizontal motion but keeps vertical velocity, so it still falls to
        // the ground.
        this.m_21573_().m_26573_();
        this.m_20334_(0, this.m_20184_().f_82480_, 0);

        ServerPlayer target = currentTarget(level);
        if (target == null) {
            // With no valid player the encounter ends quietly instead of waiting forever.
            vanish(level);
            return;
        }
        if (isLookedAt(target)) {
            // Two bone snaps while it is being watched - the first at once, a deeper one
            // 12 ticks later - then the transformation begins.
            if (this.noticeTicks == 0) {
                level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, 1.5F, 1.0F);
            }
            this.noticeTicks++;
            if (this.noticeTicks == 12) {
                level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, 1.5F, 0.9F);
            }
            if (this.noticeTicks >= NOTICE_HOLD_TICKS) {
                setState(State.TRANSFORM);
            }
        } else {
            // Looking away fully resets the hold, so TRANSFORM needs 16 unbroken looked-at ticks
            // and the first snap can play again.
            this.noticeTicks = 0;
        }
    }

    /** Glimpse: stands still, snaps when seen, and vanishes once the player looks away again. */
    private void tickGlimpse(ServerLevel level) {
        this.m_21573_().m_26573_();
        this.m_20334_(0, this.m_20184_().f_82480_, 0);
        ServerPlayer target = currentTarget(level);
        if (target == null) { vanish(level); return; }
        if (isLookedAt(target)) {
            // Same double snap as the notice.
            if (this.noticeTicks == 0) {
                level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, 1.5F, 1.0F);
                // Start the animation timer now that it has been seen.
                this.f_19804_.m_135381_(DATA_ANIM_START, (int) level.m_46467_());
            }
            this.noticeTicks++;
            if (this.noticeTicks == 12) {
                level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        ModSounds.BONE_SNAP.get(), SoundSource.HOSTILE, 1.5F, 0.9F);
            }
        } else if (this.noticeTicks > 0) {
            vanish(level);
        }
    }

    /**
     * WATCH: stands still and stares at the player until they come within {@link #watchFleeDist}
     * or the watch timeout (when set) runs out, then curls. No damage, no chase.
     */
    private void tickWatch(ServerLevel level) {
        this.m_21573_().m_26573_();
        this.m_20334_(0, this.m_20184_().f_82480_, 0);
        ServerPlayer target = currentTarget(level);
        if (target == null) { vanish(level); return; }
        // Turns only the head to face the player; the body stays put.
        this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // The player came close - it curls away.
        if (this.m_20270_(target) < this.watchFleeDist) {
            setState(State.CURL);
            return;
        }
        // Watched long enough - drop it.
        if (this.watchTimeoutTicks > 0 && this.stateTicks >= this.watchTimeoutTicks) {
            setState(State.CURL);
        }
    }

    /** The flank offset, in blocks, that Verity trails at beside the player. */
    private static final double TRAIL_SIDE = 7.0;
    /** The pursuit speed - a steady walk. */
    private static final double TRAIL_SPEED = 0.9;
    /** Repath cadence (ticks): re-aim at the player's current flank position every 1.5 seconds. */
    private static final int TRAIL_REPATH_TICKS = 30;
    /** Hard cap on the whole trail run (15 seconds). */
    private static final int TRAIL_DURATION_TICKS = 300;
    /** Spawn angle, in radians, off the player's heading towards the chosen flank. */
    private static final double TRAIL_SPAWN_FLANK = 1.427996660722633;

    /**
     * TRAIL pursuit: every {@link #TRAIL_REPATH_TICKS} ticks it paths to a point {@link #TRAIL_SIDE}
     * blocks to its flank of the player and a few blocks ahead of them. Ends when the player looks
     * at it or after {@link #TRAIL_DURATION_TICKS}.
     */
    private void tickTrail(ServerLevel level) {
        ServerPlayer target = currentTarget(level);
        if (target == null) { vanish(level); return; }
        // Duration is checked before looking so the cap wins on the same tick.
        if (this.stateTicks >= TRAIL_DURATION_TICKS) { setState(State.CURL); return; }
        // Being seen ends the pursuit immediately.
        if (isLookedAt(target)) { setState(State.CURL); return; }
        // Repaths at stateTicks 0, 30, 60 and so on; a path in between is followed unchanged.
        if (this.stateTicks % TRAIL_REPATH_TICKS == 0) {
            Vec3 look = target.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
            if (look.m_82556_() < 0.01D) look = new Vec3(0, 0, 1);
            look = look.m_82541_();
            // Perpendicular to the look, (-z, 0, x), scaled by the flank sign. A player looking +Z
            // with sign +1 gives side (-7, 0, 0).
            Vec3 side = new Vec3(-look.f_82481_, 0.0D, look.f_82479_).m_82490_(this.trailSign * TRAIL_SIDE);
            // A point TRAIL_SIDE to one flank and a few blocks AHEAD of the player.
            Vec3 dest = target.m_20182_().m_82549_(side).m_82549_(look.m_82490_(4.0D));
            this.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, TRAIL_SPEED);
        }
    }

    /** True when the player can see Verity and is looking roughly at its upper body. */
    private boolean isLookedAt(ServerPlayer player) {
        // Line of sight first; otherwise a player facing a wall with Verity behind it would
        // trigger.
        if (!player.m_142582_(this)) return false;
        // Aims at 60% of the entity height, the upper body, measured from the player's eye.
        Vec3 toMe = this.m_20182_().m_82520_(0, this.m_20206_() * 0.6, 0)
                .m_82546_(player.m_146892_());
        // If the eye is at that point the player counts as looking, which avoids normalizing a
        // near-zero vector.
        if (toMe.m_82556_() < 0.01) return true;
        // Both vectors are unit length, so 0.55 is roughly a 57 degree half-cone around the view
        // direction.
        return player.m_20252_(1.0F).m_82526_(toMe.m_82541_()) > LOOK_DOT;
    }

    /** Brief transformed pose, then it starts the chase. */
    private void tickTransform(ServerLevel level) {
        this.m_21573_().m_26573_();
        this.m_20334_(0, this.m_20184_().f_82480_, 0);
        ServerPlayer target = currentTarget(level);
        if (target != null) this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // Holds for 31 ticks, head tracking the player, before the chase starts.
        if (this.stateTicks >= TRANSFORM_TICKS) {
            setState(State.CHASE);
            // The scream accompanies the start of the chase.
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 1.9F, 0.8F);
            // Tell this player's client to lower the chase music's pitch.
            if (target != null) {
                // Sent only when a target exists; the scream plays either way.
                CameraNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> target),
                        new VerityMusicPacket(VerityMusicPacket.Action.LOWER_PITCH));
            }
        }
    }

    /** Brief crumple, then it vanishes. */
    private void tickCurl(ServerLevel level) {
        this.m_21573_().m_26573_();
        this.m_20334_(0, this.m_20184_().f_82480_, 0);
        // Vanishes after 31 ticks; a GLIMPSE or TRAIL ending here also removes the entity.
        if (this.stateTicks >= CURL_TICKS) {
            // vanish also fades the chase music out.
            vanish(level);
        }
    }

    /**
     * Resolves the player Verity should hunt: the remembered target while they are alive and in
     * survival, otherwise the nearest such player in range, who is then remembered.
     */
    private ServerPlayer currentTarget(ServerLevel level) {
        if (this.chaseTargetUuid != null) {
            // The remembered target is tried first so a nearer player does not steal the chase.
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(this.chaseTargetUuid);
            // A remembered player who has died, or is in creative or spectator, is skipped but not
            // forgotten; they are replaced only if someone else in range is found.
            if (p != null && p.m_6084_() && !p.m_7500_() && !p.m_5833_()) return p;
        }
        // Lock onto the nearest living, non-creative, non-spectator player in range and remember them.
        Player near = level.m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(), DETECT_RANGE,
                e -> e instanceof Player pl && pl.m_6084_() && !pl.m_7500_() && !pl.m_5833_());
        // Only server players are remembered; otherwise null, which each state treats as end of
        // encounter or lost sight.
        if (near instanceof ServerPlayer sp) {
            this.chaseTargetUuid = sp.m_20148_();
            return sp;
        }
        return null;
    }

    private void tickChase(ServerLevel level) {
        // The time cap applies before any target check, so a chase always ends by
        // CHASE_LIMIT_TICKS.
        if (this.stateTicks >= CHASE_LIMIT_TICKS) {
            setState(State.CURL);
            return;
        }
        ServerPlayer target = currentTarget(level);
        if (target == null) {
            // Player gone / dead - give up after a moment.
            if (++this.loseSightTicks > LOSE_SIGHT_TICKS) setState(State.CURL);
            return;
        }
        // Sight resets the counter; 160 unseen ticks in a row end the chase.
        if (this.m_142582_(target)) this.loseSightTicks = 0;
        else if (++this.loseSightTicks > LOSE_SIGHT_TICKS) { setState(State.CURL); return; }

        // Crouch when the ceiling above the feet, or a block or few ahead along the
        // chase ray, is too low to stand - and stand back up as soon as it isn't.
        updateCrouch(level, target);

        // Breach doors to get in.
        breakNearbyDoors(level);

        // Read after updateCrouch so this tick's speed uses the current crouch state.
        boolean crouched = this.m_6047_();
        double speed = crouched ? CROUCH_SPEED : RUN_SPEED;

        this.m_21563_().m_24960_(target, 60.0F, 60.0F);
        Vec3 here = this.m_20182_();
        // Compares squared distances; under 0.02 blocks moved counts as stuck.
        if (this.lastChasePos != null && here.m_82557_(this.lastChasePos) < 0.02 * 0.02) {
            this.stuckTicks++;
        } else {
            this.stuckTicks = 0;
        }
        this.lastChasePos = here;

        // Drive straight at the player while the line is clear and it isn't stuck; otherwise use the navigator.
        if (this.stuckTicks < 30 && hasStraightShotTo(level, target)) {
            // Take the navigator out of play and let the MoveControl drive at the player.
            this.m_21573_().m_26573_();
            this.repathCooldown = 0;
            // Drives towards the player's position each tick without pathfinding.
            this.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
        } else {
            if (this.repathCooldown == 0) {
                // Repaths at most every 4 ticks, since a full path search each tick is costly.
                this.m_21573_().m_5624_(target, speed);
                this.repathCooldown = 4;
            }
            // Reapplies the speed every tick so a crouch change takes effect without a repath.
            this.m_21573_().m_26517_(speed);
        }

        // Checked after movement so a grab can start on the tick Verity reaches the player.
        if (this.m_20270_(target) < JUMPSCARE_REACH && this.m_142582_(target)) {
            beginJumpscare(level, target);
        }
    }

    /**
     * Crouches when the feet position, or any of the next {@link #LOOKAHEAD_BLOCKS} blocks towards
     * the player, has too little headroom; stands up again when none do.
     */
    private void updateCrouch(ServerLevel level, ServerPlayer target) {
        BlockPos feet = this.m_20183_();
        boolean duck = mustDuck(level, feet);
        if (!duck) {
            // Peek ahead along the bearing to the player.
            Vec3 to = new Vec3(target.m_20185_() - this.m_20185_(), 0, target.m_20189_() - this.m_20189_());
            // Skips the lookahead when directly on top of the player, where normalize would be
            // undefined.
            if (to.m_82556_() > 1.0E-4) {
                Vec3 dir = to.m_82541_();
                for (int step = 1; step <= LOOKAHEAD_BLOCKS && !duck; step++) {
                    // Steps are rounded to whole blocks: a diagonal direction (0.707, 0.707) gives
                    // offsets (1,1), (1,1), (2,2), so the same block can be tested twice.
                    duck = mustDuck(level, feet.m_7918_((int) Math.round(dir.f_82479_ * step), 0,
                            (int) Math.round(dir.f_82481_ * step)));
                }
            }
        }
        // Writes only on change to avoid needless sync updates.
        if (duck != this.f_19804_.m_135370_(DATA_CROUCHING)) {
            this.f_19804_.m_135381_(DATA_CROUCHING, duck);
        }
    }

    /** Whether a solid block sits in the standing headroom above the given feet position. */
    private static boolean mustDuck(ServerLevel level, BlockPos feet) {
        // A solid block at the feet is a step: measure from the block above it. Two solid
        // blocks stacked are a wall, not a low ceiling.
        BlockPos base = feet;
        if (isSolid(level, base)) {
            base = base.m_7494_();
            if (isSolid(level, base)) return false;
        }
        // Checks STANDING_CLEARANCE blocks upward from base, including base itself; any solid
        // block means duck.
        for (int i = 0; i < STANDING_CLEARANCE; i++) {
            if (isSolid(level, base.m_6630_(i))) return true;
        }
        return false;
    }

    /** Breaks any door blocks in the surrounding box so it can path to the player. */
    private void breakNearbyDoors(ServerLevel level) {
        // Runs on every fifth tick of the entity's age to limit the scan, roughly 11x7x11 blocks.
        if (this.f_19797_ % 5 != 0) return;   // light cadence - not every tick
        BlockPos self = this.m_20183_();
        int r = (int) DOOR_BREAK_RADIUS;
        for (BlockPos p : BlockPos.m_121940_(self.m_7918_(-r, -2, -r), self.m_7918_(r, 4, r))) {
            // Squared block-centre distance against 25 keeps the break area round.
            if (self.m_123331_(p) > DOOR_BREAK_RADIUS * DOOR_BREAK_RADIUS) continue;
            BlockState state = level.m_8055_(p);
            if (state.m_60734_() instanceof DoorBlock) {
                // A door is two blocks; taking the lower half makes the whole door drop either
                // way, and false means no item drops.
                level.m_46961_(p.m_7949_(), false);
            }
        }
    }

    /** A block with a non-empty collision shape. */
    private static boolean isSolid(ServerLevel level, BlockPos pos) {
        // Uses the collision shape, so blocks that can be walked through count as air even if they
        // are full-sized.
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    /**
     * True when the straight line to the player, swept across Verity's width, has no solid block at
     * low, middle or high body height and keeps a floor within {@link #MAX_STEP_DOWN} blocks below.
     * Always false beyond {@link #STRAIGHT_LINE_MAX}.
     */
    private boolean hasStraightShotTo(ServerLevel level, ServerPlayer target) {
        Vec3 from = this.m_20182_();
        Vec3 diff = target.m_20182_().m_82546_(from);
        // Horizontal distance only; a player far above or below still counts as close.
        double dist = diff.m_165924_();
        // Close enough that no sample would be taken; treated as clear.
        if (dist < 0.5) return true;
        if (dist > STRAIGHT_LINE_MAX) return false;
        Vec3 dir = new Vec3(diff.f_82479_, 0, diff.f_82481_).m_82541_();
        // Side offset so it's a swept corridor check covering Verity's body width, not a single ray.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_(this.m_20205_() * 0.5);
        double height = this.m_20206_();
        // Samples every half block along the line at the left edge, centre and right edge of the
        // body.
        for (double d = 0.5; d < dist; d += 0.5) {
            for (double lateral = -1.0; lateral <= 1.0; lateral += 1.0) {
                double x = from.f_82479_ + dir.f_82479_ * d + side.f_82479_ * lateral;
                double z = from.f_82481_ + dir.f_82481_ * d + side.f_82481_ * lateral;
                // Reject if the body is blocked at low, middle or high height.
                for (double yOff : new double[] {0.3, height * 0.5, height - 0.3}) {
                    BlockPos p = BlockPos.m_274561_(x, from.f_82480_ + yOff, z);
                    if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) return false;
                }
                // Require solid ground within a short drop, so the run doesn't step off into air.
                boolean floor = false;
                for (int drop = 1; drop <= MAX_STEP_DOWN && !floor; drop++) {
                    // Checks from 1 to MAX_STEP_DOWN blocks below the starting feet height, not
                    // below each sample, so a floor that rises ahead is judged against the old
                    // height.
                    BlockPos p = BlockPos.m_274561_(x, from.f_82480_ - drop + 0.5, z);
                    floor = !level.m_8055_(p).m_60812_(level, p).m_83281_();
                }
                // A gap deeper than MAX_STEP_DOWN on any lane rules out the straight run.
                if (!floor) return false;
            }
        }
        return true;
    }

    /**
     * Commit to the grab: enters JUMPSCARE, remembers the victim, stands up, faces the victim,
     * clears space for the carry and plays the grab sound.
     */
    private void beginJumpscare(ServerLevel level, ServerPlayer target) {
        setState(State.JUMPSCARE);
        // Reset per grab: struggleUsed is cleared here, so the one-struggle rule applies per
        // jumpscare.
        this.killDelivered = false;
        this.qte = null;
        this.qteFrozen = false;
        this.struggleUsed = false;
        // Set before clearing space so removal during the grab still releases the victim's camera.
        this.victim = new WeakReference<>(target);
        this.m_21573_().m_26573_();
        if (this.f_19804_.m_135370_(DATA_CROUCHING)) {
            this.f_19804_.m_135381_(DATA_CROUCHING, false);
            // Rebuilds the box after standing up so the clear and carry use it.
            this.m_6210_(); // re-size the bounding box now
        }
        // Turn to face the player for the carry.
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        this.m_146922_(yaw);
        this.f_19859_ = yaw;
        this.m_5618_(yaw);
        this.m_5616_(yaw);
        // Make room for the carry.
        clearGrabSpace(level);
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.8F, 0.9F);
    }

    /**
     * Clears the carry space before the grab begins: the box around Verity and a patch ahead of
     * it. Only blocks passing {@link #isClearable} are broken.
     */
    private void clearGrabSpace(ServerLevel level) {
        // Minecraft forward vector: yaw 0 gives (0, 1), i.e. +Z.
        double yawRad = Math.toRadians(this.m_146908_());
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        // A 3x3 column six blocks high from the feet, then a 3x3, five-high patch 1.9 blocks
        // ahead, where the carried body goes.
        clearBox(level, this.m_20183_(), 1, 6);
        clearBox(level, BlockPos.m_274561_(
                this.m_20185_() + fx * 1.9, this.m_20186_(), this.m_20189_() + fz * 1.9), 1, 5);
    }

    private static void clearBox(ServerLevel level, BlockPos centre, int radius, int height) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = 0; dy < height; dy++) {
                    BlockPos p = centre.m_7918_(dx, dy, dz);
                    // false: cleared blocks drop no items.
                    if (isClearable(level, p)) level.m_46961_(p, false);
                }
            }
        }
    }

    private static boolean isClearable(ServerLevel level, BlockPos pos) {
        var state = level.m_8055_(pos);
        // Air and any block with a block entity are left alone, so containers and similar blocks
        // keep their contents.
        if (state.m_60795_() || level.m_7702_(pos) != null) return false;
        // A block that holds fluid is kept, which avoids spilling water or lava into the carry
        // space.
        if (!state.m_60819_().m_76178_()) return false;   // fluids survive
        // Unbreakable blocks (negative destroy speed) stay.
        return state.m_60800_(level, pos) >= 0.0F;
    }

    private void tickJumpscare(ServerLevel level) {
        ServerPlayer held = this.victim == null ? null : this.victim.get();
        // The player-list check catches a relogged player whose old object is still referenced but
        // no longer in the world.
        if (held == null || !held.m_6084_() || held.m_213877_() || held.m_9236_() != level
                || level.m_7654_().m_6846_().m_11259_(held.m_20148_()) != held) {
            // Victim gone, dead, disconnected or in another dimension - end any struggle and curl without a kill.
            if (this.qte != null) {
                // end is called with the held reference even when it may be null.
                this.qte.end(held);
                this.qte = null;
            }
            this.qteFrozen = false;
            setState(State.CURL);
            return;
        }

        this.m_21573_().m_26573_();
        this.m_20334_(0, this.m_20184_().f_82480_, 0);

        // At the grab frame the one-time struggle QTE starts and freezes the jumpscare.
        if (this.stateTicks >= GRAB_TICK && this.qte == null && !this.killDelivered && !this.struggleUsed) {
            this.qteFrozen = true;
            this.struggleUsed = true;
            this.qte = GrabQte.begin(held, QTE_ALLOWED_FAILS);
            ValdeNor.LOGGER.info("[Verity] grab frame reached - struggle started for {}",
                    held.m_36316_().getName());
        }
        if (this.qteFrozen) {
            tickJumpscareStruggle(level, held);
            return;
        }

        Vec3 carry;
        // Through tick 30 the player is held at their own spot while the view tilts from -10 to
        // -45 pitch.
        if (this.stateTicks <= GRAB_TICK) {
            // Before the grab frame: hold the victim in place while the pitch tilts up.
            float t = this.stateTicks / (float) GRAB_TICK;
            hold(held, held.m_20185_(), held.m_20186_(), held.m_20189_(), -10.0F - 35.0F * t);
        } else if (this.stateTicks < JUMPSCARE_TICKS) {
            // The carry: move the victim along the keyframed carry point, relative to Verity's facing.
            carry = carryPoint(this.stateTicks);
            double yawRad = Math.toRadians(this.m_146908_());
            double fx = -Math.sin(yawRad);
            double fz = Math.cos(yawRad);
            // carryPoint returns (0, height, forward), so z is the forward offset and x, always 0,
            // is the sideways offset.
            double forward = carry.f_82481_;
            double right = carry.f_82479_;
            // Rotates the local (forward, right) offset into the world using the forward vector
            // (fx, fz) and its perpendicular.
            double wx = this.m_20185_() + fx * forward - fz * right;
            double wz = this.m_20189_() + fz * forward + fx * right;
            // The pitch tilts further up over the 67 ticks after the grab frame.
            float t = Math.min(1.0F, (this.stateTicks - GRAB_TICK) / 67.0F);
            // Body centre is placed at the carry height, so the feet go half the player's height
            // lower.
            hold(held, wx, this.m_20186_() + carry.f_82480_ - held.m_20206_() * 0.5, wz, -45.0F - 35.0F * t);
        }

        // Send the jumpscare progress to the victim's client.
        float progress = Math.min(1.0F, this.stateTicks / (float) JUMPSCARE_TICKS);
        CameraNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> held),
                new VerityJumpscarePacket(true, progress));

        // Squeeze at the grab frame; kill scream and the lethal hit at the eat tick.
        if (this.stateTicks == GRAB_TICK) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.SQUEEZE.get(),
                    SoundSource.HOSTILE, 1.6F, 0.7F);
        }
        if (this.stateTicks >= EAT_TICK && !this.killDelivered) {
            this.killDelivered = true;
            level.m_6263_(null, held.m_20185_(), held.m_20186_(), held.m_20189_(),
                    ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
            // 1000 damage is far above normal player health, so the hit is meant to kill; the
            // source is a mob attack from this Verity.
            held.m_6469_(level.m_269111_().m_269333_(this), 1000.0F);
        }

        // Runs after the kill check, so the overlay is cleared even if the player died this tick.
        if (this.stateTicks >= JUMPSCARE_TICKS) {
            // Stop overlay
            CameraNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> held),
                    new VerityJumpscarePacket(false, 0));
            setState(State.CURL);
        }
    }

    /**
     * The struggle phase: Verity holds the victim at the grab-frame pose while the QTE runs. A
     * miss plays a squeeze; winning throws the victim free and curls; losing resumes the jumpscare.
     */
    private void tickJumpscareStruggle(ServerLevel level, ServerPlayer held) {
        // Pins stateTicks and backdates the animation start by 30 so the server and client both
        // hold the grab-frame pose for the whole struggle.
        this.stateTicks = GRAB_TICK; // hold the grab-frame pose the whole time
        this.f_19804_.m_135381_(DATA_ANIM_START, (int) (level.m_46467_() - GRAB_TICK));
        Vec3 carry = carryPoint(GRAB_TICK);
        double yawRad = Math.toRadians(this.m_146908_());
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        double wx = this.m_20185_() + fx * carry.f_82481_ - fz * carry.f_82479_;
        double wz = this.m_20189_() + fz * carry.f_82481_ + fx * carry.f_82479_;
        hold(held, wx, this.m_20186_() + carry.f_82480_ - held.m_20206_() * 0.5, wz, -45.0F);

        // Progress stays at the grab frame while the struggle lasts.
        CameraNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> held),
                new VerityJumpscarePacket(true, (float) GRAB_TICK / JUMPSCARE_TICKS));

        this.qte.tick();
        // pollMiss is read once per tick so each miss plays one squeeze.
        if (this.qte.pollMiss()) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.SQUEEZE.get(), SoundSource.HOSTILE, 1.5F, 0.7F);
        }
        if (this.qte.won()) {
            // Struggle won: release the camera, throw the victim back and curl.
            this.qte.end(held);
            this.qte = null;
            this.qteFrozen = false;
            ValdeNor.LOGGER.info("[Verity] struggle won - releasing");
            CameraNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> held),
                    new VerityJumpscarePacket(false, 0));
            // Pushes the player away from Verity's facing and slightly up; hurtMarked makes the
            // server send the new velocity to that client.
            held.m_5997_(-fx * 1.1, 0.5, -fz * 1.1);
            held.f_19864_ = true;
            level.m_6263_(null, held.m_20185_(), held.m_20186_(), held.m_20189_(),
                    ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 1.6F, 1.2F);
            setState(State.CURL);
            return;
        }
        // On a loss qteFrozen clears and the next tick resumes the carry at tick 31, since
        // struggleUsed blocks a new QTE.
        if (this.qte.lost()) {
            // Struggle lost: the jumpscare continues from the grab frame and the kill still lands.
            this.qte.end(held);
            this.qte = null;
            this.qteFrozen = false;
            ValdeNor.LOGGER.info("[Verity] struggle lost - finishing the jumpscare");
            return;
        }
        // Only sent while the struggle continues; won and lost return before this.
        this.qte.send(held);
    }

    /**
     * The carry point at the given tick, linearly interpolated between {@link #CARRY_KEYS};
     * returned as (0, height, forward offset).
     */
    private static Vec3 carryPoint(int tick) {
        float[][] k = CARRY_KEYS;
        // Clamps below the first key; after the last key, 107, the final pose is held.
        if (tick <= k[0][0]) return new Vec3(0, k[0][2], k[0][1]);
        for (int i = 0; i < k.length - 1; i++) {
            if (tick <= k[i + 1][0]) {
                float span = k[i + 1][0] - k[i][0];
                // Guards against a zero-length span between keys. Example: tick 20 lies between
                // keys 13 and 27, so a = 0.5, forward = 0.985 and height 1.235.
                float a = span <= 0 ? 0 : (tick - k[i][0]) / span;
                double fwd = k[i][1] + (k[i + 1][1] - k[i][1]) * a;
                double up = k[i][2] + (k[i + 1][2] - k[i][2]) * a;
                return new Vec3(0, up, fwd);
            }
        }
        float[] last = k[k.length - 1];
        return new Vec3(0, last[2], last[1]);
    }

    /** Teleports the victim to the given point, facing Verity, with an explicit pitch. */
    private void hold(ServerPlayer player, double x, double y, double z, float pitch) {
        double dx = this.m_20185_() - x;
        double dz = this.m_20189_() - z;
        // When the point is on top of Verity the bearing is undefined, so the player faces
        // opposite Verity's yaw.
        float yaw = (dx * dx + dz * dz < 1.0E-4)
                ? this.m_146908_() + 180.0F
                : (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        // Teleports through the connection, which also sets the client's position and view every
        // tick.
        player.f_8906_.m_9774_(x, y, z, yaw, pitch);
    }

    /** Starts the chase theme for this Verity's victim, from the top. No-op if already playing. */
    private void startMusic(ServerLevel level) {
        // The early return keeps a second START from restarting the track.
        if (this.musicPlaying) return;
        this.musicPlaying = true;
        ServerPlayer target = currentTarget(level);
        if (target != null) {
            CameraNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> target),
                    new VerityMusicPacket(VerityMusicPacket.Action.START));
        }
    }

    /** Fades out and stops the chase theme. Idempotent. */
    private void stopMusic(ServerLevel level) {
        if (!this.musicPlaying) return;
        this.musicPlaying = false;
        // Uses the stored target, not currentTarget, so the fade goes to the same player even if
        // they are now ineligible.
        ServerPlayer target = this.chaseTargetUuid == null ? null
                : level.m_7654_().m_6846_().m_11259_(this.chaseTargetUuid);
        if (target != null) {
            CameraNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> target),
                    new VerityMusicPacket(VerityMusicPacket.Action.FADE_OUT));
        }
    }

    /** Vanishes with a particle puff and a sound, and no kill. */
    private void vanish(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123755_,
                this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(), 40, 0.6, 1.2, 0.6, 0.02);
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.TELEPORT_AWAY.get(), SoundSource.HOSTILE, 1.0F, 0.6F);
        // Runs before discard so the target lookup can still use this entity's level.
        stopMusic(level);          // the chase theme fades as it goes
        this.m_146870_();
    }

    /**
     * No ambient or hurt sounds; all audio is played explicitly in the state code.
     */
    @Override
    protected SoundEvent m_7515_() { return null; }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return null; }

    @Override
    public String[] puppetPoses() {
        // Pose names follow enum order, so the index passed to setPuppetPose is a State ordinal.
        State[] values = State.values();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = values[i].name();
        return names;
    }

    @Override
    public void setPuppetPose(int index) {
        State[] values = State.values();
        if (index < 0 || index >= values.length) return;
        // Writes the state directly, not through setState, so stateTicks is not reset and the same
        // pose can be restarted.
        this.f_19804_.m_135381_(DATA_STATE, index);
        // Restart the animation timer so the pose plays from its first frame.
        this.f_19804_.m_135381_(DATA_ANIM_START, (int) this.m_9236_().m_46467_());
    }
}
