package com.valdenor.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A lifeless body prop: no physics, no gravity, silent and invulnerable. It comes in three
 * variants; the variant is synced to clients and saved with the entity.
 */
public class CorpseEntity extends Entity {

    private static final EntityDataAccessor<Byte> DATA_VARIANT =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135027_);

    public CorpseEntity(EntityType<? extends CorpseEntity> entityType, Level level) {
        super(entityType, level);
        // Physics off with gravity off means the body stays exactly where it was placed.
        this.f_19794_ = true; // no physics
        this.m_20242_(true); // no gravity -- nothing here can move itself
        this.m_20225_(true); // silent
        this.m_20331_(true); // invulnerable
    }

    /**
     * Values are 0 to 2 because setVariant is the only writer besides the default of 0.
     */
    public int getVariant() { return this.m_20088_().m_135370_(DATA_VARIANT).byteValue(); }

    /**
     * floorMod keeps the stored value in 0 to 2, so -1 becomes 2 and 5 becomes 2.
     */
    public void setVariant(int variant) { this.m_20088_().m_135381_(DATA_VARIANT, (byte) Math.floorMod(variant, 3)); }

    /**
     * The default variant is 0 until setVariant or a loaded tag replaces it.
     */
    @Override
    protected void m_8097_() { this.f_19804_.m_135372_(DATA_VARIANT, (byte) 0); }

    /** Takes no damage. */
    @Override
    public boolean m_6469_(DamageSource damageSource, float amount) { return false; }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    protected void m_7378_(CompoundTag tag) { setVariant(tag.m_128445_("Variant")); }

    @Override
    protected void m_7380_(CompoundTag tag) { tag.m_128344_("Variant", (byte) getVariant()); }
}
