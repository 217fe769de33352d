// Stand-in for Minecraft's AttributeSupplier: the base attribute values an entity type is created with.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    private AttributeSupplier(Map<Attribute, Double> baseValues) {
        this.baseValues = Collections.unmodifiableMap(new LinkedHashMap<>(baseValues));
    }

    /** A fresh instance at the supplied base value, or null when this supplier lacks the attribute. */
    public AttributeInstance createInstance(Attribute attribute) {
        Double base = baseValues.get(attribute);
        return base == null ? null : new AttributeInstance(attribute, base);
    }

    public static class Builder {
        private final Map<Attribute, Double> baseValues = new LinkedHashMap<>();

        /** add: the attribute at this base value (a later add of the same attribute replaces it). */
        public Builder m_22268_(Attribute attribute, double baseValue) {
            baseValues.put(attribute, baseValue);
            return this;
        }

        /** build */
        public AttributeSupplier m_22265_() {
            // The builder still takes adds after this; Minecraft's refuses them.
            return new AttributeSupplier(baseValues);
        }
    }
}
