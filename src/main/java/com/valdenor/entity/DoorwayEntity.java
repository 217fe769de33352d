package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * The doorway monster. A door near the player is flung open and something emerges from the frame,
 * its arms reaching out. While it is out, the target is kept blind. If the target comes too close,
 * it grabs them and hauls them toward the doorway; once they reach it, the monster vanishes.
 * Otherwise it retreats back into the frame after its lifetime runs out.
 *
 * <p>{@link #m_6469_} ignores all damage.</p>
 */
public class DoorwayEntity extends Entity {

    private static final EntityDataAccessor<Float> DATA_EXTEND =
            SynchedEntityData.m_135353_(DoorwayEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ARMS =
            SynchedEntityData.m_135353_(DoorwayEntity.class, EntityDataSerializers.f_135029_);
    /** 0 → 1 while the target is grabbed and hauled toward the frame. */
    private static final EntityDataAccessor<Float> DATA_GRAB =
            SynchedEntityData.m_135353_(DoorwayEntity.class, EntityDataSerializers.f_135029_);
    /** Which side of the doorway the grabbed target is on (±1). */
    private static final EntityDataAccessor<Integer> DATA_GRAB_SIDE =
            SynchedEntityData.m_135353_(DoorwayEntity.class, EntityDataSerializers.f_135028_);

    private static final int EMERGE_TICKS   = 26;   // out of the frame
    private static final int ARM_DELAY      = 14;   // wait before the arms start reaching
    private static final int ARM_TICKS      = 30;   // the reach itself
    private static final int LIFETIME_TICKS = 400;  // ~20s, including the retreat
    private static final int RETREAT_TICKS  = 24;

    /** Blindness duration, applied without particles or icon. */
    private static final int BLINDNESS_TICKS = 70;
    private static final int BLIND_REFRESH   = 40;

    /** A target closer than this to the head gets grabbed. */
    private static final double GRAB_TRIGGER_DIST = 3.5;
    /** The grab takes a beat to register. */
    private static final int GRAB_RAMP_TICKS = 10;
    /** Per-tick pull speed toward the doorway. */
    private static final double PULL_SPEED = 0.32;
    /** Within this distance of the head, the target is taken. */
    private static final double VANISH_DIST = 1.6;

    private static final int SEARCH_RADIUS = 12;

    private int ticks;
    private UUID targetId;
    private Direction inward = Direction.NORTH;
    private boolean grabbing;
    private int grabTicks;

    public DoorwayEntity(EntityType<? extends DoorwayEntity> type, Level level) {
        super(type, level);
        // No collision with blocks, no gravity, silent and invulnerable, so it can sit inside the
        // door frame.
        f_19794_ = true;
        m_20242_(true);
        m_20225_(true);
        m_20331_(true);
        f_19811_ = true;
    }

    public float getExtend() { return f_19804_.m_135370_(DATA_EXTEND); }
    public float getArms() { return f_19804_.m_135370_(DATA_ARMS); }
    public float getGrab() { return f_19804_.m_135370_(DATA_GRAB); }
    public int getGrabSide() { return f_19804_.m_135370_(DATA_GRAB_SIDE); }

    // ==================== Spawn ====================

    /**
     * Finds the nearest door (lower half) near the player that is roughly in their view, opens it,
     * and parks a doorway on it. Null when there's no such door (the monster then doesn't appear).
     */
    public static DoorwayEntity spawnAt(ServerLevel level, ServerPlayer player) {
        BlockPos centre = player.m_20183_();
        BlockPos best = null;
        Direction bestInward = null;
        double bestScore = Double.MAX_VALUE;

        // Scans a 25 by 7 by 25 box, 4375 positions, on every spawn call.
        for (BlockPos pos : BlockPos.m_121940_(centre.m_7918_(-SEARCH_RADIUS, -3, -SEARCH_RADIUS),
                centre.m_7918_(SEARCH_RADIUS, 3, SEARCH_RADIUS))) {
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof DoorBlock)) continue;
            // Only the lower half is taken, so a door is never counted twice and the entity stands
            // at floor level.
            if (!state.m_61138_(BlockStateProperties.f_61401_)
                    || state.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER) continue;
            if (!state.m_61138_(BlockStateProperties.f_61374_)) continue;

            // Which side of the door is the player on? The monster faces that way.
            Direction axis = state.m_61143_(BlockStateProperties.f_61374_);
            Vec3 doorCentre = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
            Vec3 fromDoor = player.m_20182_().m_82546_(doorCentre);
            // Projects the player's offset onto the door's facing axis; a positive value means the
            // player stands on the facing side, so the monster faces toward them either way.
            double along = fromDoor.f_82479_ * axis.m_122429_() + fromDoor.f_82481_ * axis.m_122431_();
            Direction inward = along > 0 ? axis : axis.m_122424_();

            // Skip doors that aren't roughly ahead of the player.
            Vec3 toDoor = doorCentre.m_82546_(player.m_146892_());
            // Skips doors whose direction from the eyes is more than about 78 degrees off the look
            // vector (dot product below 0.2). A door centred exactly at the eyes has no direction,
            // so the length check keeps normalize from running on a zero vector.
            if (toDoor.m_82556_() > 0.0001 && player.m_20252_(1f).m_82526_(toDoor.m_82541_()) < 0.2) continue;

            // Squared distance from the eyes ranks the candidates; the nearest qualifying door
            // wins, and the first one found keeps ties.
            double score = toDoor.m_82556_();
            if (score < bestScore) {
                bestScore = score;
                // The iterator reuses one mutable position, so it must be copied before it is kept
                // past the loop.
                best = pos.m_7949_();
                bestInward = inward;
            }
        }
        if (best == null) return null;

        openDoor(level, best);

        DoorwayEntity doorway = new DoorwayEntity(ModEntityTypes.DOORWAY.get(), level);
        doorway.targetId = player.m_20148_();
        doorway.inward = bestInward;
        doorway.m_6034_(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5);
        // Face toward the player's side of the door.
        float yaw = bestInward.m_122435_();
        doorway.m_146922_(yaw);
        // The previous yaw is set as well so the first rendered frame does not interpolate from
        // zero.
        doorway.f_19859_ = yaw;
        level.m_7967_(doorway);

        level.m_5594_(null, best, ModSounds.BREATHING.get(), SoundSource.HOSTILE, 1.2f, 0.65f);
        return doorway;
    }

    /** Swings both halves of the door open. */
    private static void openDoor(ServerLevel level, BlockPos lower) {
        // Both halves are set because this write does not update the other half on its own; the
        // upper half is checked too in case it is not part of the same door.
        for (BlockPos p : new BlockPos[] { lower, lower.m_7494_() }) {
            BlockState s = level.m_8055_(p);
            if (s.m_60734_() instanceof DoorBlock
                    && s.m_61138_(BlockStateProperties.f_61446_)
                    && !s.m_61143_(BlockStateProperties.f_61446_)) {
                // Flag 3 sends the change to clients and updates neighbours.
                level.m_7731_(p, s.m_61124_(BlockStateProperties.f_61446_, true), 3);
            }
        }
        level.m_5898_(null, 1006, lower, 0); // door-open sound
    }

    // ==================== Tick ====================

    @Override
    public void m_8119_() {
        // Skip server ticks while the entity is puppeted.
        if (!m_9236_().m_5776_() && PuppetControl.isPuppet(this)) return;
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ticks++;

        ServerPlayer target = targetId == null ? null
                : level.m_7654_().m_6846_().m_11259_(targetId);

        // ---- Horror: blindness refreshed while it's out ----
        int emergeEnd = EMERGE_TICKS;
        int retreatStart = LIFETIME_TICKS - RETREAT_TICKS;
        // Blindness lasts 70 ticks and is renewed every 40, so it never lapses while the monster
        // is out; renewals stop at the retreat (tick 376), so it wears off soon after.
        if (ticks == 1 || (ticks % BLIND_REFRESH == 0 && ticks < retreatStart)) {
            if (target != null && target.m_6084_()) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLINDNESS_TICKS, 0, false, false));
            }
            if (ticks == 1) {
                level.m_5594_(null, m_20183_(), ModSounds.HORROR_HIT.get(), SoundSource.HOSTILE, 1.5f, 1f);
            }
        }

        // ---- Animation ----
        f_19804_.m_135381_(DATA_EXTEND, ease(Math.min(1f, ticks / (float) emergeEnd)));
        // Arms start at tick 14 and are fully out at tick 44, after the body finishes at tick 26.
        f_19804_.m_135381_(DATA_ARMS,
                ease(Math.min(1f, Math.max(0, ticks - ARM_DELAY) / (float) ARM_TICKS)));

        // ---- The grab ----
        // Once fully emerged, a target who comes too close to the head is grabbed and hauled
        // toward the doorway; when they reach the head, the monster vanishes.
        if (target != null && target.m_6084_() && ticks >= emergeEnd && ticks < retreatStart) {
            // The grab triggers only once; after that the pull continues even if the target moves
            // out of range.
            if (!grabbing && target.m_20182_().m_82557_(headPos()) < GRAB_TRIGGER_DIST * GRAB_TRIGGER_DIST) {
                grabbing = true;
                // Mirror the arms onto whichever side of the doorway they're standing on.
                Direction right = inward.m_122427_();
                Vec3 off = target.m_20182_().m_82546_(m_20182_());
                // The sign of the offset projected on the doorway's right-hand side picks the arm
                // side; a target exactly on the centre line counts as the right side (1).
                f_19804_.m_135381_(DATA_GRAB_SIDE, (off.f_82479_ * right.m_122429_()
                        + off.f_82481_ * right.m_122431_()) >= 0 ? 1 : -1);
                level.m_5594_(null, m_20183_(), ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.4f, 0.9f);
            }
            if (grabbing) {
                grabTicks++;
                f_19804_.m_135381_(DATA_GRAB, ease(Math.min(1f, grabTicks / (float) GRAB_RAMP_TICKS)));
                // No pull during the first ten grab ticks while the grab animation ramps up.
                if (grabTicks >= GRAB_RAMP_TICKS) {
                    Vec3 toHead = headPos().m_82546_(target.m_20182_());
                    // Checked before pulling, so a target already at the head vanishes the monster
                    // instead of being pushed past it.
                    if (toHead.m_82556_() < VANISH_DIST * VANISH_DIST) {
                        level.m_5594_(null, m_20183_(), ModSounds.TELEPORT_AWAY.get(),
                                SoundSource.HOSTILE, 1.5f, 1f);
                        // Returns right away so nothing runs on the discarded entity.
                        m_146870_();
                        return;
                    }
                    // Pull toward the head, with the vertical part damped.
                    Vec3 pull = toHead.m_82541_().m_82490_(PULL_SPEED);
                    // Vertical pull is cut to 35%; at full speed 0.32 it lifts the target at most
                    // about 0.11 a tick.
                    target.m_20334_(pull.f_82479_, pull.f_82480_ * 0.35, pull.f_82481_);
                    // Marks the velocity as changed so it reaches the client; without it the pull
                    // would not be felt by a player.
                    target.f_19864_ = true;
                }
            }
        }

        // Before tick 376 the retreat is skipped, so the emerge values set above stand.
        if (ticks < retreatStart) return;

        // ---- Retreat, then vanish ----
        int retreat = ticks - retreatStart;
        // The retreat runs extend and arms from 1 down to 0 over 24 ticks and ends at tick 400;
        // grab is zeroed at once.
        float back = 1f - ease(Math.min(1f, retreat / (float) RETREAT_TICKS));
        f_19804_.m_135381_(DATA_EXTEND, back);
        f_19804_.m_135381_(DATA_ARMS, back);
        f_19804_.m_135381_(DATA_GRAB, 0f);
        if (retreat >= RETREAT_TICKS) m_146870_();
    }

    /** Mouth of the doorway at head height. */
    private Vec3 headPos() {
        // A point 0.3 blocks toward the player's side and 1.15 up from the base, used for both the
        // grab and vanish distances.
        return new Vec3(m_20185_() + inward.m_122429_() * 0.3,
                m_20186_() + 1.15,
                m_20189_() + inward.m_122431_() * 0.3);
    }

    private static float ease(float x) {
        // Smoothstep: 0 and 1 stay fixed with zero slope at both ends; ease(0.5) is 0.5 and
        // ease(0.25) is about 0.156. Inputs are always clamped to 0..1 first.
        return x * x * (3 - 2 * x);
    }

    // ==================== Misc ====================

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_EXTEND, 0f);
        f_19804_.m_135372_(DATA_ARMS, 0f);
        f_19804_.m_135372_(DATA_GRAB, 0f);
        // The grab side starts at 1, matching the side a centred target gets.
        f_19804_.m_135372_(DATA_GRAB_SIDE, 1);
    }

    @Override
    protected void m_7378_(CompoundTag tag) { }

    @Override
    protected void m_7380_(CompoundTag tag) { }
}
