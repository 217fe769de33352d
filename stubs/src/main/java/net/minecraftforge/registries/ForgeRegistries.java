// Stand-in for Forge's ForgeRegistries: the game's registries (blocks and particle types shared with BuiltInRegistries), in filling order.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    private static final List<ForgeRegistry<?>> ALL = new ArrayList<>();
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> BY_KEY = new HashMap<>();

    /**
     * Sound events, entity types and items are kept apart from BuiltInRegistries here; Forge's
     * registries back the vanilla ones.
     */
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = add(new Registry<>(key("sound_event")));
    public static final IForgeRegistry<Block> BLOCKS = add(BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = add(new Registry<>(key("entity_type")));
    public static final IForgeRegistry<Item> ITEMS = add(new Registry<>(key("item")));
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = add(BuiltInRegistries.PARTICLE_TYPE);

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(new ResourceLocation(name));
    }

    private static <V> ForgeRegistry<V> add(Registry<V> registry) {
        ForgeRegistry<V> forge = new ForgeRegistry<>(registry);
        ALL.add(forge);
        BY_KEY.put(registry.key(), forge);
        return forge;
    }

    /** Every registry, in filling order (those known only by a registry key, like creative tabs, come last). */
    public static List<ForgeRegistry<?>> all() {
        return List.copyOf(ALL);
    }

    /** The registry under a vanilla registry key (e.g. Registries.f_279569_), made on first use. */
    @SuppressWarnings("unchecked")
    static <V> ForgeRegistry<V> byKey(ResourceKey<?> key) {
        ForgeRegistry<?> existing = BY_KEY.get(key);
        return existing != null ? (ForgeRegistry<V>) existing
                : add(new Registry<>((ResourceKey<? extends Registry<V>>) key));
    }
}
