/*
 * Runs a hostile mob that stands and watches a player, chases them, then grabs and kills them, all
 * driven from its per-tick override. On the side where the level is a ServerLevel, the tick
 * dispatches on the private phase to one handler per phase, and handlers move between phases
 * through beginChase, beginKill, backToWatch and dissolve, which reset the shared counters. Only
 * the synced animation state reaches the other side, where the tick just counts how long the
 * current state has lasted. spawnWatching claims the per-player singleton, and the removal
 * override releases it.
 */
package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Puppetable;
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
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

/**
 * The Obelisk: a hunter that first watches a player, then chases them. Three phases:
 *
 * <ul>
 *   <li><b>WATCH</b> — stands still facing its target, breathing. A player coming within
 *       {@code PROXIMITY_TRIGGER} blocks starts the chase; after {@code WATCH_TIMEOUT_TICKS} of watching
 *       it dissolves.</li>
 *   <li><b>CHASE</b> — runs straight at the player when the way is clear, claws through blocks standing in
 *       the line, and otherwise follows ground navigation. Losing sight for {@code LOSE_SIGHT_TICKS} drops
 *       it back into WATCH.</li>
 *   <li><b>KILL</b> — holds the player in front of itself, deals one heavy hit, then dissolves.</li>
 * </ul>
 *
 * Only one Obelisk exists per player at a time.
 */
public class ObeliskEntity extends Monster implements Puppetable {

    /**
     * The ordinals of AnimState are what get synced and stored, and getAnimState and setPuppetPose
     * index values() directly, so reordering these constants changes the meaning of every stored
     * integer.
     */
    public enum AnimState { WATCH, RUN, KILL }
    /**
     * Phase is server-side only and never synced; CHASE is shown to watchers as AnimState.RUN.
     */
    private enum Phase { WATCH, CHASE, KILL }

    /**
     * Shared by every instance and keyed by player UUID: spawnWatching claims an entry and the
     * removal override releases it.
     */
    private static final PlayerSingleton<ObeliskEntity> SINGLETON = new PlayerSingleton<>();
    /**
     * Set only by spawnWatching, so an Obelisk built any other way releases nothing when removed.
     */
    private UUID claimedForPlayer;
    /**
     * Holds an AnimState ordinal; m_8097_ registers it with WATCH as the default.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIM_STATE =
            SynchedEntityData.m_135353_(ObeliskEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Compared with <=, so a target exactly 12.0 blocks away already starts the chase.
     */
    private static final double PROXIMITY_TRIGGER = 12.0;
    /** Lose sight this long mid-chase → drop back into WATCH. */
    private static final int LOSE_SIGHT_TICKS = 100;
    /** Four minutes of watching and it dissolves. */
    private static final int WATCH_TIMEOUT_TICKS = 4800;

    /**
     * Used both for the direct move toward the target and for navigation.
     */
    private static final double CHASE_SPEED = 1.1;
    /** A line longer than this is never walked straight. */
    private static final double STRAIGHT_LINE_MAX = 40.0;
    /** Deepest drop under the line that still counts as walkable floor. */
    private static final int MAX_STEP_DOWN = 3;

    /**
     * The check is strictly less than 3.0 and also needs line of sight.
     */
    private static final double KILL_REACH = 3.0;
    /**
     * The victim takes the hit on tick 26, and dissolve follows on the first tick where killTicks
     * exceeds 40, which is tick 41.
     */
    private static final int KILL_HOLD_TICKS = 20 * 2;
    /**
     * The victim is held in place on ticks 1 to 25, and the single hit lands on tick 26.
     */
    private static final int KILL_DAMAGE_TICK = 26;
    private static final float KILL_DAMAGE = 30.0F;
    /** Ticks to claw through one block. */
    private static final int DIG_TICKS_PER_BLOCK = 8;
    /** It won't dig holes forever chasing one player. */
    private static final int MAX_BLOCKS_PER_CHASE = 24;

    private Phase phase = Phase.WATCH;
    /**
     * Counts watch ticks for both the breathing loop and the timeout; only backToWatch resets it,
     * and beginChase leaves it as it is.
     */
    private int watchTicks;
    private int loseSightTicks;
    /**
     * Set at spawn and replaced when WATCH re-acquires a nearer player; currentTarget resolves it
     * again on every tick.
     */
    private UUID chaseTargetUuid;
    /**
     * A repath sets this to 4, and it then counts down over four ticks, so a path is recomputed
     * every fifth tick; a straight dash zeroes it so the next blocked tick repaths at once.
     */
    private int repathCooldown;

    // -- digging (a block standing between it and its quarry) --
    private BlockPos digTarget;
    /**
     * Counts up to DIG_TICKS_PER_BLOCK for the current digTarget and is cleared whenever digTarget
     * is cleared.
     */
    private int digTicks;
    /**
     * Reset only in beginChase, so each chase gets a fresh budget of 24 blocks, and a return to
     * WATCH does not refill it.
     */
    private int blocksDugThisChase;

    // -- kill --
    private int killTicks;
    /**
     * Makes the tick-26 hit fire once even though the later ticks also fall past KILL_DAMAGE_TICK.
     */
    private boolean killDamageDealt;
    /**
     * A weak reference, so the held player object is not kept reachable by the mob; a cleared
     * reference makes tickKill dissolve.
     */
    private WeakReference<ServerPlayer> killVictim;

    /**
     * Starts as null, so the first state seen counts as a change and the counter restarts at 0.
     */
    private AnimState clientLastState;
    private int clientAnimTicks;

    public ObeliskEntity(EntityType<? extends ObeliskEntity> type, Level level) {
        super(type, level);
        // Passes 0.0F for WATER and WATER_BORDER to m_21441_, the same call m_8099_ makes for
        // closed wooden doors.
        this.m_21441_(BlockPathTypes.WATER, 0.0F);
        this.m_21441_(BlockPathTypes.WATER_BORDER, 0.0F);
        // Steps up 1.5 blocks without jumping.
        this.m_274367_(1.5f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22277_, 48.0);
    }

    /**
     * Registers OpenDoorGoal at priority 1 and, when navigation is a GroundPathNavigation, sets
     * its m_26477_ flag to true.
     */
    @Override
    protected void m_8099_() {
        // Open doors instead of being stopped by them.
        this.f_21345_.m_25352_(1, new OpenDoorGoal(this, true));
        if (this.m_21573_() instanceof GroundPathNavigation ground) {
            ground.m_26477_(true);
        }
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0F);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // super runs first so the base entity's data is defined before this accessor is added.
        this.f_19804_.m_135372_(DATA_ANIM_STATE, AnimState.WATCH.ordinal());
    }

    public AnimState getAnimState() {
        // Indexes values() with the stored ordinal; setAnimState and setPuppetPose only ever write
        // indices inside that range.
        return AnimState.values()[this.f_19804_.m_135370_(DATA_ANIM_STATE)];
    }

    private void setAnimState(AnimState state) {
        // Writes only on an actual change, so calling this every tick does not resend the same
        // value.
        if (getAnimState() != state) this.f_19804_.m_135381_(DATA_ANIM_STATE, state.ordinal());
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Immune to all damage outside this one tag.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        return false;
    }

    @Override
    public boolean m_6785_(double distSqr) {
        // Returns false whatever distance is passed in.
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Releases only on the server side, only when the reason's m_146965_ check holds, and only
        // for an instance that spawnWatching claimed.
        if (!this.m_9236_().m_5776_() && reason.m_146965_() && claimedForPlayer != null) {
            SINGLETON.release(claimedForPlayer);
        }
        super.m_142687_(reason);
    }

    // -- Lifecycle -----------------------------------------------------------

    public static boolean canSpawnSingleton(UUID player) {
        // Asks the shared singleton whether this player UUID has no live Obelisk claimed.
        return SINGLETON.canSpawnFor(player);
    }

    /**
     * Sets the target and facing before adding the mob to the level, and claims the singleton only
     * after it is added; this is the only place claimedForPlayer is set.
     */
    public static ObeliskEntity spawnWatching(ServerLevel level, double x, double y, double z, ServerPlayer target) {
        ObeliskEntity obelisk = new ObeliskEntity(ModEntityTypes.OBELISK.get(), level);
        obelisk.m_6034_(x, y, z);
        obelisk.chaseTargetUuid = target.m_20148_();
        obelisk.faceTowards(target.m_20185_(), target.m_20189_());
        level.m_7967_(obelisk);
        // Once spawned it stays spawned: no despawning mid-hunt.
        obelisk.m_21530_();
        obelisk.claimedForPlayer = target.m_20148_();
        SINGLETON.claim(target.m_20148_(), obelisk);
        return obelisk;
    }

    private void faceTowards(double x, double z) {
        double dx = x - this.m_20185_();
        double dz = z - this.m_20189_();
        // Converts atan2 into the entity's yaw convention: a target straight along +z gives atan2
        // = 90°, so yaw = 0, and a target along +x gives yaw = -90.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.m_146922_(yaw);
        // Setting the previous-yaw field and the body and head rotations together keeps the first
        // rendered frame from turning in from an older angle.
        this.f_19859_ = yaw;
        this.m_5618_(yaw);
        this.m_5616_(yaw);
        this.f_20886_ = yaw;
    }

    // -- Tick ----------------------------------------------------------------

    @Override
    public void m_8119_() {
        // A puppeted Obelisk on the server skips the whole tick, base behaviour included, so the
        // pose set through setPuppetPose is not overwritten by phase logic.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) return;
        super.m_8119_();

        // On this side only the synced state is read, and the counter restarts at 0 on each
        // change, so getClientAnimTicks reports how long the current state has lasted.
        if (this.m_9236_().m_5776_()) {
            AnimState now = getAnimState();
            if (now != clientLastState) {
                clientLastState = now;
                clientAnimTicks = 0;
            } else {
                clientAnimTicks++;
            }
            return;
        }
        // Also stops when m_6084_ is false, so no phase logic runs for this mob in that case.
        if (!(this.m_9236_() instanceof ServerLevel level) || !this.m_6084_()) return;

        serverTick(level);
    }

    public int getClientAnimTicks() {
        return clientAnimTicks;
    }

    private void serverTick(ServerLevel level) {
        switch (phase) {
            case WATCH -> tickWatch(level);
            case CHASE -> tickChase(level);
            case KILL -> tickKill(level);
        }
    }

    // -- WATCH ---------------------------------------------------------------

    private void tickWatch(ServerLevel level) {
        setAnimState(AnimState.WATCH);
        // Navigation is stopped on every watch tick, which keeps the mob standing still while it
        // faces its target.
        this.m_21573_().m_26573_();

        ServerPlayer target = currentTarget();
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()) {
            // Re-acquire a target if the original left.
            Player nearest = level.m_45930_(this, 24.0);
            if (nearest instanceof ServerPlayer sp && !sp.m_7500_() && !sp.m_5833_()) {
                target = sp;
                chaseTargetUuid = sp.m_20148_();
            } else {
                target = null;
            }
        }

        if (target != null) {
            this.faceTowards(target.m_20185_(), target.m_20189_());
            this.m_21563_().m_24960_(target, 90.0F, 90.0F);

            // Heavy breathing, on a loop, while it watches.
            if (watchTicks % 90 == 20) {
                level.m_6263_(null, this.m_20185_(), this.m_20186_() + 4.0, this.m_20189_(),
                        ModSounds.BREATHING.get(), SoundSource.HOSTILE, 1.1F, 0.55F);
            }

            if (this.m_20270_(target) <= PROXIMITY_TRIGGER) {
                beginChase(level, target);
                return;
            }
        }

        // Increments even on ticks with no target, so an Obelisk left alone still times out.
        watchTicks++;
        if (watchTicks >= WATCH_TIMEOUT_TICKS) {
            dissolve(level);
        }
    }

    // -- CHASE ---------------------------------------------------------------

    private void beginChase(ServerLevel level, ServerPlayer target) {
        // Clears dig state, the dig budget and the repath cooldown so a new chase starts fresh;
        // the scream sounds once at its feet.
        phase = Phase.CHASE;
        chaseTargetUuid = target.m_20148_();
        loseSightTicks = 0;
        digTarget = null;
        digTicks = 0;
        blocksDugThisChase = 0;
        repathCooldown = 0;
        this.m_21573_().m_26573_();
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.CHASE_SCREAM.get(), SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    private void tickChase(ServerLevel level) {
        ServerPlayer target = currentTarget();
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()) {
            // A target that goes missing or invalid sends it back to WATCH rather than dissolving
            // it, so WATCH can re-acquire a player or time out.
            backToWatch();
            return;
        }

        boolean sees = this.m_142582_(target);
        if (sees) {
            loseSightTicks = 0;
        } else if (++loseSightTicks > LOSE_SIGHT_TICKS) {
            backToWatch();
            return;
        }

        // A dig in progress takes priority over the kill check and movement, but losing sight
        // still ends it through the check above.
        if (digTarget != null) {
            // Mid-dig: claw at the block until it breaks.
            tickDig(level);
            return;
        }

        setAnimState(AnimState.RUN);
        this.m_21563_().m_24960_(target, 90.0F, 90.0F);

        // Both conditions must hold, so a player within reach behind a wall does not trigger the
        // grab.
        if (this.m_20270_(target) < KILL_REACH && sees) {
            beginKill(level, target);
            return;
        }

        // Clear bee-line with floor under it: run straight at the target.
        if (hasStraightShotTo(level, target)) {
            this.m_21573_().m_26573_();
            repathCooldown = 0;
            this.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), CHASE_SPEED);
            return;
        }

        // The way is blocked by real blocks (a wall in the way): take a swipe at what stands between.
        BlockPos blocking = blocksDugThisChase < MAX_BLOCKS_PER_CHASE ? findBlockingBlock(level, target) : null;
        if (blocking != null) {
            digTarget = blocking;
            digTicks = 0;
            this.m_21573_().m_26573_();
            return;
        }

        if (repathCooldown > 0) {
            repathCooldown--;
        } else {
            this.m_21573_().m_5624_(target, CHASE_SPEED);
            repathCooldown = 4;
        }
        // CHASE_SPEED is applied to navigation through m_26517_ on every tick, including the ticks
        // between repaths.
        this.m_21573_().m_26517_(CHASE_SPEED);
    }

    private void tickDig(ServerLevel level) {
        // Rechecked on every dig tick, so a block that is removed or changes under it ends the dig
        // without counting against the budget.
        if (!isBreakable(level, digTarget)) {
            digTarget = null;
            digTicks = 0;
            return;
        }
        // Face the block being broken.
        this.m_21563_().m_24946_(digTarget.m_123341_() + 0.5, digTarget.m_123342_() + 0.5, digTarget.m_123343_() + 0.5);
        digTicks++;
        // The break sound of the block plays on digTicks 1, 4 and 7, and on tick 8 the block is
        // broken through m_46961_ with false.
        if (digTicks % 3 == 1) {
            BlockState state = level.m_8055_(digTarget);
            SoundType sound = state.m_60827_();
            level.m_5594_(null, digTarget, sound.m_56778_(), SoundSource.HOSTILE,
                    sound.m_56773_() * 1.4F, sound.m_56774_() * 0.8F);
        }
        if (digTicks >= DIG_TICKS_PER_BLOCK) {
            level.m_46961_(digTarget, false);
            blocksDugThisChase++;
            digTarget = null;
            digTicks = 0;
        }
    }

    /** A solid block standing in its straight line to the target, if it can be clawed through. */
    private BlockPos findBlockingBlock(ServerLevel level, ServerPlayer target) {
        // Walks the flattened line in 1-block steps up to 5 blocks: a target 3.5 blocks away
        // samples d = 1, 2, 3, and one less than a block away samples nothing and returns null.
        Vec3 from = this.m_20182_();
        Vec3 to = new Vec3(target.m_20185_(), 0.0, target.m_20189_());
        Vec3 flatFrom = new Vec3(from.f_82479_, 0.0, from.f_82481_);
        Vec3 delta = to.m_82546_(flatFrom);
        // A target almost straight above or below leaves no horizontal direction, so there is
        // nothing to dig toward.
        if (delta.m_82556_() < 1.0E-4) return null;
        Vec3 dir = delta.m_82541_();
        double reach = Math.min(delta.m_165924_(), 5.0);
        double feetY = from.f_82480_;
        double height = this.m_20206_();
        for (double d = 1.0; d <= reach; d += 1.0) {
            double x = from.f_82479_ + dir.f_82479_ * d;
            double z = from.f_82481_ + dir.f_82481_ * d;
            for (double h : new double[]{0.3, height * 0.5, height - 0.3}) {
                BlockPos pos = BlockPos.m_274561_(x, feetY + h, z);
                BlockState state = level.m_8055_(pos);
                // Blocks with an empty collision shape are passed over, so only things that
                // actually block movement get dug.
                if (state.m_60812_(level, pos).m_83281_()) continue;
                if (!isBreakable(level, pos)) continue;
                return pos;
            }
        }
        return null;
    }

    /** Not air, no block entity, no fluid and not unbreakable — the only things an Obelisk will claw at. */
    private static boolean isBreakable(ServerLevel level, BlockPos pos) {
        // Used both when a block is chosen and on every dig tick; a negative m_60800_ value rules
        // the block out.
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_()
                && level.m_7702_(pos) == null
                && state.m_60819_().m_76178_()
                && state.m_60800_(level, pos) >= 0.0F;
    }

    /**
     * Whether a dash straight at {@code target} is safe by eye: every point along the bee-line, across the
     * width of its body, has body room and a floor within a small step-down under it. Anything else stays on
     * navigation.
     */
    private boolean hasStraightShotTo(ServerLevel level, ServerPlayer target) {
        Vec3 from = this.m_20182_();
        Vec3 to = target.m_20182_();
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_165924_();
        // Closer than half a block counts as a clear shot without sampling, and lines over 40
        // blocks are left to navigation.
        if (length < 0.5) return true;
        if (length > STRAIGHT_LINE_MAX) return false;

        Vec3 dir = new Vec3(delta.f_82479_, 0.0, delta.f_82481_).m_82541_();
        // Half the body width, perpendicular to the direction, so lanes -1, 0 and 1 test the left
        // edge, the centre and the right edge.
        Vec3 side = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_).m_82490_(this.m_20205_() * 0.5);
        double feetY = from.f_82480_;
        double height = this.m_20206_();
        // Samples every 0.5 blocks short of the target: a 2.0-block line checks d = 0.5, 1.0 and
        // 1.5 across 3 lanes, which is 9 columns.
        for (double d = 0.5; d < length; d += 0.5) {
            for (int lane = -1; lane <= 1; lane++) {
                double x = from.f_82479_ + dir.f_82479_ * d + side.f_82479_ * lane;
                double z = from.f_82481_ + dir.f_82481_ * d + side.f_82481_ * lane;
                // Head and body room along the path (this lane).
                for (double h : new double[]{0.3, height * 0.5, height - 0.3}) {
                    BlockPos pos = BlockPos.m_274561_(x, feetY + h, z);
                    if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) return false;
                }
                // A walkable floor under this lane within the step-down allowance.
                boolean foot = false;
                for (int drop = 1; drop <= MAX_STEP_DOWN; drop++) {
                    // The +0.5 lands each sample inside the block below: with feet at Y 64.0, drop
                    // 1 samples 63.5, which is block 63.
                    BlockPos below = BlockPos.m_274561_(x, feetY - drop + 0.5, z);
                    if (!level.m_8055_(below).m_60812_(level, below).m_83281_()) {
                        foot = true;
                        break;
                    }
                }
                if (!foot) return false;
            }
        }
        return true;
    }

    // -- KILL ----------------------------------------------------------------

    private void beginKill(ServerLevel level, ServerPlayer target) {
        phase = Phase.KILL;
        killTicks = 0;
        killDamageDealt = false;
        killVictim = new WeakReference<>(target);
        this.m_21573_().m_26573_();
        setAnimState(AnimState.KILL);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.8F, 0.7F);
    }

    private void tickKill(ServerLevel level) {
        ServerPlayer victim = killVictim == null ? null : killVictim.get();
        // Dissolves if the victim is gone, no longer passes m_6084_, fails m_213877_, or the
        // player list now returns a different object for that UUID.
        if (victim == null || !victim.m_6084_() || victim.m_213877_()
                || (level.m_7654_()).m_6846_().m_11259_(victim.m_20148_()) != victim) {
            dissolve(level);
            return;
        }

        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(victim, 90.0F, 90.0F);

        killTicks++;
        if (killTicks < KILL_DAMAGE_TICK) {
            double yaw = Math.toRadians(this.m_146908_());
            // With yaw 0 this vector is (0, 0, 1), matching faceTowards, so the victim is placed
            // 1.4 blocks in front of the Obelisk.
            Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
            Vec3 hold = this.m_20182_().m_82549_(forward.m_82490_(1.4));
            // Repositions the victim each tick at the Obelisk's own Y, turned 180 degrees to face
            // it, with a pitch of 10.
            victim.f_8906_.m_9774_(hold.f_82479_, this.m_20186_(), hold.f_82481_, this.m_146908_() + 180.0F, 10.0F);
        } else if (!killDamageDealt) {
            killDamageDealt = true;
            victim.m_6469_(level.m_269111_().m_269333_(this), KILL_DAMAGE);
            level.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 2.0F, 0.8F);
        } else if (killTicks > KILL_HOLD_TICKS) {
            dissolve(level);
        }
    }

    // -- shared --------------------------------------------------------------

    private ServerPlayer currentTarget() {
        // Resolved through the server's player list on each call, so an offline player yields
        // null.
        if (chaseTargetUuid == null || !(this.m_9236_() instanceof ServerLevel level)) return null;
        return level.m_7654_().m_6846_().m_11259_(chaseTargetUuid);
    }

    /**
     * Keeps chaseTargetUuid and the dig budget but restarts watchTicks, so the four-minute timeout
     * counts again from zero.
     */
    private void backToWatch() {
        phase = Phase.WATCH;
        watchTicks = 0;
        digTarget = null;
        digTicks = 0;
        this.m_21573_().m_26573_();
    }

    private void dissolve(ServerLevel level) {
        // Emits 30 particles at mid-height around the body before m_146870_ is called.
        level.m_8767_(ParticleTypes.f_123755_,
                this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 30, 0.5, 1.2, 0.5, 0.02);
        this.m_146870_();
    }

    // -- Puppetable ----------------------------------------------------------

    @Override
    public String[] puppetPoses() {
        // Names follow ordinal order, so a name's position here is the index that setPuppetPose
        // accepts.
        AnimState[] values = AnimState.values();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = values[i].name();
        return names;
    }

    @Override
    public void setPuppetPose(int index) {
        AnimState[] values = AnimState.values();
        // Writes the ordinal directly instead of going through setAnimState, and silently ignores
        // any index outside the enum.
        if (index >= 0 && index < values.length) this.f_19804_.m_135381_(DATA_ANIM_STATE, index);
    }
}
