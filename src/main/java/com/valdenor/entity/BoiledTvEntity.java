package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Puppetable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A screen entity whose displayed content is driven entirely by a synced "mode"
 * (idle, a face, or a scream loop).
 */
public class BoiledTvEntity extends Entity implements Puppetable {

    public enum Mode { IDLE, FACE, SCREAM }

    private static final EntityDataAccessor<Integer> DATA_MODE =
        SynchedEntityData.m_135353_(BoiledTvEntity.class, EntityDataSerializers.f_135028_);

    /** Animation loop length in frames, and ticks each frame is held (1/10 s). */
    public static final int FRAME_COUNT = 32;
    public static final int TICKS_PER_FRAME = 2;

    /** Client-only: counts ticks since the synced mode last changed. */
    private Mode clientLastMode;
    private int clientModeTicks;

    public BoiledTvEntity(EntityType<? extends BoiledTvEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;      // no collision
        this.m_20242_(true);       // and it never falls
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_MODE, Mode.IDLE.ordinal());
    }

    public Mode getMode() {
        // The synced value is an ordinal, so reordering or removing Mode constants changes what
        // saved or in-flight values mean; a value outside the enum throws here.
        return Mode.values()[this.f_19804_.m_135370_(DATA_MODE)];
    }

    public void setMode(Mode mode) {
        this.f_19804_.m_135381_(DATA_MODE, mode.ordinal());
    }

    /** Client ticks elapsed since the current mode started (the animation driver). */
    public int getClientModeTicks() {
        return this.clientModeTicks;
    }

    // ---- Ticking ----

    @Override
    public void m_8119_() {
        // Server-side ticking stops entirely while the entity is puppeted.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) return;
        // The client branch below still runs for puppets; only the server tick is skipped above.
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            Mode m = getMode();
            // Any change of mode, including a repeat switch back to the previous one seen on this
            // client, restarts the animation count at zero.
            if (m != this.clientLastMode) { this.clientLastMode = m; this.clientModeTicks = 0; }
            else this.clientModeTicks++;
        }
    }

    // ---- Spawning ----

    /** Place a screen at the given spot facing the given yaw (horizontal, degrees). */
    public static BoiledTvEntity spawnAt(ServerLevel level, double x, double y, double z, float yaw) {
        BoiledTvEntity tv = new BoiledTvEntity(ModEntityTypes.BOILED_TV.get(), level);
        tv.m_6034_(x, y, z);
        tv.m_146922_(yaw);
        // Setting the previous yaw too keeps the first rendered frame from interpolating from zero
        // to the target facing.
        tv.f_19859_ = yaw;
        level.m_7967_(tv);
        return tv;
    }

    // ---- Static presence ----

    @Override
    protected void m_7378_(CompoundTag tag) { }

    @Override
    protected void m_7380_(CompoundTag tag) { }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false; // indestructible, like embedded scenery
    }

    @Override
    public boolean m_6087_() {
        return false; // can't be targeted
    }

    // ---- Puppet poses: one per mode ----

    @Override
    public String[] puppetPoses() {
        Mode[] modes = Mode.values();
        String[] names = new String[modes.length];
        for (int i = 0; i < modes.length; i++) names[i] = modes[i].name();
        return names;
    }

    @Override
    public void setPuppetPose(int index) {
        Mode[] modes = Mode.values();
        // Out-of-range indices are ignored, leaving the current mode unchanged.
        if (index < 0 || index >= modes.length) return;
        // The pose index maps directly to the mode ordinal, matching the order puppetPoses
        // returns.
        this.f_19804_.m_135381_(DATA_MODE, index);
    }
}
