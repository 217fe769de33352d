// Stand-in for Forge's ForgeRegistry: Forge's face of a game registry (id -> object and back), refusing duplicate ids.
package net.minecraftforge.registries;

import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;

    public ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    public void register(ResourceLocation id, V value) {
        if (registry.m_7745_(id) != null) {
            throw new IllegalStateException("Duplicate registration " + id + " in registry " + registry.key());
        }
        registry.register(id, value);
    }

    @Override
    public V getValue(ResourceLocation id) {
        return registry.m_7745_(id);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }
}
