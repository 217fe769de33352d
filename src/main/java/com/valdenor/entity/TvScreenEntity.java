package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Client-side-rendered TV screen. Server syncs a single "playing" flag; each client counts
 * its own elapsed ticks from that flag to drive the animation.
 */
public class TvScreenEntity extends Entity {

    /**
     * Registered against this class so the data slot id is unique in its hierarchy; the default
     * value is set in defineSynchedData.
     */
    private static final EntityDataAccessor<Boolean> DATA_PLAYING =
            SynchedEntityData.m_135353_(TvScreenEntity.class, EntityDataSerializers.f_135035_);

    /** Number of frames in the animation loop. */
    public static final int FRAME_COUNT = 57;
    /** Ticks per animation frame. */
    public static final int TICKS_PER_FRAME = 2;
    /** Length of one full animation loop, in ticks. */
    public static final int LOOP_TICKS = FRAME_COUNT * TICKS_PER_FRAME;

    // CLIENT-SIDE only — each viewer tracks their own elapsed time via the synced flag.
    private boolean clientWasPlaying;
    private int clientPlayTicks;

    public TvScreenEntity(EntityType<? extends TvScreenEntity> type, Level level) {
        super(type, level);
        // Without physics or gravity the screen stays exactly where it was placed.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_PLAYING, false);
    }

    public boolean isPlaying() { return this.f_19804_.m_135370_(DATA_PLAYING); }

    public void setPlaying(boolean playing) {
        this.f_19804_.m_135381_(DATA_PLAYING, playing);
    }

    /** Client-side: ticks since this screen last started playing (0 when stopped). */
    public int getClientPlayTicks() { return clientPlayTicks; }

    @Override
    public void m_8119_() {
        // A puppet skips its own server-side tick; the client still runs the animation counter.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) return;
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            boolean now = isPlaying();
            // Any change of the flag resets the counter, so each start plays from frame 0 and
            // stopping reads back 0.
            if (now != clientWasPlaying) {
                clientWasPlaying = now;
                clientPlayTicks = 0;
            } else if (now) {
                clientPlayTicks++;
            }
        }
    }

    public static TvScreenEntity spawnAt(ServerLevel level, double x, double y, double z, float yaw) {
        TvScreenEntity screen = new TvScreenEntity(ModEntityTypes.TV_SCREEN.get(), level);
        screen.m_6034_(x, y, z);
        screen.m_146922_(yaw);
        // Setting the previous yaw too keeps the first rendered frame from interpolating from 0 to
        // the target yaw.
        screen.f_19859_ = yaw;
        level.m_7967_(screen);
        return screen;
    }

    /**
     * Damage is always refused, so the screen cannot be destroyed by attacks.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override public boolean m_6087_() { return false; }

    /**
     * Nothing is saved, so the playing flag returns to false after a reload.
     */
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
