// Stand-in for Minecraft's AttributeMap: a living entity's attribute instances, made from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    /** getInstance: the entity's instance of the attribute, or null when its type has no such attribute. */
    public AttributeInstance m_22146_(Attribute attribute) {
        return instances.computeIfAbsent(attribute, supplier::createInstance);
    }

    /** getValue: the attribute's current value; the attribute's default when the type lacks it. */
    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = m_22146_(attribute);
        // A missing attribute gives its default here; Minecraft throws.
        return instance == null ? attribute.m_22082_() : instance.m_22135_();
    }
}
