/*
 * Moves an entity on the server in a straight line between two points over a set number of ticks,
 * turning it each tick toward a fixed point and removing it on arrival. spawn stores the path and
 * duration before adding the entity to the level, so the first server tick already interpolates
 * from the start. Each tick advances a counter, moves to the matching fraction of the path and
 * re-aims. While PuppetControl reports it as a puppet on the server, this movement is skipped. It
 * registers no synced data and writes nothing to NBT.
 */
package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A gravity-free, non-colliding entity that glides in a straight line from a
 * start point to an end point over a fixed number of ticks, always facing a
 * given point, and removes itself on arrival.
 */
public class SleepParalysisEntity extends Entity {

    private Vec3 startPos = Vec3.f_82478_;
    private Vec3 endPos = Vec3.f_82478_;
    private Vec3 faceTowards = Vec3.f_82478_;
    /**
     * Starts at 1, so the division in the tick has a non-zero divisor.
     */
    private int totalTicks = 1;
    private int ticksElapsed;

    public SleepParalysisEntity(EntityType<? extends SleepParalysisEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20225_(true);
        this.m_20331_(true);
    }

    public static SleepParalysisEntity spawn(ServerLevel level, Vec3 start, Vec3 end,
                                              Vec3 faceTowards, int totalTicks) {
        SleepParalysisEntity entity =
                new SleepParalysisEntity(ModEntityTypes.SLEEP_PARALYSIS.get(), level);
        entity.startPos = start;
        entity.endPos = end;
        entity.faceTowards = faceTowards;
        // Zero or negative durations become 1, so the entity reaches the end and is removed on its
        // first tick.
        entity.totalTicks = Math.max(1, totalTicks);
        entity.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        entity.facePoint(faceTowards);
        level.m_7967_(entity);
        return entity;
    }

    /** Turn to face the point horizontally: 0 = facing +Z, −90 = facing +X. */
    private void facePoint(Vec3 point) {
        double dx = point.f_82479_ - this.m_20185_();
        double dz = point.f_82481_ - this.m_20189_();
        // Too close horizontally for atan2 to give a useful angle, so the current yaw is kept.
        if (dx * dx + dz * dz < 1.0e-4) {
            return;
        }
        // atan2 measures from +X, and the 90 shift turns that into yaw. For a point straight
        // toward −X (dx = −1, dz = 0): 180 − 90 = 90.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.m_146922_(yaw);
        this.f_19859_ = yaw;
    }

    @Override
    public void m_8119_() {
        // While puppeted, the server-side movement does not run.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) {
            return;
        }
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            return;
        }
        ticksElapsed++;
        // With totalTicks 40, tick 10 gives 0.25 of the way. The min keeps the fraction at or
        // below 1.
        double fraction = Math.min(1.0, (double) ticksElapsed / totalTicks);
        Vec3 pos = startPos.m_165921_(endPos, fraction);
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        facePoint(faceTowards);
        if (ticksElapsed >= totalTicks) {
            this.m_146870_();
        }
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
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
