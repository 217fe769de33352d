/*
 * A seat entity tied to one bed block position. A player riding it counts as hiding, and isHiding
 * and hidingBed answer that from the player's vehicle. Each server tick it checks that a bed is
 * still at bedPos and that someone is riding. If either fails, it drops the rider just above the
 * bed and discards itself. It takes one player at a time, refuses damage, and saves its bed
 * position under BedX/BedY/BedZ.
 */
package com.valdenor.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.Vec3;

/**
 * invisible seat that quietly puts a player "in bed" to hide. no interaction
 * at all - whoever spawns one and mounts the player owns the whole lifecycle;
 * it removes itself once the rider is gone or the bed is broken.
 */
public class BedHideEntity extends Entity {

    private static final double EYE_ABOVE_FLOOR = 0.1;

    /**
     * Stays at the origin until setBedPos is called. If there is no bed at the origin, the first
     * server tick finds the bed gone and the seat removes itself, so the spawner must set this
     * before that tick.
     */
    private BlockPos bedPos = BlockPos.f_121853_;

    public BedHideEntity(EntityType<? extends BedHideEntity> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
        this.m_20225_(true);
        this.m_20331_(true);
    }

    public void setBedPos(BlockPos pos) {
        // Stores an immutable copy, so a mutable position passed in can't move the seat's bed
        // later.
        this.bedPos = pos.m_7949_();
    }

    public BlockPos getBedPos() {
        return this.bedPos;
    }

    public static boolean isHiding(Player player) {
        return player.m_20202_() instanceof BedHideEntity;
    }

    public static BlockPos hidingBed(Player player) {
        // Null when the player isn't sitting in one of these seats.
        return player.m_20202_() instanceof BedHideEntity seat ? seat.getBedPos() : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_() instanceof ServerLevel serverLevel) {
            boolean bedGone = !(serverLevel.m_8055_(this.bedPos).m_60734_() instanceof BedBlock);
            Entity rider = this.m_146895_();
            // A seat with no rider just discards itself. If the bed is broken under a rider, the
            // rider is dismounted first, then set at the bed's center 0.1 above its block.
            if (rider == null || bedGone) {
                if (rider != null) {
                    // put the rider back just above the bed instead of wherever dismounting would
                    rider.m_8127_();
                    rider.m_6021_(this.bedPos.m_123341_() + 0.5, this.bedPos.m_123342_() + 0.1, this.bedPos.m_123343_() + 0.5);
                }
                this.m_146870_();
            }
        }
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        if (!this.m_20363_(passenger)) {
            return;
        }
        // Places the passenger so their eyes sit 0.1 above the seat. With an eye height of 1.62,
        // their feet end up 1.52 below the seat's Y.
        callback.m_20372_(passenger, this.m_20185_(), this.m_20186_() + EYE_ABOVE_FLOOR - passenger.m_20192_(), this.m_20189_());
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // Asks the bed for a standing spot beside it. If there is no bed, no facing, or no free
        // spot, the rider goes to the block's center, 0.6 up.
        if (this.m_9236_().m_8055_(this.bedPos).m_60734_() instanceof BedBlock) {
            Direction direction = BedBlock.m_49485_(this.m_9236_(), this.bedPos);
            if (direction != null) {
                Optional<Vec3> spot = BedBlock.m_260958_(
                        passenger.m_6095_(), this.m_9236_(), this.bedPos, direction, passenger.m_146908_());
                if (spot.isPresent()) {
                    return spot.get();
                }
            }
        }
        return new Vec3(this.bedPos.m_123341_() + 0.5, this.bedPos.m_123342_() + 0.6, this.bedPos.m_123343_() + 0.5);
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Only accepts a rider while empty, and only players.
        return this.m_20197_().isEmpty() && passenger instanceof Player;
    }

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
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A tag without BedX keeps the origin default, which then ends the seat on its first tick
        // unless a bed happens to be there.
        if (tag.m_128441_("BedX")) {
            this.bedPos = new BlockPos(tag.m_128451_("BedX"), tag.m_128451_("BedY"), tag.m_128451_("BedZ"));
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("BedX", this.bedPos.m_123341_());
        tag.m_128405_("BedY", this.bedPos.m_123342_());
        tag.m_128405_("BedZ", this.bedPos.m_123343_());
    }
}
