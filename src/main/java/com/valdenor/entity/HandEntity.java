package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.sound.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class HandEntity extends Entity {
    /** When set, the hand reaches THROUGH a window pane (outside → in). {@link #getAnchor()} is the
     *  monster's position at the hand's height. */
    private static final EntityDataAccessor<Boolean> DATA_HORIZONTAL =
            SynchedEntityData.m_135353_(HandEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_ANCHOR_X =
            SynchedEntityData.m_135353_(HandEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ANCHOR_Y =
            SynchedEntityData.m_135353_(HandEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ANCHOR_Z =
            SynchedEntityData.m_135353_(HandEntity.class, EntityDataSerializers.f_135029_);

    public static final float HEIGHT = 3.0F;
    /** Height:width aspect of the hand texture. */
    private static final float IMAGE_ASPECT = 0.25F;
    public static final float WIDTH = 0.75F;

    private static final int DESCEND_TICKS = 30;
    private static final int REACH_TICKS = 25;
    private static final int HOLD_TICKS = 35;
    private static final int WITHDRAW_TICKS = 25;
    private static final int RISE_TICKS = 20;

    private static final double SIDE_OUTSET = 0.95;
    /** How high above the bed the hand waits before descending. */
    private static final double START_HEIGHT = 3.2;
    /** Height above the bed block's base at which the hand moves along the floor. */
    private static final double FLOOR_OFFSET = 0.02;

    private Vec3 highPos = Vec3.f_82478_;
    private Vec3 sidePos = Vec3.f_82478_;
    private Vec3 underPos = Vec3.f_82478_;
    private int ticks;
    // Phase lengths — fixed for the bed slam, overridden for window grabs.
    private int descendTicks = DESCEND_TICKS;
    private int reachTicks = REACH_TICKS;
    private int holdTicks = HOLD_TICKS;
    private int withdrawTicks = WITHDRAW_TICKS;
    private int riseTicks = RISE_TICKS;

    /** How far the hand reaches INTO the room past the pane. */
    private static final double WINDOW_REACH_DEPTH = 1.6;
    /** Where the hand waits, recessed this far behind the pane (on the monster's side of the glass). */
    private static final double WINDOW_AT_PANE = 0.4;

    public HandEntity(EntityType<? extends HandEntity> type, Level level) {
        super(type, level);
        // The hand has no collision and no gravity, is silent, is invulnerable, and ignores
        // culling. Its motion comes only from positionAt.
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20225_(true);
        this.m_20331_(true);
        this.f_19811_ = true;
    }

    /**
     * Spawn a hand high above an open side of the bed at {@code bedPos}. It descends to the floor
     * beside the bed, reaches under it, holds, then withdraws and rises again.
     */
    public static HandEntity descendOver(ServerLevel level, BlockPos bedPos) {
        BlockState state = level.m_8055_(bedPos);
        double cx = bedPos.m_123341_() + 0.5;
        double cz = bedPos.m_123343_() + 0.5;
        Direction along = null;
        if (state.m_60734_() instanceof BedBlock) {
            // Centre on the whole two-block bed, not just this half
            along = BedBlock.m_49557_(state);
            // The offset of half a block along the bed direction moves the centre onto the seam
            // between the two bed halves.
            cx += along.m_122429_() * 0.5;
            cz += along.m_122431_() * 0.5;
        }
        Direction side = pickOpenSide(level, bedPos, along);
        double floorY = bedPos.m_123342_() + FLOOR_OFFSET;
        // An offset of 1.45 from the bed centre puts the waiting spot just past the one-block-wide
        // bed. underPos at 0.2 on the same side sits under the bed itself.
        double offset = 1.45;
        double sx = cx + side.m_122429_() * offset;
        double sz = cz + side.m_122431_() * offset;
        HandEntity hand = new HandEntity(ModEntityTypes.HAND.get(), level);
        hand.highPos = new Vec3(sx, bedPos.m_123342_() + START_HEIGHT, sz);
        hand.sidePos = new Vec3(sx, floorY, sz);
        hand.underPos = new Vec3(cx + side.m_122429_() * 0.2, floorY, cz + side.m_122431_() * 0.2);
        hand.m_6034_(hand.highPos.f_82479_, hand.highPos.f_82480_, hand.highPos.f_82481_);
        // Face back toward the bed
        float yaw = side.m_122424_().m_122435_();
        hand.m_146922_(yaw);
        // The previous yaw is set as well, so the first rendered frame does not interpolate from
        // 0.
        hand.f_19859_ = yaw;
        // The anchor is synced to clients because client code cannot see the server-only path
        // fields.
        hand.f_19804_.m_135381_(DATA_ANCHOR_X, (float) sx);
        hand.f_19804_.m_135381_(DATA_ANCHOR_Y, (float) floorY);
        hand.f_19804_.m_135381_(DATA_ANCHOR_Z, (float) sz);
        level.m_7967_(hand);
        level.m_6263_(null, sx, floorY + 1.0, sz, ModSounds.BREATHING.get(), SoundSource.HOSTILE, 1.2F, 0.6F);
        return hand;
    }

    /** Spawn a window grab: the hand waits behind {@code windowPos}'s pane, lunges INTO the room
     *  along {@code intoRoom}, and holds there until {@link #forceWithdraw()} sends it back. */
    public static HandEntity reachThroughWindow(ServerLevel level, BlockPos windowPos, Direction intoRoom,
            Vec3 monsterPos) {
        double cx = windowPos.m_123341_() + 0.5, cy = windowPos.m_123342_() + 0.4, cz = windowPos.m_123343_() + 0.5;
        int u = intoRoom.m_122429_(), v = intoRoom.m_122431_();
        // atPane lies 0.4 behind the pane on the outside, and reachedIn lies 1.6 into the room
        // along intoRoom. For example, with intoRoom EAST at x 10.5, the hand travels from 10.1 to
        // 12.1.
        Vec3 atPane   = new Vec3(cx - u * WINDOW_AT_PANE, cy, cz - v * WINDOW_AT_PANE);
        Vec3 reachedIn= new Vec3(cx + u * WINDOW_REACH_DEPTH, cy, cz + v * WINDOW_REACH_DEPTH);
        Vec3 anchor = new Vec3(monsterPos.f_82479_, cy, monsterPos.f_82481_);
        HandEntity hand = new HandEntity(ModEntityTypes.HAND.get(), level);
        // Hold is effectively endless; forceWithdraw() ends it
        hand.descendTicks = 8; hand.reachTicks = 20; hand.holdTicks = 1_073_741_823;
        hand.withdrawTicks = 20; hand.riseTicks = 8;
        // highPos equals sidePos here, so the descend and rise phases hold still at the pane and
        // only the reach and withdraw phases move the hand.
        hand.highPos = atPane; hand.sidePos = atPane; hand.underPos = reachedIn;
        hand.m_6034_(atPane.f_82479_, atPane.f_82480_, atPane.f_82481_);
        hand.f_19804_.m_135381_(DATA_HORIZONTAL, true);
        hand.f_19804_.m_135381_(DATA_ANCHOR_X, (float) anchor.f_82479_);
        hand.f_19804_.m_135381_(DATA_ANCHOR_Y, (float) anchor.f_82480_);
        hand.f_19804_.m_135381_(DATA_ANCHOR_Z, (float) anchor.f_82481_);
        level.m_7967_(hand);
        level.m_6263_(null, cx, cy, cz, ModSounds.KNOCK.get(), SoundSource.HOSTILE, 1.2F, 0.7F);
        return hand;
    }

    /** A side of the bed with open floor and headroom, trying the sides across the bed's length first. */
    private static Direction pickOpenSide(ServerLevel level, BlockPos bedPos, Direction facing) {
        // For a bed, the two sides perpendicular to its facing are tried first, then the head and
        // foot ends. Without a bed, the order is the fixed compass order.
        Direction[] order = facing == null
                ? new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}
                : new Direction[] {facing.m_122427_(), facing.m_122428_(), facing, facing.m_122424_()};
        for (Direction d : order) {
            BlockPos lower = bedPos.m_121945_(d);
            // A side counts as open only when both the floor cell and the cell above it have empty
            // collision shapes, which gives room for the hand to come down.
            if (level.m_8055_(lower).m_60812_(level, lower).m_83281_()
                    && level.m_8055_(lower.m_7494_()).m_60812_(level, lower.m_7494_()).m_83281_()) {
                return d;
            }
        }
        // When no side is open, the first preferred side is used anyway, so this method never
        // returns null.
        return order[0];
    }

    /** Length of the whole default routine. */
    public static int totalTicks() {
        // This total assumes the default bed timing. Window grabs override the phase lengths, so
        // this value does not apply to them.
        return DESCEND_TICKS + REACH_TICKS + HOLD_TICKS + WITHDRAW_TICKS + RISE_TICKS;
    }

    /** Ticks from the start of the default routine until the hand has finished reaching in. */
    public static int visibleBeatTicks() {
        return DESCEND_TICKS + REACH_TICKS;
    }

    @Override
    public void m_8119_() {
        // Puppets are driven externally on the server.
        if (!m_9236_().m_5776_() && PuppetControl.isPuppet(this)) return;
        super.m_8119_();
        // Only the server moves the hand along its path. Clients take the position from normal
        // entity sync.
        if (m_9236_().m_5776_()) return;

        ticks++;
        Vec3 pos = positionAt(ticks);
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // Despawns once every phase has run; with the window grab's huge hold this only happens
        // after forceWithdraw() moves ticks forward. The hold length 1_073_741_823 keeps the phase
        // sum below Integer.MAX_VALUE, so this total cannot overflow.
        if (ticks >= descendTicks + reachTicks + holdTicks + withdrawTicks + riseTicks) m_146870_();
    }

    /** Skip ahead to the withdraw phase instead of holding the hand out any longer. */
    public void forceWithdraw() {
        int atWithdraw = descendTicks + reachTicks + holdTicks;
        // Sets ticks one before the withdraw start, so the increment in the next tick lands
        // exactly on c and the withdraw eases from underPos at fraction zero. If ticks is already
        // past that point, nothing changes, so calling this during withdraw or rise does not
        // restart the motion.
        if (ticks < atWithdraw - 1) ticks = atWithdraw - 1; // snap to start of withdraw (ease from underPos)
    }

    private Vec3 positionAt(int t) {
        int a = descendTicks;
        int b = a + reachTicks;
        int c = b + holdTicks;
        int d = c + withdrawTicks;
        // Each phase uses t <= bound, so the last tick of a phase reaches fraction 1.0 and hands
        // over to the next phase at the same point, with no jump. Tick 0 is never evaluated
        // because tick() increments first.
        if (t <= a) return highPos.m_165921_(sidePos, ease(t / (double) descendTicks));
        if (t <= b) return sidePos.m_165921_(underPos, ease((t - a) / (double) reachTicks));
        if (t <= c) return underPos;
        if (t <= d) return underPos.m_165921_(sidePos, ease((t - c) / (double) withdrawTicks));
        // The min clamps the rise at highPos, so a tick past the total still returns the top
        // position instead of overshooting.
        return sidePos.m_165921_(highPos, ease(Math.min(1.0, (t - d) / (double) riseTicks)));
    }

    private static double ease(double x) {
        // Smoothstep maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends. Inputs must
        // stay in [0,1], because values outside that range overshoot.
        return x * x * (3 - 2 * x); // smoothstep
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false; // it's a hand, not a thing to punch
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    /** True for a window grab (hand emerges from the glass and reaches into the room). */
    public boolean isHorizontal() { return f_19804_.m_135370_(DATA_HORIZONTAL); }

    /** For a window grab, the monster's position at the hand's height; for a bed grab, the point on
     *  the floor beside the bed. */
    public Vec3 getAnchor() {
        return new Vec3(f_19804_.m_135370_(DATA_ANCHOR_X), f_19804_.m_135370_(DATA_ANCHOR_Y), f_19804_.m_135370_(DATA_ANCHOR_Z));
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_HORIZONTAL, false);
        f_19804_.m_135372_(DATA_ANCHOR_X, 0f);
        f_19804_.m_135372_(DATA_ANCHOR_Y, 0f);
        f_19804_.m_135372_(DATA_ANCHOR_Z, 0f);
    }

    /**
     * The hand is never saved. After a reload it would restart with zero-vector path points.
     */
    @Override
    protected void m_7378_(CompoundTag compound) {
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
    }
}
