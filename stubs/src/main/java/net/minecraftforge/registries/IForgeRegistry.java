// Stand-in for Forge's IForgeRegistry: a registry of id -> object.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    V getValue(ResourceLocation id);

    ResourceLocation getKey(V value);
}
