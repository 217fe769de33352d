// Stand-in for Minecraft's Monster: the hostile pathfinding mob the mod's creatures extend.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** createMonsterAttributes: the living attributes, a follow range of 16 and attack damage. */
    public static AttributeSupplier.Builder m_33035_() {
        return new AttributeSupplier.Builder()
                .m_22268_(Attributes.f_22276_, Attributes.f_22276_.m_22082_())
                .m_22268_(Attributes.f_22278_, Attributes.f_22278_.m_22082_())
                .m_22268_(Attributes.f_22279_, Attributes.f_22279_.m_22082_())
                .m_22268_(Attributes.f_22284_, Attributes.f_22284_.m_22082_())
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22281_, Attributes.f_22281_.m_22082_());
    }
}
