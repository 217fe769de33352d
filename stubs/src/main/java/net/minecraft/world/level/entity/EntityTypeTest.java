// Stand-in for Minecraft's EntityTypeTest: a class check that picks entities of one type out of a list.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    /** forClass */
    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T m_141992_(B entity) {
                return type.isInstance(entity) ? type.cast(entity) : null;
            }
        };
    }

    /** tryCast: the entity as T, or null when it is not one. */
    T m_141992_(B entity);
}
