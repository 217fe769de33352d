// Stand-in for Minecraft's DefaultAttributes: the attribute supplier each living entity type is created with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    /** What every living entity has (LivingEntity.createLivingAttributes), for types nobody registered. */
    private static final AttributeSupplier LIVING = new AttributeSupplier.Builder()
            .m_22268_(Attributes.f_22276_, Attributes.f_22276_.m_22082_())
            .m_22268_(Attributes.f_22278_, Attributes.f_22278_.m_22082_())
            .m_22268_(Attributes.f_22279_, Attributes.f_22279_.m_22082_())
            .m_22268_(Attributes.f_22284_, Attributes.f_22284_.m_22082_())
            .m_22265_();
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /** Filled from EntityAttributeCreationEvent (Forge's put). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** getSupplier */
    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        // This fallback lacks armour toughness, which Minecraft's living attributes include.
        return SUPPLIERS.getOrDefault(type, LIVING);
    }
}
