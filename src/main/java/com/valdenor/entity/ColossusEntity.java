package com.valdenor.entity;

import com.valdenor.config.ModSettings;
import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.network.CameraNetwork;
import com.valdenor.network.ColossusMusicPacket;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * THE COLOSSUS -- a {@link #HEIGHT}-block giant that rises out of the ground {@link #SPAWN_DIST}
 * blocks from a player, then comes for them.
 *
 * <p>Phases: {@link Phase#RISING} (buried {@link #HEIGHT} blocks, it rises to the surface over
 * {@link #RISE_TICKS} ticks) -> {@link Phase#CHASING} (paths to the player and smashes a lane through
 * whatever blocks it when it stops gaining ground; a countdown shows how long the player must
 * survive) -> {@link Phase#GRABBING} (once within {@link #GRAB_RANGE} and in sight, it lifts the
 * player up in front of it and crushes them) -> {@link Phase#ENDING} for survivors (blindness,
 * music cut, gone).
 */
public class ColossusEntity extends Monster {

    /** One Colossus per player at a time. */
    private static final PlayerSingleton<ColossusEntity> SINGLETON = new PlayerSingleton<>();
    /** The player whose singleton slot this entity holds. */
    private UUID claimedForPlayer;

    private enum Phase { RISING, CHASING, GRABBING, ENDING }

    // ---- spawn geometry ----
    public static final float HEIGHT = 135f;
    /** Width-to-height ratio of the image. */
    private static final float IMAGE_ASPECT = 0.8286986f;
    /** Horizontal distance from the target at which it spawns. */
    private static final double SPAWN_DIST = 50.0;
    /** The rise: ticks it takes to come up out of the ground. */
    private static final int RISE_TICKS = 90;
    /** Blindness on survival -- three seconds. */
    private static final int BLINDNESS_TICKS = 60;
    // ---- chase ----
    private static final double CHASE_SPEED = 1.15;
    /** Grab trigger, metres. */
    private static final double GRAB_RANGE = 6.0;
    // ---- grab ----
    private static final double GRAB_HOLD_DIST = 4.0;
    private static final double GRAB_LIFT_HEIGHT = 6.0;
    private static final int GRAB_DAMAGE_INTERVAL = 15; // ticks between impacts
    private static final int GRAB_TIMEOUT_TICKS = 20 * 10; // after 10s the squeeze is lethal
    // ---- pathing + demolition ----
    private static final int REPATH_INTERVAL_TICKS = 10; // tracking cadence
    private static final int STUCK_CHECK_INTERVAL = 6;   // how often the stuck check samples progress
    private static final double STUCK_PROGRESS_THRESHOLD = 0.3; // less progress than this per check = stuck
    private static final int SMASH_WIDTH = 4;   // columns across the lane
    private static final int SMASH_HEIGHT = 6;  // rows up from the feet -- walls ahead, not the sky
    private static final int SMASH_DEPTH = 3;   // how far ahead it tears through per bout
    private static final int SMASH_COOLDOWN_TICKS = 30; // 1.5s between bouts
    /** Per-bout block ceiling: bounds the worst-case cost of one strike. */
    private static final int MAX_BLOCKS_PER_SMASH = 48;
    /** This many consecutive bouts without gaining ground = stop smashing for good. Resets the
     * moment it gains ground. */
    private static final int MAX_CONSECUTIVE_SMASHES = 5;

    // ---- state ----
    private Phase phase = Phase.RISING;
    /** Ground level at the spawn column, captured at spawn. The rise goes from
     * {@code groundY - HEIGHT} to {@code groundY}. */
    private double groundY;
    private int riseTicksLeft = RISE_TICKS;
    private UUID targetId;
    private int surviveTicksLeft;
    private int endingTicksLeft;
    // grab
    private int grabTicks;

    /** Ticks until the next re-path. */
    private int repathCooldown;
    /** Stuck check: if the colossus hasn't closed {@link #STUCK_PROGRESS_THRESHOLD} of distance within
     * {@link #STUCK_CHECK_INTERVAL} ticks, it is stuck. */
    private int stuckCheckTicks = STUCK_CHECK_INTERVAL;
    /**
     * Starts at the maximum so the first stuck check always counts as progress and never smashes.
     */
    private double stuckCheckDist = Double.MAX_VALUE;
    /** Ticks until the next demolition bout. */
    private int smashCooldown;
    /** Bouts since the last stretch of real progress -- drives the demolition give-up. */
    private int consecutiveSmashes;
    /** Demolition was exhausted: no more smashing for this colossus. */
    private boolean smashingGivenUp;

    /** Render-only scale. */
    private float renderScale = 1.0f;

    public float getRenderScale() { return renderScale; }

    public void setRenderScale(float s) { this.renderScale = s; }

    public ColossusEntity(EntityType<? extends ColossusEntity> type, Level level) {
        super(type, level);
        // The config value is read once per entity; a later config change only affects new
        // colossi.
        surviveTicksLeft = ModSettings.COLOSSUS_SURVIVE_SECONDS.get() * 20;
        this.m_20225_(true); // silent
        this.m_274367_(1.25f); // step height
        // Water costs nothing to path through.
        this.m_21441_(BlockPathTypes.WATER, 0.0f);
    }

    /** Stands on water. */
    @Override
    public boolean m_203441_(FluidState fluid) {
        return fluid.m_205070_(FluidTags.f_13131_);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /** Singleton gate for the spawn paths. */
    public static boolean canSpawnSingleton(UUID player) {
        return SINGLETON.canSpawnFor(player);
    }

    // ---- goals / targeting (phase-driven by hand -- no goal stack) ----

    @Override
    protected void m_8099_() {
        // Empty on purpose: every phase (rise -> chase -> grab -> end) is scripted in serverTick.
    }

    // ---- ambient / hurt ----

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    /** Immune to all damage except the damage types of one tag. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Any other source returns false before the superclass sees it, so no knockback or hurt
        // handling runs either.
        return source.m_269533_(DamageTypeTags.f_268738_)
                ? super.m_6469_(source, amount) : false;
    }

    /** Release the singleton when this entity is destroyed, so another can spawn for the player. */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Only removals the reason marks as discarding the entity free the slot; a claim is held
        // from spawn until then.
        if (!m_9236_().m_5776_() && reason.m_146965_() && claimedForPlayer != null) {
            SINGLETON.release(claimedForPlayer);
        }
        super.m_142687_(reason);
    }

    // ---- spawning ----

    /**
     * Server-side: spawn a colossus {@link #SPAWN_DIST} metres from {@code target} at a random
     * bearing, buried {@link #HEIGHT} blocks below the ground there, and start its music. Returns
     * null if the player already has one.
     */
    public static ColossusEntity spawn(ServerLevel level, ServerPlayer target) {
        // Checked before any world work so a refused spawn has no side effects.
        if (!canSpawnSingleton(target.m_20148_())) return null;
        // A random bearing, 50 m out -- measure the ground THERE: mountains/valleys can put it tens of
        // metres off the player's.
        double angle = level.m_213780_().m_188500_() * Math.PI * 2.0;
        double x = target.m_20185_() + Math.cos(angle) * SPAWN_DIST;
        double z = target.m_20189_() + Math.sin(angle) * SPAWN_DIST;
        // The heightmap is sampled at the spawn column, not the player's, so the rise ends on that
        // column's surface.
        int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));

        ColossusEntity colossus = new ColossusEntity(ModEntityTypes.COLOSSUS.get(), level);
        colossus.groundY = groundY;
        colossus.targetId = target.m_20148_();
        colossus.m_20242_(true); // no gravity while buried
        // Collision stays off until the rise finishes; otherwise the terrain would push back
        // against the forced positions.
        colossus.f_19794_ = true; // buried: no collision may fight the rise
        colossus.m_6034_(x, groundY - HEIGHT, z);
        // Face the player.
        colossus.m_146922_((float) (Math.toDegrees(Math.atan2(target.m_20189_() - z, target.m_20185_() - x)) - 90f));
        // The claim is recorded right after the entity is added; a second spawn before that line
        // would pass the gate.
        level.m_7967_(colossus);
        colossus.claimedForPlayer = target.m_20148_();
        SINGLETON.claim(target.m_20148_(), colossus);

        // Start the music (stopMusic sends the same packet with true).
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new ColossusMusicPacket(false));
        target.m_5661_(Component.m_237113_("SOMETHING IS RISING")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        return colossus;
    }

    // ---- server tick ----

    @Override
    public void m_8119_() {
        // While puppeted on the server, the puppet controller owns this entity.
        if (!m_9236_().m_5776_() && PuppetControl.isPuppet(this)) return;
        super.m_8119_();
        if (m_9236_() instanceof ServerLevel serverLevel && this.m_6084_()) {
            serverTick(serverLevel);
        }
    }

    private void serverTick(ServerLevel level) {
        ServerPlayer target = targetId == null ? null
                : level.m_7654_().m_6846_().m_11259_(targetId);
        // A missing or dead target ends the encounter from any phase, including mid-grab.
        if (target == null || !target.m_6084_()) {
            // Nobody to hunt (left the game or died) -- vanish cleanly.
            stopMusic(level, target);
            m_146870_();
            return;
        }

        // Keep it turned toward its victim.
        this.faceTarget(target);

        switch (phase) {
            case RISING -> tickRising(level, target);
            case CHASING -> tickChasing(level, target);
            case GRABBING -> tickGrab(level, target);
            case ENDING -> tickEnding(level, target);
        }
    }

    /** Instantly snaps the yaw and body yaw (current and previous) toward the target. */
    private void faceTarget(ServerPlayer target) {
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        // Below 0.1 blocks of horizontal distance atan2 gives an unstable heading, so the last one
        // is kept.
        if (dx * dx + dz * dz < 0.01) return; // on top of it -- hold the last heading
        float desired = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90f);
        this.m_146922_(desired);
        this.m_5618_(desired);
        // Setting the previous-tick yaws too stops clients from lerping the turn over a frame.
        this.f_19859_ = desired;
        this.f_20884_ = desired;
    }

    // ---- phase: rise ----

    private void tickRising(ServerLevel level, ServerPlayer target) {
        // Keep its eyes on its prey even as the ground tries to keep it.
        this.m_21563_().m_24960_(target, 180.0f, 180.0f);
        // Decrement first, so the landing happens on tick 90 and the last interpolated step is at
        // 89/90 of the rise.
        if (--riseTicksLeft <= 0) {
            // Out of the ground: land exactly, and the chase begins.
            this.m_6034_(this.m_20185_(), groundY, this.m_20189_());
            this.m_20242_(false);
            this.f_19794_ = false;
            phase = Phase.CHASING;
            target.m_5661_(Component.m_237113_("RUN")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            return;
        }
        // The rise: visibly, steadily coming up.
        double progress = 1.0 - riseTicksLeft / (double) RISE_TICKS;
        // With HEIGHT 135, after 45 of 90 ticks progress is 0.5 and the feet are 67.5 blocks below
        // ground.
        this.m_6034_(this.m_20185_(), groundY - HEIGHT + HEIGHT * progress, this.m_20189_());
    }

    // ---- phase: chase ----

    private void tickChasing(ServerLevel level, ServerPlayer target) {
        this.m_21563_().m_24960_(target, 180.0f, 180.0f);

        // Keep re-asserting the order every re-path interval.
        if (repathCooldown <= 0) {
            this.m_21573_().m_5624_(target, CHASE_SPEED);
            repathCooldown = REPATH_INTERVAL_TICKS;
        } else {
            repathCooldown--;
        }
        // Keep the chase speed on the current path.
        this.m_21573_().m_26517_(CHASE_SPEED);
        if (smashCooldown > 0) {
            smashCooldown--;
        }

        // Stuck: not closing in -> smash a lane toward the target. After MAX_CONSECUTIVE_SMASHES
        // bouts without gaining ground, smashing stops for good.
        if (!smashingGivenUp && --stuckCheckTicks <= 0) {
            stuckCheckTicks = STUCK_CHECK_INTERVAL;
            double dist = this.m_20270_(target);
            // Progress is measured over 6 ticks; closing less than 0.3 blocks in that window
            // counts as stuck, and moving away does too.
            boolean stuck = stuckCheckDist - dist < STUCK_PROGRESS_THRESHOLD;
            if (stuck) {
                if (smashCooldown <= 0) {
                    smashCooldown = SMASH_COOLDOWN_TICKS;
                    smashTowardTarget(level, target);
                    // The count only grows on bouts that actually ran; stuck checks during the
                    // cooldown do not add to it.
                    if (++consecutiveSmashes >= MAX_CONSECUTIVE_SMASHES) smashingGivenUp = true;
                }
            } else {
                consecutiveSmashes = 0; // gaining ground -- reset the count
            }
            // Compared against the next sample, so progress is always per check window, not since
            // the last smash.
            stuckCheckDist = dist;
        }

        // The catch: within grab range and in sight.
        if (this.m_20270_(target) <= GRAB_RANGE && this.m_142582_(target)) {
            beginGrab();
            return;
        }

        if (--surviveTicksLeft <= 0) {
            // Time's up: stop, cut the music, blind the player, and vanish when the blindness ends.
            this.m_21573_().m_26573_();
            stopMusic(level, target);
            // Amplifier 255 with particles and icon hidden.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLINDNESS_TICKS, 255, false, false, false));
            phase = Phase.ENDING;
            // The ending lasts exactly as long as the blindness, so the colossus vanishes as sight
            // returns.
            endingTicksLeft = BLINDNESS_TICKS;
            return;
        }

        // Action-bar countdown so the time left to survive is legible over the panic.
        target.m_5661_(Component.m_237113_("SURVIVE   " + ceilSeconds(surviveTicksLeft) + "s")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
    }

    /**
     * Breaks the solid blocks in a {@link #SMASH_WIDTH}-wide, {@link #SMASH_HEIGHT}-tall,
     * {@link #SMASH_DEPTH}-deep lane ahead of it toward the target, up to
     * {@link #MAX_BLOCKS_PER_SMASH} blocks per bout.
     */
    private void smashTowardTarget(ServerLevel level, ServerPlayer target) {
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        double dist = Math.hypot(dx, dz);
        if (dist < 0.01) return;
        double dirX = dx / dist;
        double dirZ = dz / dist;
        double perpX = -dirZ;
        double perpZ = dirX;

        BlockPos feet = this.m_20183_();
        boolean brokeAny = false;
        int broken = 0;
        ladder:
        for (int depth = 1; depth <= SMASH_DEPTH; depth++) {
            double centerX = feet.m_123341_() + 0.5 + dirX * depth;
            double centerZ = feet.m_123343_() + 0.5 + dirZ * depth;
            // With width 4 this covers offsets -2 to 1, a lane slightly off-centre across the
            // heading.
            for (int w = -SMASH_WIDTH / 2; w < SMASH_WIDTH / 2; w++) {
                int bx = (int) Math.floor(centerX + perpX * w);
                int bz = (int) Math.floor(centerZ + perpZ * w);
                for (int dy = 0; dy < SMASH_HEIGHT; dy++) {
                    if (breakIfObstacle(level, new BlockPos(bx, feet.m_123342_() + dy, bz))) {
                        brokeAny = true;
                        // The labelled break leaves all three loops at once when the 48-block
                        // ceiling is reached.
                        if (++broken >= MAX_BLOCKS_PER_SMASH) break ladder;
                    }
                }
            }
        }
        if (brokeAny) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12555_, SoundSource.HOSTILE, 2.0f, 0.6f);
        }
    }

    /**
     * One block's worth of demolition: a solid block is replaced with air, with break particles.
     * Unbreakable blocks (hardness {@code < 0}) are spared.
     */
    private static boolean breakIfObstacle(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Air and blocks with an empty collision shape, such as plants, are left standing and not
        // counted.
        if (state.m_60795_() || state.m_60812_(level, pos).m_83281_()) return false;
        if (state.m_60800_(level, pos) < 0.0f) return false;
        // Level event 2001 plays the block-break particles and sound for the given block state.
        level.m_5898_(null, 2001, pos, Block.m_49956_(state));
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        return true;
    }

    // ---- phase: grab ----

    private void beginGrab() {
        phase = Phase.GRABBING;
        grabTicks = 0;
        this.m_21573_().m_26573_();
        this.m_6674_(InteractionHand.MAIN_HAND); // reach for it
    }

    private void tickGrab(ServerLevel level, ServerPlayer target) {
        // Navigation is stopped every tick so nothing re-paths it during the hold.
        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 180.0f, 180.0f);
        grabTicks++;

        // HOIST: hold the player in front of it, lifted up, turned to face it and looking up.
        double rad = Math.toRadians(this.m_146908_());
        Vec3 forward = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        Vec3 hold = this.m_20182_().m_82549_(forward.m_82490_(GRAB_HOLD_DIST));
        // The lift rises linearly over the first 30 ticks (1.5s), then holds.
        double liftFraction = Math.min(grabTicks, 30) / 30.0;
        double lift = liftFraction * GRAB_LIFT_HEIGHT;
        // Teleporting through the connection moves the client too; the yaw plus 180 faces the
        // colossus, pitch -45 looks up.
        target.f_8906_.m_9774_(hold.f_82479_, this.m_20186_() + lift, hold.f_82481_, this.m_146908_() + 180.0f, -45.0f);

        // CRUSH: periodic impacts whose force climbs with the hold; at the timeout the damage is lethal.
        boolean timedOut = grabTicks >= GRAB_TIMEOUT_TICKS;
        if (timedOut || grabTicks % GRAB_DAMAGE_INTERVAL == 0) {
            // At tick 15 an impact does 7.5, at 150 it does 30; from tick 200 every tick deals
            // Float.MAX_VALUE.
            float damage = timedOut ? Float.MAX_VALUE : 5.0f + grabTicks / 6.0f;
            target.m_6469_(level.m_269111_().m_269333_(this), damage);
            // The kill sound and cleanup run only if this hit brought the player to zero health.
            if (!target.m_6084_()) {
                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
                stopMusic(level, target);
                m_146870_();
            } else {
                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        ModSounds.SQUEEZE.get(), SoundSource.HOSTILE, 1.2f,
                        0.8f + this.f_19796_.m_188501_() * 0.2f);
            }
        }
    }

    // ---- phase: ending (survivor) ----

    private void tickEnding(ServerLevel level, ServerPlayer target) {
        this.m_21573_().m_26573_();
        if (--endingTicksLeft <= 0) {
            m_146870_();
        }
    }

    /** Stop the colossus's music for the target. No-op on a null player. */
    private void stopMusic(ServerLevel level, ServerPlayer target) {
        if (target == null) return;
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new ColossusMusicPacket(true));
    }

    // ---- renderer support ----

    /** Half the image's width in blocks ({@code HEIGHT * IMAGE_ASPECT / 2}). */
    public static float imageHalfWidth() {
        // Precomputed 135 * 0.8286986 / 2; update it if HEIGHT or IMAGE_ASPECT change.
        return 55.937153f;
    }

    private static int ceilSeconds(int ticks) {
        // Rounds up, so 1 tick shows as 1s and 21 ticks as 2s; the display reaches 0 only at zero
        // ticks.
        return (ticks + 19) / 20;
    }
}
