package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A figure at a nearby window. It emerges, knocks, breaks the pane on the
 * third knock, pushes through and starts the bed-hide event, then retreats.
 */
public class WindowPeekEntity extends Entity {

    /**
     * 0→1: how far it has emerged; eased in over EMERGE_TICKS and eased back out on retreat.
     */
    private static final EntityDataAccessor<Float> DATA_EXTEND =
            SynchedEntityData.m_135353_(WindowPeekEntity.class, EntityDataSerializers.f_135029_);
    /** −1..1: negative = pulled back from the window, positive = struck at it. */
    private static final EntityDataAccessor<Float> DATA_KNOCK =
            SynchedEntityData.m_135353_(WindowPeekEntity.class, EntityDataSerializers.f_135029_);
    /** 0→1: how far it has pushed through the window (0 = outside, 1 = through). */
    private static final EntityDataAccessor<Float> DATA_THROUGH =
            SynchedEntityData.m_135353_(WindowPeekEntity.class, EntityDataSerializers.f_135029_);

    private static final int EMERGE_TICKS = 22;
    private static final int HOLD_TICKS = 40;
    /** One thump every this many ticks. */
    private static final int KNOCK_INTERVAL = 20;
    private static final int KNOCK_COUNT = 3;

    // Per-thump curve: pull back, strike, then recoil to rest.
    private static final int WINDUP_TICKS = 8;
    private static final int STRIKE_TICKS = 4;
    private static final int RECOIL_TICKS = 7;
    /**
     * 8 + 4 = tick 12 of each 20-tick cycle; the sound or break fires on the first tick at or past
     * this.
     */
    private static final int IMPACT_TICK = WINDUP_TICKS + STRIKE_TICKS; // the thump lands HERE
    /**
     * 8 + 4 + 7 = 19 ticks, so one thump's curve fits inside a 20-tick interval.
     */
    private static final int ANIM_TICKS = WINDUP_TICKS + STRIKE_TICKS + RECOIL_TICKS;
    /** Pause after the knocking before it pushes through. */
    private static final int AFTER_LAST_KNOCK = 14;

    private static final int THROUGH_TICKS = 20;   // push through the window
    private static final int SINK_TICKS = 26;      // retreat after the hide ends


    private static final int SEARCH_RADIUS = 10;

    private int ticks;
    private boolean voicePlayed;
    /**
     * Last knock cycle that already sounded, so each cycle plays its thump once.
     */
    private int soundedCycle = -1;
    private int sinkTicks;
    private boolean hideStarted;
    private int retreatTicks;
    private BlockPos windowPos;
    private UUID targetId;

    public WindowPeekEntity(EntityType<? extends WindowPeekEntity> type, Level level) {
        super(type, level);
        // No block collision, so the body can sit inside the window block.
        this.f_19794_ = true;
        m_20242_(true);     // no gravity
        m_20225_(true);     // silent
        m_20331_(true);     // invulnerable
        // Treated as fire-immune.
        this.f_19811_ = true;
    }

    public float getExtend() { return this.f_19804_.m_135370_(DATA_EXTEND); }

    /**
     * Finds the window-like block nearest the player with open space on both
     * sides and places a figure in it; null if there is none.
     */
    public static WindowPeekEntity spawnAt(ServerLevel level, ServerPlayer player) {
        BlockPos centre = player.m_20183_();
        BlockPos best = null;
        Direction bestInward = null;
        double bestDist = Double.MAX_VALUE;

        for (BlockPos pos : BlockPos.m_121940_(centre.m_7918_(-SEARCH_RADIUS, -3, -SEARCH_RADIUS),
                centre.m_7918_(SEARCH_RADIUS, 4, SEARCH_RADIUS))) {
            if (!isWindowBlock(level.m_8055_(pos))) continue;
            // Must separate outside from inside — open space each side, like a frame in a wall.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos outside = pos.m_121945_(d.m_122424_());
                BlockPos inside = pos.m_121945_(d);
                if (!level.m_8055_(outside).m_60812_(level, outside).m_83281_()) continue;
                if (!level.m_8055_(inside).m_60812_(level, inside).m_83281_()) continue;
                // Ranks candidates by the squared distance from the inside neighbour to the
                // player, so the side facing the player wins.
                double dist = inside.m_123331_(centre);
                if (dist < bestDist) {
                    bestDist = dist;
                    // Stored immutable because the iterated BlockPos is reused by the loop.
                    best = pos.m_7949_();
                    bestInward = d;
                }
            }
        }
        if (best == null) return null;

        WindowPeekEntity peek = new WindowPeekEntity(ModEntityTypes.WINDOW_PEEK.get(), level);
        peek.windowPos = best;
        peek.targetId = player.m_20148_();
        peek.m_6034_(best.m_123341_() + 0.5,
                best.m_123342_(),
                best.m_123343_() + 0.5);
        // Yaw of the inward direction, so the figure faces into the room.
        float yaw = bestInward.m_122435_();
        peek.m_146922_(yaw);
        peek.f_19859_ = yaw;
        level.m_7967_(peek);
        level.m_5594_(null, best, ModSounds.BREATHING.get(), SoundSource.HOSTILE, 1.1f, 0.7f);
        return peek;
    }

    /** Shatters the window block. */
    private void breakWindow(ServerLevel level) {
        if (this.windowPos == null) return;
        BlockState state = level.m_8055_(this.windowPos);
        // Break particles and sound, then clear the block.
        level.m_5898_(null, 2001, this.windowPos, Block.m_49956_(state));
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(this.windowPos, Blocks.f_50016_.m_49966_(), 3);
        level.m_5594_(null, this.windowPos, SoundEvents.f_11983_, SoundSource.HOSTILE, 1.2f, 1.0f);
    }

    private static boolean isWindowBlock(BlockState state) {
        // Matches by registry path text, so any block id containing glass, fence or bars counts,
        // including modded ones.
        String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        return path.contains("glass") || path.contains("fence") || path.contains("bars");
    }

    public boolean m_6094_() { return false; }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_EXTEND, 0.0F);
        this.f_19804_.m_135372_(DATA_KNOCK, 0.0F);
        this.f_19804_.m_135372_(DATA_THROUGH, 0.0F);
    }

    @Override
    public void m_8119_() {
        // A puppeted figure is driven from elsewhere on the server.
        if (!m_9236_().m_5776_() && PuppetControl.isPuppet(this)) return;
        super.m_8119_();
        if (m_9236_().m_5776_()) return; // the server drives it; synced data carries the values to clients

        this.ticks++;
        if (this.ticks <= EMERGE_TICKS) {
            this.f_19804_.m_135381_(DATA_EXTEND, easeOut(this.ticks / (float) EMERGE_TICKS));
            return;
        }
        if (!this.voicePlayed) {
            this.voicePlayed = true;
            // Calls to the player once fully emerged.
            if (m_9236_() instanceof ServerLevel level) {
                level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                        ModSounds.COME_OUTSIDE.get(), SoundSource.HOSTILE, 1.4f, 1.0f);
            }
        }
        int afterEmerge = this.ticks - EMERGE_TICKS;
        if (afterEmerge <= HOLD_TICKS) {
            this.f_19804_.m_135381_(DATA_EXTEND, 1.0F);
            this.f_19804_.m_135381_(DATA_KNOCK, 0.0F);
            return;
        }
        int since = afterEmerge - HOLD_TICKS;
        // 20 × 2 + 19 = 59 ticks: the third knock starts at 40 and its curve ends at 59.
        int knockingEndsAt = KNOCK_INTERVAL * (KNOCK_COUNT - 1) + ANIM_TICKS;
        if (since < knockingEndsAt) {
            this.f_19804_.m_135381_(DATA_EXTEND, 1.0F);
            int cycle = since / KNOCK_INTERVAL;
            int phase = since % KNOCK_INTERVAL;
            // The last strike breaks the pane; the earlier ones thump on it.
            if (phase >= IMPACT_TICK && cycle != this.soundedCycle && cycle < KNOCK_COUNT) {
                this.soundedCycle = cycle;
                if (m_9236_() instanceof ServerLevel level) {
                    if (cycle == KNOCK_COUNT - 1) {
                        breakWindow(level);
                    } else {
                        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                                ModSounds.WINDOW_THUMP.get(), SoundSource.HOSTILE, 1.5f, 1.0f);
                    }
                }
            }
            this.f_19804_.m_135381_(DATA_KNOCK, knockCurve(phase));
            return;
        }

        
        this.f_19804_.m_135381_(DATA_KNOCK, 0.0F);

        this.sinkTicks++;
        // sinkTicks counts the pause first, then the push-through continues from the same counter.
        if (this.sinkTicks <= AFTER_LAST_KNOCK) return;

        int through = this.sinkTicks - AFTER_LAST_KNOCK;
        if (through < THROUGH_TICKS) {
            this.f_19804_.m_135381_(DATA_THROUGH, easeOut(through / (float) THROUGH_TICKS));
            return;
        }
        this.f_19804_.m_135381_(DATA_THROUGH, 1.0F);

        // Once through, start the target's bed-hide event; the figure waits
        // while it runs and retreats afterwards.
        if (!this.hideStarted) {
            // Set before the lookup so the event is tried once, even if the target is offline or
            // dead.
            this.hideStarted = true;
            if (m_9236_() instanceof ServerLevel level) {
                ServerPlayer target = this.targetId == null ? null
                        : level.m_7654_().m_6846_().m_11259_(this.targetId);
                if (target != null && target.m_6084_()) {
                    BedHideEvents.start(target);
                }
            }
        }
        // Waits while the target's bed-hide is active; with no target id it retreats straight
        // away.
        if (this.targetId != null && BedHideEvents.isActive(this.targetId)) {
            return;
        }


        this.f_19804_.m_135381_(DATA_EXTEND, 1.0F - easeOut(Math.min(1.0F, this.retreatTicks / (float) SINK_TICKS)));
        // Post-increment: retreatTicks reaches SINK_TICKS with extend at 0 for one tick, then
        // discards.
        if (this.retreatTicks++ >= SINK_TICKS) m_146870_();
    }

    public float getKnock() { return this.f_19804_.m_135370_(DATA_KNOCK); }

    public float getThrough() { return this.f_19804_.m_135370_(DATA_THROUGH); }

    private static float knockCurve(int p) {
        if (p <= WINDUP_TICKS) {
            float t = p / (float) WINDUP_TICKS;
            // Runs 0 → −1 during windup.
            return -easeOut(t); // pulling back off the pane
        }
        if (p <= WINDUP_TICKS + STRIKE_TICKS) {
            float t = (p - WINDUP_TICKS) / (float) STRIKE_TICKS;
            // Then −1 → 1 over the strike, peaking at IMPACT_TICK.
            return Mth.m_14179_(easeOut(t), -1.0F, 1.0F); // driving in
        }
        if (p <= ANIM_TICKS) {
            float t = (p - WINDUP_TICKS - STRIKE_TICKS) / (float) RECOIL_TICKS;
            // Then 1 → 0 over the recoil; phase 19 gives 0.
            return Mth.m_14179_(easeOut(t), 1.0F, 0.0F); // settling back to rest
        }
        return 0.0F;
    }

    /**
     * Smoothstep: 0 at 0, 1 at 1, 0.5 at 0.5; only meaningful for x in 0..1.
     */
    private static float easeOut(float x) { return x * x * (3 - 2 * x); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    protected void m_7378_(CompoundTag tag) { }

    @Override
    protected void m_7380_(CompoundTag tag) { }
}
