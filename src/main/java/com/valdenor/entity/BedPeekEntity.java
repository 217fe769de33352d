/*
 * Runs a scripted kill on the server. A static spawn helper places the entity beside a bed, facing
 * it, and plays a breathing sound. Each server tick then advances one counter through four eased
 * phases and writes their 0..1 progress into synced data for clients to animate. When the reach
 * phase completes, the target is looked up by UUID, teleported toward the entity over several
 * ticks, and hit with huge magic damage. No state is saved, so a reloaded entity has no target and
 * discards itself when its reach completes.
 */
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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A hand that rises beside a bed: first the hand, then the stare, then the
 * turn, then it reaches for its target. When the reach completes, the target
 * is dragged over to it and killed.
 */
public class BedPeekEntity extends Entity {

    /**
     * Per-phase progress values in 0..1, written only on the server by tick and read by clients
     * through the getters below.
     */
    private static final EntityDataAccessor<Float> DATA_HAND =
            SynchedEntityData.defineId(BedPeekEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_STARE =
            SynchedEntityData.defineId(BedPeekEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_TURN =
            SynchedEntityData.defineId(BedPeekEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_REACH =
            SynchedEntityData.defineId(BedPeekEntity.class, EntityDataSerializers.FLOAT);

    // Tick budget per phase.
    private static final int HAND_TICKS = 10;   // 0.5s: the hand rises
    private static final int STARE_TICKS = 18;  // 0.9s: standing and staring
    private static final int TURN_TICKS = 10;   // 0.5s: turns
    private static final int REACH_TICKS = 26;  // 1.3s: reaches for you; touch = grab
    private static final int DRAG_TICKS = 10;   // 0.5s: dragged over, then killed

    /**
     * Set only by findYou and never saved, so after a reload it is null and the completed reach
     * ends in discard instead of a grab.
     */
    private UUID targetId;
    private int ticks;
    /**
     * Makes the grab attempt run once, even though reach stays clamped at 1 on every later tick.
     */
    private boolean touched;
    /**
     * Non-null once the grab succeeds; from then on tick hands every call to tickCapture and the
     * phase counter stops.
     */
    private ServerPlayer dragTarget;
    /**
     * Player position at the moment of the grab; each drag step interpolates from this fixed
     * point, not from the player's current position.
     */
    private Vec3 dragFrom;
    private int dragTicks;

    /**
     * No physics, gravity or culling, and invulnerable and silent, so only the tick logic moves or
     * removes it.
     */
    public BedPeekEntity(EntityType<? extends BedPeekEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setInvulnerable(true);
        this.setSilent(true);
        this.setNoGravity(true);
        this.noCulling = true;
    }

    public float getHand() { return this.entityData.get(DATA_HAND); }
    public float getStare() { return this.entityData.get(DATA_STARE); }
    public float getTurn() { return this.entityData.get(DATA_TURN); }
    public float getReach() { return this.entityData.get(DATA_REACH); }

    /**
     * 10 + 18 + 10 + 26 + 10 = 74 ticks, about 3.7 seconds at 20 ticks per second.
     */
    public static int totalTicks() {
        return HAND_TICKS + STARE_TICKS + TURN_TICKS + REACH_TICKS + DRAG_TICKS;
    }

    /** Spawn one peek at the bed's open side, facing the bed. */
    public static BedPeekEntity findYou(ServerLevel level, BlockPos bedPos, ServerPlayer target) {
        BlockState state = level.getBlockState(bedPos);
        double cx = bedPos.getX() + 0.5;
        double cz = bedPos.getZ() + 0.5;
        Direction along = null;
        // getConnectedDirection points toward the bed's other half, so half a step moves the
        // centre onto the seam between halves: a bed block at x=10 linked east gives cx = 10.5 +
        // 0.5 = 11.0. For a non-bed block along stays null and the centre is the block's own
        // middle.
        if (state.getBlock() instanceof BedBlock) {
            along = BedBlock.getConnectedDirection(state);
            cx += along.getStepX() * 0.5;
            cz += along.getStepZ() * 0.5;
        }
        // The entity pokes up from the bed's side, not the foot end.
        Direction side = openSide(level, bedPos, along);

        BedPeekEntity peek = new BedPeekEntity(ModEntityTypes.BED_PEEK.get(), level);
        peek.targetId = target.getUUID();
        // Placed 0.9 blocks out from that centre on the chosen side, just above the bed block's
        // base.
        peek.setPos(cx + side.getStepX() * 0.9, bedPos.getY() + 0.02, cz + side.getStepZ() * 0.9);
        float yaw = side.getOpposite().toYRot(); // face the bed
        peek.setYRot(yaw);
        // Setting the previous-tick yaw as well keeps the first rendered frame from interpolating
        // from an old rotation.
        peek.yRotO = yaw;
        level.addFreshEntity(peek);
        level.playSound(null, peek.getX(), peek.getY(), peek.getZ(),
                ModSounds.BREATHING.get(), SoundSource.HOSTILE, 1.3F, 0.55F);
        return peek;
    }

    /** Prefer a side without a collision shape; fall back to the first candidate. */
    private static Direction openSide(ServerLevel level, BlockPos bedPos, Direction along) {
        // Sides across the bed's length are tried first, then its two ends; without a bed, the
        // four compass directions. The first side whose neighbouring block has no collision shape
        // wins; if all are blocked it returns order[0], e.g. south for a bed linked east.
        Direction[] order = along == null
                ? new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}
                : new Direction[] {along.getClockWise(), along.getCounterClockWise(), along, along.getOpposite()};
        for (Direction d : order) {
            BlockPos outside = bedPos.relative(d);
            if (level.getBlockState(outside).getCollisionShape(level, outside).isEmpty()) {
                return d;
            }
        }
        return order[0];
    }

    @Override
    public void tick() {
        // On the server a puppeted entity skips the whole tick, super.tick included, so every
        // phase freezes until control is released.
        if (!this.level().isClientSide() && PuppetControl
                .isPuppet(this)) {
            return;
        }
        super.tick();
        // Clients only render the synced values; all timing and the kill run on the server.
        if (!(this.level() instanceof ServerLevel level)) return;

        if (dragTarget != null) {
            tickCapture(level);
            return;
        }

        // Phases run back to back off one counter: at ticks = 29, afterHand = 19 exceeds 18,
        // afterStare = 1, so turn = ease(0.1) = 0.028.
        this.ticks++;
        if (this.ticks <= HAND_TICKS) {
            this.entityData.set(DATA_HAND, ease(this.ticks / (float) HAND_TICKS));
            return;
        }
        // Finished phases are rewritten as exactly 1 on every later tick, before the next phase is
        // computed.
        this.entityData.set(DATA_HAND, 1F);

        int afterHand = this.ticks - HAND_TICKS;
        if (afterHand <= STARE_TICKS) {
            this.entityData.set(DATA_STARE, ease(afterHand / (float) STARE_TICKS));
            return;
        }
        this.entityData.set(DATA_STARE, 1F);

        int afterStare = afterHand - STARE_TICKS;
        if (afterStare <= TURN_TICKS) {
            this.entityData.set(DATA_TURN, ease(afterStare / (float) TURN_TICKS));
            return;
        }
        this.entityData.set(DATA_TURN, 1F);

        int reaching = afterStare - TURN_TICKS;
        // Clamped so reach stays at 1 once 26 reaching ticks pass; this first happens at ticks =
        // 64.
        float reach = Math.min(1F, reaching / (float) REACH_TICKS);
        this.entityData.set(DATA_REACH, ease(reach));

        // The hand closes around you when reached — begin the capture: a
        // drag over to the peek before the kill.
        if (reach >= 1F && !touched) {
            touched = true;
            // The player is looked up across the whole server; a logged-out or dead target ends
            // the peek with discard and no kill.
            ServerPlayer target = targetId == null ? null
                    : level.getServer().getPlayerList().getPlayer(targetId);
            if (target != null && target.isAlive()) {
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.4F, 0.8F);
                dragTarget = target;
                dragFrom = target.position();
            } else {
                this.discard();
            }
        }
    }

    /** 0.5s drag toward the peek, then the kill. */
    private void tickCapture(ServerLevel level) {
        // If the target dies mid-drag the entity just removes itself; no scream or second hit
        // follows.
        if (!dragTarget.isAlive()) {
            this.discard();
            return;
        }
        // Capture calls 1 through 10 each move the player one eased step; the eleventh call falls
        // through to the kill.
        if (dragTicks < DRAG_TICKS) {
            dragTicks++;
            float t = ease(dragTicks / (float) DRAG_TICKS);
            // Teleport the player along the line from where they were grabbed to the peek, keeping their height.
            Vec3 face = new Vec3(this.getX(), dragFrom.y, this.getZ());
            Vec3 pos = dragFrom.lerp(face, t);
            dragTarget.teleportTo(pos.x, pos.y, pos.z);
            return;
        }
        level.playSound(null, dragTarget.getX(), dragTarget.getY(), dragTarget.getZ(),
                ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 1.3F, 1F);
        // The armor snapshot and restore calls bracket the damage call directly, in that order.
        ModDamageEvents.snapshotArmorForScriptedKill(dragTarget);
        dragTarget.hurt(level.damageSources().magic(), 10000F);
        ModDamageEvents.restoreArmorForScriptedKill(dragTarget);
        this.discard();
    }

    /**
     * Smoothstep over 0..1: 0 to 0, 0.5 to 0.5, 1 to 1, slow at both ends; every caller passes a
     * value already within that range.
     */
    private static float ease(float x) {
        return x * x * (3F - 2F * x);
    }

    /**
     * Refuses every damage source, on top of the invulnerable flag set in the constructor.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void defineSynchedData() {
        this.entityData.define(DATA_HAND, 0F);
        this.entityData.define(DATA_STARE, 0F);
        this.entityData.define(DATA_TURN, 0F);
        this.entityData.define(DATA_REACH, 0F);
    }

    /**
     * Nothing is persisted, so the counter, target and drag state all start fresh after a reload.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
