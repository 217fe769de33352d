package com.valdenor.entity;

import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.sound.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

/**
 * The Leaner: a tall, silent figure that peeks at a player from behind cover.
 * It starts the corner music once the player looks at it, leaves on its own
 * after a while, and if the player comes too close while seeing it, it
 * vanishes on Day 1 and turns into a Butler from Day 2 on.
 */
public class LeanerEntity extends Monster {

    /**
     * At most one Leaner per player. The claim is taken right after spawning
     * and released when the Leaner is removed for good.
     */
    private static final PlayerSingleton<LeanerEntity> SINGLETON = new PlayerSingleton<>();

    /** The player this Leaner is bound to (null if it was not spawned through the peek). */
    private java.util.UUID claimedForPlayer;

    /* ---- synced render data ---- */

    /** Lean angle in degrees. */
    private static final EntityDataAccessor<Float> DATA_LEAN =
            SynchedEntityData.m_135353_(LeanerEntity.class, EntityDataSerializers.f_135029_);

    /** True when peeking out on the mirrored side. */
    private static final EntityDataAccessor<Boolean> DATA_MIRROR =
            SynchedEntityData.m_135353_(LeanerEntity.class, EntityDataSerializers.f_135035_);

    /** Current render height, limited by the headroom at the spawn spot. */
    private static final EntityDataAccessor<Float> DATA_RENDER_HEIGHT =
            SynchedEntityData.m_135353_(LeanerEntity.class, EntityDataSerializers.f_135029_);

    /** Full render height. */
    public static final float FULL_HEIGHT = 2.7F;
    /** Minimum headroom a spot needs. */
    private static final float MIN_HEIGHT = 2.0F;

    private static final double SIDE_PEEK_OFFSET = 0.6;

    /** 20 s max: leaves by itself, without aggression. */
    private static final int PEEK_MAX_TICKS = 400;
    /** Closer than this while in sight, the peek ends. */
    private static final double TOO_CLOSE = 3.5;
    private static final int MAX_CANDIDATE_SPOTS = 48;
    private static final int SPAWN_GRACE_TICKS = 20;

    private UUID targetUuid;
    private int ticksLeft = PEEK_MAX_TICKS;
    /** Ticks after spawning before coming close can end the peek. */
    private int graceTicks = SPAWN_GRACE_TICKS;
    /** Whether the corner music has been started. */
    private boolean musicStarted;

    /* ---- client-side lerp for smooth tilt ---- */

    private float leanLerpOld;
    private float leanLerpNew;

    public LeanerEntity(EntityType<? extends LeanerEntity> type, Level level) {
        super(type, level);
        this.m_20225_(true);
        // Water costs nothing to path through.
        this.m_21441_(BlockPathTypes.WATER, 0.0F);
    }

    /** Walks on water. */
    @Override
    public boolean m_203441_(FluidState state) {
        return state.m_205070_(FluidTags.f_13131_);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 64.0);
    }

    /** Whether a Leaner may be spawned for this player. */
    public static boolean canSpawnSingleton(java.util.UUID player) {
        return SINGLETON.canSpawnFor(player);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEAN, 0.0F);
        this.f_19804_.m_135372_(DATA_MIRROR, false);
        // Starts at full height until the spawn code writes the measured headroom.
        this.f_19804_.m_135372_(DATA_RENDER_HEIGHT, FULL_HEIGHT);
    }

    public float getLeanDegrees() {
        return this.m_20088_().m_135370_(DATA_LEAN);
    }

    public boolean isMirrored() {
        return this.m_20088_().m_135370_(DATA_MIRROR);
    }

    public float getRenderHeight() {
        return this.m_20088_().m_135370_(DATA_RENDER_HEIGHT);
    }

    public float getLeanLerped(float partialTick) {
        // partialTick runs from 0 to 1 between the previous and the current lean angle.
        return Mth.m_14179_(partialTick, this.leanLerpOld, this.leanLerpNew);
    }

    @Override
    protected void m_8099_() {
        // Can open doors.
        this.f_21345_.m_25352_(0, new OpenDoorGoal(this, true));

        // Let path navigation route through doors.
        if (this.m_21573_() instanceof GroundPathNavigation nav) {
            nav.m_26477_(true);
        }
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0F);
    }

    /** Never despawns by distance. */
    @Override
    public boolean m_6785_(double distToNearestPlayer) {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return null;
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
        // No footstep sounds.
    }

    /**
     * When removed for good, free the player's claim so another Leaner may
     * spawn later; a mere unload keeps it. Also stop the corner music if it
     * was started.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().m_5776_()) {
            // The claim is freed only on a removal for good, never on an unload, and only if this
            // Leaner had taken one.
            if (reason.m_146965_() && claimedForPlayer != null) {
                SINGLETON.release(claimedForPlayer);
            }
            if (musicStarted && this.m_9236_() instanceof ServerLevel sl) {
                stopCornerMusic(sl);
            }
        }
        super.m_142687_(reason);
    }

    /**
     * Stop the corner music for every player within 128 blocks of the Leaner
     * by sending a {@link ClientboundStopSoundPacket}.
     */
    private void stopCornerMusic(ServerLevel sl) {
        ClientboundStopSoundPacket stop =
                new ClientboundStopSoundPacket(ModSounds.CORNER_MUSIC.get().m_11660_(), SoundSource.MUSIC);
        for (ServerPlayer sp : sl.m_6907_()) {
            // Only players within 128 blocks of the Leaner are told to stop the music.
            if (sp.m_20270_(this) < 128) {
                sp.f_8906_.m_9829_(stop);
            }
        }
    }

    /** Whether the player is looking roughly at my face. */
    private boolean isLookingAtMe(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 target = this.m_20182_().m_82520_(0.0, this.getRenderHeight() * 0.85, 0.0);
        Vec3 toMe = target.m_82546_(eye).m_82541_();
        // A dot product above 0.6 means the view ray is within about 53 degrees of the line to a
        // point at 85% of the render height.
        return player.m_20252_(1.0F).m_82526_(toMe) > 0.6;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage that bypasses invulnerability can hurt it.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            // Only damage with the bypass tag reaches the normal damage handling; everything else
            // is ignored and reports no hit.
            return super.m_6469_(source, amount);
        }
        return false;
    }

    @Override
    public void m_8119_() {
        // Skip all own logic on the server while puppeted.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) {
            return;
        }

        // Previous tick's angle for the smooth transition.
        this.leanLerpOld = this.leanLerpNew;
        // The old value is copied before the new one is read, so the lerp blends between the last
        // two ticks.
        this.leanLerpNew = this.getLeanDegrees();
        super.m_8119_();
        if (this.m_9236_() instanceof ServerLevel sl && this.m_6084_()) {
            serverTick(sl);
        }
    }

    /**
     * Stays in place and starts the corner music once the target looks at it.
     * If the target comes too close while seeing it, it vanishes on Day 1 and
     * turns into a Butler from Day 2 on. Leaves when its time runs out or the
     * target is gone.
     */
    private void serverTick(ServerLevel sl) {
        // Stay put.
        this.m_21573_().m_26573_();

        ServerPlayer player =
                this.targetUuid == null ? null : sl.m_7654_().m_6846_().m_11259_(this.targetUuid);
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            // A missing, dead or spectating target ends the Leaner. The removal path then frees
            // the claim and stops the music.
            this.m_146870_();
            return;
        }

        // Counts down to 0 and stays there. The closeness check below waits until it reaches 0, so
        // the first 20 ticks cannot end the peek.
        if (this.graceTicks > 0) {
            this.graceTicks--;
        }

        // The music starts at most once, only when the player has line of sight and is also
        // looking at the face.
        if (!this.musicStarted && player.m_142582_(this) && isLookingAtMe(player)) {
            this.musicStarted = true;
            sl.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), ModSounds.CORNER_MUSIC.get(), SoundSource.MUSIC, 1.0F, 1.0F);
        }

        // Too close while in sight: the peek ends.
        if (this.graceTicks <= 0 && this.m_20270_(player) < TOO_CLOSE
                && player.m_142582_(this) && !player.m_5833_() && !player.m_7500_()) {
            // Harmless on Day 1, lethal from Day 2.
            if (currentDay(sl) <= 1L) {
                // Day 1 is harmless. From day 2 on, the Butler path runs.
                vanishHarmless(sl);
            } else {
                becomeButler(sl, player);
            }
            return;
        }

        // 400 ticks are 20 seconds at 20 ticks per second.
        this.ticksLeft--;
        if (this.ticksLeft <= 0) {
            sl.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), ModSounds.SEE_YOU_SOON.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
            this.m_146870_();
        }
    }

    /** The current day, counting from 1. */
    private static long currentDay(ServerLevel sl) {
        // Whole in-game days since time 0, counted from 1. Example: time 0 to 23999 is day 1 and
        // 24000 is day 2.
        return sl.m_46468_() / 24000L + 1L;
    }

    /** Day 1: a breathing sound and vanish. No death, no Butler. */
    private void vanishHarmless(ServerLevel sl) {
        sl.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), ModSounds.BREATHING.get(), SoundSource.HOSTILE, 0.7F, 0.65F);
        this.m_146870_();
    }

    /**
     * Vanish and hand the player over to a Butler spawned at this spot.
     * If no Butler can take the player, the player dies outright.
     */
    private void becomeButler(ServerLevel sl, ServerPlayer player) {
        // The position is captured before removal, so the Butler spawns where the Leaner stood.
        BlockPos spot = this.m_20183_();
        sl.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), 40, 0.4, 1.0, 0.4, 0.02);
        sl.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_215769_, SoundSource.HOSTILE, 2.0F, 1.2F);
        this.m_146870_();
        if (!ButlerEntity.spawnAndGrab(sl, spot, player)) {
            // If no Butler takes the player, this huge amount of damage is meant to kill outright.
            player.m_6469_(sl.m_269111_().m_287172_(), 10000.0F);
        }
    }

    /* ====================================================================
     *  Peek spawn
     * ==================================================================== */

    /** A candidate spot: where to stand, how tall, which side to peek from, and the facing. */
    private record PeekSpot(Vec3 spawn, float height, boolean mirror, float yaw) {
    }

    /**
     * Place a Leaner peeking from behind cover 5 to 10 blocks from the player.
     * Returns false if the player already has one or no spot was found.
     */
    public static boolean spawnCornerPeek(ServerLevel sl, ServerPlayer player) {
        // One Leaner per player.
        if (!canSpawnSingleton(player.m_20148_())) {
            return false;
        }

        PeekSpot spot = findCornerSpot(sl, player);
        // If no spot is found, nothing is spawned and no claim is taken.
        if (spot == null) return false;

        LeanerEntity leaner = new LeanerEntity(ModEntityTypes.LEANER.get(), sl);
        leaner.targetUuid = player.m_20148_();
        Vec3 at = spot.spawn();
        leaner.m_20242_(true);
        leaner.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Face the player.
        leaner.m_146922_(spot.yaw());
        // Both yaw fields are set to the same value, so the first frame starts already facing the
        // player.
        leaner.f_19859_ = spot.yaw();
        leaner.m_5616_(spot.yaw());
        leaner.m_5618_(spot.yaw());
        leaner.m_20088_().m_135381_(DATA_LEAN, 0.0F);
        leaner.m_20088_().m_135381_(DATA_MIRROR, spot.mirror());
        leaner.m_20088_().m_135381_(DATA_RENDER_HEIGHT, spot.height());
        leaner.leanLerpOld = 0.0F;
        leaner.leanLerpNew = 0.0F;
        sl.m_7967_(leaner);

        // Claim the player's slot right after spawning.
        leaner.claimedForPlayer = player.m_20148_();
        // The claim is taken only after the entity has been added. claimedForPlayer is set too, so
        // removal can release it.
        SINGLETON.claim(player.m_20148_(), leaner);

        // Faint breathing at the spot.
        sl.m_5594_(null, BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_), ModSounds.BREATHING.get(), SoundSource.HOSTILE, 0.35F, 0.8F);
        com.valdenor.advancement.AdvancementGrants.grant(player, "corner_peek");
        return true;
    }

    /** Find a spot 5 to 10 blocks away where the Leaner stands behind cover facing the player. */
    private static PeekSpot findCornerSpot(ServerLevel sl, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        BlockPos center = player.m_20183_();
        List<PeekSpot> candidates = new ArrayList<>();
        outer:
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                double hd = Math.sqrt(dx * dx + dz * dz);
                // Only a horizontal ring of radius 5 to 10 is searched. Example: dx = 3, dz = 4
                // gives 5.0, which is kept; dx = 3, dz = 3 gives about 4.24, which is skipped.
                if (hd < 5.0 || hd > 10.0) continue;
                // The scan stops after 48 accepted spots. Because dx runs from -10 upward, the
                // scan order decides which spots are kept on large open areas.
                if (candidates.size() >= MAX_CANDIDATE_SPOTS) break outer;
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos base = center.m_7918_(dx, dy, dz);
                    // A spot needs an empty base, an empty block above it and a solid floor below.
                    if (!sl.m_8055_(base).m_60812_(sl, base).m_83281_()) continue;
                    if (!sl.m_8055_(base.m_7494_()).m_60812_(sl, base.m_7494_()).m_83281_()) continue;
                    if (sl.m_8055_(base.m_7495_()).m_60812_(sl, base.m_7495_()).m_83281_()) continue;
                    float h = measureClearance(sl, base);
                    // Needs at least MIN_HEIGHT of headroom.
                    if (h < MIN_HEIGHT) continue;

                    Vec3 feet = new Vec3(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5);
                    Vec3 toOrigin = eye.m_82546_(feet).m_82542_(1.0, 0.0, 1.0);
                    // Skips a spot straight below or above the player's eye, where the horizontal
                    // direction would be zero and could not be normalised.
                    if (toOrigin.m_82556_() < 0.01) continue;
                    toOrigin = toOrigin.m_82541_();

                    // Sideways axis across the line of sight, and the yaw facing the player.
                    Vec3 right = new Vec3(toOrigin.f_82481_, 0.0, -toOrigin.f_82479_);
                    // Yaw that faces along toOrigin. Example: toOrigin (0, 0, 1) gives 0 degrees,
                    // and (1, 0, 0) gives -90 degrees.
                    float yaw = (float) Math.toDegrees(Math.atan2(-toOrigin.f_82479_, toOrigin.f_82481_));

                    // The cover is sampled 0.9 blocks from the spot toward the player and must be
                    // solid at 20% and 50% of the height.
                    Vec3 cover = feet.m_82549_(toOrigin.m_82490_(0.9));
                    if (!solidAt(sl, cover.m_82520_(0.0, h * 0.2, 0.0))) continue;
                    if (!solidAt(sl, cover.m_82520_(0.0, h * 0.5, 0.0))) continue;
                    boolean capped = solidAt(sl, cover.m_82520_(0.0, h * 0.85, 0.0));
                    if (capped) {
                        // Head covered: exactly one side must be open.
                        boolean rightBlocked = solidAt(sl, cover.m_82549_(right.m_82490_(0.9)).m_82520_(0.0, h * 0.5, 0.0));
                        boolean leftBlocked = solidAt(sl, cover.m_82549_(right.m_82490_(-0.9)).m_82520_(0.0, h * 0.5, 0.0));
                        // If both sides are blocked or both are open, there is no single edge to
                        // peek around, so the spot is dropped.
                        if (rightBlocked == leftBlocked) continue;
                        // Step out toward the open side.
                        double side = !rightBlocked ? 1.0 : -1.0;
                        Vec3 spawn = feet.m_82549_(right.m_82490_(side * SIDE_PEEK_OFFSET));
                        // The mirror flag is true exactly when the left side is the open one.
                        candidates.add(new PeekSpot(spawn, h, !leftBlocked, yaw));
                    } else {
                        // Open at head height: peek over the cover, which must be walled on both sides.
                        if (!solidAt(sl, cover.m_82549_(right.m_82490_(0.8)).m_82520_(0.0, h * 0.4, 0.0))) continue;
                        if (!solidAt(sl, cover.m_82549_(right.m_82490_(-0.8)).m_82520_(0.0, h * 0.4, 0.0))) continue;
                        // Peeking over the cover keeps the Leaner on the block centre and never
                        // mirrors.
                        candidates.add(new PeekSpot(feet, h, false, yaw));
                    }
                }
            }
        }
        if (candidates.isEmpty()) return null;

        // Horizontal look direction.
        Vec3 look = player.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0);
        // When the player looks almost straight up or down, look stays near zero, no spot passes
        // the 0.45 test and all candidates are used.
        if (look.m_82556_() > 0.01) look = look.m_82541_();
        Vec3 viewDir = look;

        // Prefer spots in front of the player.
        List<PeekSpot> inFront = new ArrayList<>();
        for (PeekSpot c : candidates) {
            Vec3 toC = new Vec3(c.spawn().f_82479_ - eye.f_82479_, 0.0, c.spawn().f_82481_ - eye.f_82481_);
            // A dot product above 0.45 means within about 63 degrees of the horizontal view
            // direction.
            if (toC.m_82556_() > 0.01 && viewDir.m_82526_(toC.m_82541_()) > 0.45) {
                inFront.add(c);
            }
        }
        List<PeekSpot> pool = inFront.isEmpty() ? candidates : inFront;

        // Favour spots about 5.5 blocks away; pick one of the best three.
        pool.sort(Comparator.comparingDouble(c -> Math.abs(c.spawn().m_82554_(eye) - 5.5)));
        // Picks at random among the up to three spots closest to 5.5 blocks. The pool is never
        // empty here because an empty candidate list returns earlier.
        return pool.get(sl.m_213780_().m_188503_(Math.min(3, pool.size())));
    }

    /** Whether the block at this point has a collision shape. */
    private static boolean solidAt(ServerLevel sl, Vec3 pos) {
        BlockPos p = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        return !sl.m_8055_(p).m_60812_(sl, p).m_83281_();
    }

    /** Headroom at the spot in blocks, capped at FULL_HEIGHT. */
    private static float measureClearance(ServerLevel sl, BlockPos base) {
        int n = 1;
        // The loop starts at 1 because the caller has already required the first block above the
        // base to be empty. It probes up to ceil(2.7) = 3 blocks, so only 1, 2 or 2.7 can come
        // out, and 1 always fails MIN_HEIGHT. Example: a solid block two above the base gives n =
        // 2 and a height of 2.0, which is just enough.
        while (n < Math.ceil(FULL_HEIGHT)) {
            BlockPos bp = base.m_6630_(n);
            if (!sl.m_8055_(bp).m_60812_(sl, bp).m_83281_()) break;
            n++;
        }
        return Math.min(FULL_HEIGHT, (float) n);
    }
}
