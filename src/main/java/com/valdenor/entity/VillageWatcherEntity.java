package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.sound.ModSounds;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

/**
 * The Watcher. It roams the area around a centre point, and when a player
 * in range gets it in sight it doesn't charge: it counts the seconds out
 * loud in the player's action bar ("I'M COMING IN 3"), and only after the
 * count does it come running. It stands on water and opens wooden doors.
 *
 * <ul>
 *   <li><b>One and only.</b> A static flag caps {@link #spawn} at a single
 *       Watcher per server; it is healed lazily against an instance that
 *       has been removed or is gone.</li>
 *   <li><b>It plays fair.</b> A three-second warning, then a pursuit that
 *       ends once the target has been out of sight for 7 seconds.</li>
 * </ul>
 *
 * <p>Movement is driven directly from the server tick by a waypoint walker
 * rather than by AI goals.</p>
 */
public class VillageWatcherEntity extends Monster {

    /** The singleton flag: true while a Watcher is alive on this server. */
    private static final AtomicBoolean ALIVE = new AtomicBoolean(false);

    /** The Watcher the flag describes — lets the lazy heal ask "still real?". */
    private static WeakReference<VillageWatcherEntity> currentInstance;

    private static final double ROAM_RADIUS = 26.0;
    private static final double DETECT_RANGE = 14.0;      // sight range while roaming
    private static final double STRIKE_RANGE = 2.2;
    private static final float  STRIKE_DAMAGE = 6.0f;     // 3 hearts
    private static final int    STRIKE_COOLDOWN_TICKS = 20;
    private static final int    LOSE_SIGHT_TICKS = 140;   // 7s unseen → give up
    private static final int    WARNING_TICKS = 60;       // the 3-second announcement
    private static final int    WAYPOINT_INTERVAL_TICKS = 160; // 8s
    private static final int    REPATH_INTERVAL_TICKS = 4;

    private static final double ROAM_SPEED = 1.0;
    private static final double CHASE_SPEED = 1.15;

    // ---- state (server-side only) ----
    private BlockPos center = BlockPos.f_121853_;
    private int waypointCooldown;
    private int strikeCooldown;
    private UUID warningTargetId;
    private int warningTicksLeft;
    private int lastAnnouncedSecond;
    private UUID chaseTargetId;
    private int ticksUnseen;
    private int repathCooldown;
    /**
     * When set, waypoints are placed at this fixed height instead of on the
     * heightmap surface. {@code Integer.MIN_VALUE} is the unset sentinel.
     */
    private int fixedGroundY = Integer.MIN_VALUE;

    public VillageWatcherEntity(EntityType<? extends VillageWatcherEntity> type, Level level) {
        super(type, level);
        this.m_20225_(true);
        this.m_274367_(1.25f);
        // Water is no obstacle to its pathing.
        this.m_21441_(BlockPathTypes.WATER, 0.0f);
    }

    @Override
    public boolean m_203441_(FluidState fluid) {
        return fluid.m_205070_(FluidTags.f_13131_); // water is never a barrier
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0)        // 20 hearts
                .m_22268_(Attributes.f_22279_, 0.24)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    // ---- singleton lifecycle -------------------------------------------------

    public static boolean canSpawnSingleton() {
        healSingletonFlagIfStale();
        return !ALIVE.get();
    }

    /**
     * Clears the singleton flag if its instance no longer exists or has been
     * removed, so a stale flag can't block spawning forever. Called by
     * {@link #canSpawnSingleton()}.
     */
    public static void healSingletonFlagIfStale() {
        if (!ALIVE.get()) return;
        WeakReference<VillageWatcherEntity> ref = currentInstance;
        VillageWatcherEntity instance = ref == null ? null : ref.get();
        // The weak reference lets a collected instance read as null, so a lost Watcher cannot hold
        // the flag forever.
        if (instance == null || instance.m_213877_()) ALIVE.set(false);
    }

    /** Its only goal: it can open wooden doors. */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new OpenDoorGoal(this, true));
        if (this.m_21573_() instanceof GroundPathNavigation nav) nav.m_26477_(true);
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0f);
    }

    /** It never despawns for being far from players. */
    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Returning false keeps it loaded however far players go, which the single-Watcher flag
        // depends on.
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return null; // the named cues (announcement + scream) do all of its talking
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage carrying this tag can hurt it.
        return source.m_269533_(DamageTypeTags.f_268738_) ? super.m_6469_(source, amount) : false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Only removals that count as destroyed free the flag; other removals leave it set, and
        // the stale-flag heal covers those later.
        if (!this.m_9236_().m_5776_() && reason.m_146965_()) ALIVE.set(false);
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("WatcherCenter", center.m_121878_());
        tag.m_128405_("WatcherGroundY", fixedGroundY);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("WatcherCenter")) center = BlockPos.m_122022_(tag.m_128454_("WatcherCenter"));
        if (tag.m_128441_("WatcherGroundY")) fixedGroundY = tag.m_128451_("WatcherGroundY");
    }

    // ---- entry points --------------------------------------------------------

    /** Spawns the singleton Watcher at the centre; returns null if one already exists. */
    public static VillageWatcherEntity spawn(ServerLevel level, BlockPos center) {
        // Checking and then setting the flag are separate steps, so two calls that overlap could
        // both get past this check.
        if (!canSpawnSingleton()) return null;
        VillageWatcherEntity watcher = spawnFree(level, center, Integer.MIN_VALUE);
        // The flag is set after spawnFree returns, so an entity that was added is always the one
        // tracked.
        ALIVE.set(true);
        currentInstance = new WeakReference<>(watcher);
        return watcher;
    }

    /**
     * Spawns one watcher WITHOUT taking the singleton flag — the caller owns
     * what "one" means. A {@code groundY} other than {@code Integer.MIN_VALUE}
     * fixes the height of its waypoints.
     */
    public static VillageWatcherEntity spawnFree(ServerLevel level, BlockPos center, int groundY) {
        VillageWatcherEntity watcher = new VillageWatcherEntity(ModEntityTypes.VILLAGE_WATCHER.get(), level);
        // The centre is stored as an immutable copy, so a mutable position passed in can't shift
        // the roam box later.
        watcher.center = center.m_7949_();
        watcher.fixedGroundY = groundY;
        BlockPos spot = watcher.pickWaypoint(level);
        // Adding 0.5 places it in the middle of the block, not on its corner.
        watcher.m_6034_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        level.m_7967_(watcher);
        return watcher;
    }

    @Override
    public void m_8119_() {
        // While a puppeteer drives it, PuppetControl owns its movement;
        // ticking is skipped wholesale so serverTick doesn't repath it.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) return;
        super.m_8119_();
        // The alive check keeps a dying Watcher from starting warnings or strikes.
        if (this.m_9236_() instanceof ServerLevel sl && this.m_6084_()) serverTick(sl);
    }

    private void serverTick(ServerLevel level) {
        if (strikeCooldown > 0) strikeCooldown--;

        // Mid-warning: it stands and counts down until that resolves.
        if (warningTargetId != null) { tickWarning(level); return; }

        ServerPlayer target = chaseTargetId == null ? null
                : level.m_7654_().m_6846_().m_11259_(chaseTargetId);
        boolean validTarget = target != null && target.m_6084_()
                && !target.m_5833_() && !target.m_7500_();
        if (!validTarget) { chaseTargetId = null; roam(level); return; }

        chase(level, target);
    }

    private void roam(ServerLevel level) {
        // A new waypoint is picked when the 8-second timer runs out or when navigation finishes
        // early, whichever is first.
        if (--waypointCooldown <= 0 || this.m_21573_().m_26571_()) {
            waypointCooldown = WAYPOINT_INTERVAL_TICKS;
            BlockPos wp = pickWaypoint(level);
            this.m_21573_().m_26519_(wp.m_123341_() + 0.5, wp.m_123342_(), wp.m_123343_() + 0.5, ROAM_SPEED);
        }
        List<ServerPlayer> nearby = level.m_8795_(
                p -> !p.m_5833_() && !p.m_7500_() && p.m_6084_() && p.m_20270_(this) <= DETECT_RANGE);
        for (ServerPlayer player : nearby) {
            // The first nearby player with line of sight to the Watcher starts the warning; any
            // others are ignored.
            if (player.m_142582_(this)) { startWarning(level, player); return; }
        }
    }

    private void startWarning(ServerLevel level, ServerPlayer target) {
        warningTargetId = target.m_20148_();
        warningTicksLeft = WARNING_TICKS;
        // A value of -1 can never equal a computed second, so the first warning tick always
        // announces.
        lastAnnouncedSecond = -1;
        // Stopping navigation means it stays put for the whole count.
        this.m_21573_().m_26573_(); // it stands, and counts
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.CHASE_STARTED.get(), SoundSource.HOSTILE, 1.5f, 1.0f);
    }

    private void tickWarning(ServerLevel level) {
        ServerPlayer target = level.m_7654_().m_6846_().m_11259_(warningTargetId);
        if (target == null || !target.m_6084_() || target.m_5833_() || target.m_7500_()) {
            // Clearing the warning without setting a chase target sends the Watcher back to
            // roaming on the next tick.
            warningTargetId = null; // the target is gone or no longer valid
            return;
        }
        // Rounds the ticks left up to whole seconds, so 60..41 ticks show 3, 40..21 show 2 and
        // 20..1 show 1; "0" is never shown.
        int second = (warningTicksLeft + 19) / 20;
        // The message is sent only when the second changes, so each number goes out once rather
        // than every tick.
        if (second != lastAnnouncedSecond) {
            lastAnnouncedSecond = second;
            target.m_5661_(Component.m_237113_("I'M COMING IN " + second)
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
        // The decrement comes after the announcement, so the last "1" is shown on the tick the
        // count runs out.
        if (--warningTicksLeft <= 0) {
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
            // The warning is cleared before chasing starts, so the next serverTick takes the chase
            // branch instead of counting again.
            warningTargetId = null;
            startChasing(target);
        }
    }

    private void startChasing(ServerPlayer target) {
        chaseTargetId = target.m_20148_();
        ticksUnseen = 0;
    }

    private void chase(ServerLevel level, ServerPlayer target) {
        // The target counts as seen while within range and it has line of
        // sight to the Watcher; being unseen for LOSE_SIGHT_TICKS ends the chase.
        boolean seen = this.m_20270_(target) <= DETECT_RANGE + 7 && target.m_142582_(this);
        if (seen) ticksUnseen = 0;
        else if (++ticksUnseen >= LOSE_SIGHT_TICKS) {
            chaseTargetId = null;
            this.m_21573_().m_26573_();
            return;
        }

        // The path to the target is rebuilt only every 4 ticks; setSpeed below still runs every
        // tick.
        if (--repathCooldown <= 0) {
            repathCooldown = REPATH_INTERVAL_TICKS;
            this.m_21573_().m_5624_(target, CHASE_SPEED);
        }
        this.m_21573_().m_26517_(CHASE_SPEED);

        // Striking needs the same sight check as the chase, so it can't hit through walls even
        // when within 2.2 blocks.
        if (strikeCooldown <= 0 && seen && this.m_20270_(target) <= STRIKE_RANGE) strike(level, target);
    }

    private void strike(ServerLevel level, ServerPlayer target) {
        target.m_6469_(level.m_269111_().m_269333_(this), STRIKE_DAMAGE);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.SQUEEZE.get(), SoundSource.HOSTILE, 1.0f, 0.8f);
        // At 20 ticks between strikes, a target in reach takes at most 6 damage per second.
        strikeCooldown = STRIKE_COOLDOWN_TICKS;
    }

    /**
     * A clear position inside the roam box around {@link #center}: on the
     * heightmap surface, or at {@link #fixedGroundY} with headroom above when
     * that is set. Twenty tries, then the centre as last resort.
     */
    private BlockPos pickWaypoint(ServerLevel level) {
        // A span of 52 with an offset of 26 gives x and z from centre-26 up to centre+25.
        int span = (int) (ROAM_RADIUS * 2);
        for (int attempt = 0; attempt < 20; attempt++) {
            int x = center.m_123341_() + level.m_213780_().m_188503_(span) - (int) ROAM_RADIUS;
            int z = center.m_123343_() + level.m_213780_().m_188503_(span) - (int) ROAM_RADIUS;
            // fixedGroundY == MIN_VALUE : the heightmap surface.
            // fixedGroundY set : that height, and the block above must be clear too.
            int y = fixedGroundY != Integer.MIN_VALUE
                    ? fixedGroundY
                    : level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // When the heightmap is used, only the block itself is checked; the headroom block is
            // checked only at a fixed height.
            if (isClear(level, pos) && (fixedGroundY == Integer.MIN_VALUE || isClear(level, pos.m_7494_()))) {
                return pos;
            }
        }
        // After 20 failed tries the centre itself is returned unchecked.
        return center;
    }

    /** True if the block at {@code pos} has no collision shape. */
    private static boolean isClear(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }
}
