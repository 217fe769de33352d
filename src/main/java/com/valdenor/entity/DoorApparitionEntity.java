package com.valdenor.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A door apparition: an invulnerable entity without physics or gravity that
 * cannot be picked or pushed and stores no data.
 */
public class DoorApparitionEntity extends Entity {

    public DoorApparitionEntity(EntityType<? extends DoorApparitionEntity> type, Level level) {
        super(type, level);
        // Sets the no-physics flag, so the apparition moves through blocks without colliding.
        this.f_19794_ = true;
        // Marks the entity invulnerable and turns off its gravity.
        this.m_20225_(true);
        this.m_20331_(true);
    }

    @Override
    public boolean m_6469_(DamageSource src, float amount) { return false; }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_6094_() { return false; }

    /** Not saved with its chunk: only {@link BedHideEvents}, in memory, removes it. */
    @Override
    public boolean m_142391_() { return false; }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}
}
