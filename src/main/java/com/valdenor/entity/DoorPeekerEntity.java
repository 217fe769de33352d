package com.valdenor.entity;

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
 * "The Door" scare — a face peeking through a door.
 *
 * <p>It has no physics or gravity, can't be hurt and can't be picked. It spawns
 * just outside the watched doorway; once the door opens, a SYNCHED phase tells
 * every client to play the rise animation.
 */
public class DoorPeekerEntity extends Entity {

    /**
     * Synched so the server's phase change reaches every client that renders the face.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.m_135353_(DoorPeekerEntity.class, EntityDataSerializers.f_135028_);

    /** Spawned but not yet active (door not yet opened by the trigger). */
    public static final int PHASE_WAITING = 0;
    /** Door opened: the face rises. */
    public static final int PHASE_RISING = 1;

    /** Client-only age counter for the current RISING phase. */
    private int clientRiseTicks;
    /**
     * Starts at -1 so the first client tick always sees a phase change.
     */
    private int prevPhase = -1;

    public DoorPeekerEntity(EntityType<? extends DoorPeekerEntity> type, Level level) {
        super(type, level);
        // No physics, no gravity: the face stays where it was placed, floating by the doorway.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_PHASE, PHASE_WAITING);
    }

    public int getPhase() {
        return this.f_19804_.m_135370_(DATA_PHASE);
    }

    public void setPhase(int phase) {
        this.f_19804_.m_135381_(DATA_PHASE, phase);
    }

    /** Ticks since the RISING phase began (client-side, for the animation). */
    public int getClientRiseTicks() {
        return clientRiseTicks;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            int phase = getPhase();
            if (phase != prevPhase) {
                // Reset on each switch into RISING, so the animation restarts if the phase is set
                // again.
                if (phase == PHASE_RISING) clientRiseTicks = 0; // restart the rise count
                prevPhase = phase;
            }
            if (phase == PHASE_RISING) {
                clientRiseTicks++;
            }
        }
        // Server-side lifecycle is driven by {@link DoorPeekerEvents}: the entity is
        // removed once the rise animation finishes.
    }

    /** Spawns a door peeker at the given world position (just outside the doorway). */
    public static DoorPeekerEntity spawnAt(ServerLevel level, double x, double y, double z, float yRot) {
        DoorPeekerEntity peeker = new DoorPeekerEntity(ModEntityTypes.DOOR_PEEKER.get(), level);
        peeker.m_6034_(x, y, z);
        peeker.m_146922_(yRot);
        // Previous yaw set too so the first rendered frame does not turn in from zero.
        peeker.f_19859_ = yRot;
        level.m_7967_(peeker);
        return peeker;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Ignores all damage, so it can only be removed by the scare's own code.
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    /**
     * Not saved with its chunk: the watch that times the face out lives only in
     * {@link DoorPeekerEvents}, so a reloaded face would never go.
     */
    @Override
    public boolean m_142391_() {
        return false;
    }

    /** Nothing is saved or loaded; the face has no state of its own. */
    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
