// Stand-in for Minecraft's ArmorStand: a lifeless stand, here the mod's invisible camera; a marker has no size.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private static final EntityDimensions MARKER_DIMENSIONS = new EntityDimensions(0.0F, 0.0F, true);

    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        m_6034_(x, y, z);
    }

    /** setMarker: a marker stand has no size, so no hit box and its eyes at its feet. */
    public void m_31678_(boolean marker) {
        this.marker = marker;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return marker ? MARKER_DIMENSIONS : super.m_6972_(pose);
    }
}
