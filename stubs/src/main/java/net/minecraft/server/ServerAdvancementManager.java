// Stand-in for Minecraft's ServerAdvancementManager: the advancements the server knows, by id.
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    /** Makes an advancement known (Minecraft loads them from data packs). */
    public void add(Advancement advancement) {
        advancements.put(advancement.getId(), advancement);
    }

    public Collection<Advancement> getAllAdvancements() {
        return Collections.unmodifiableCollection(advancements.values());
    }

    /** getAdvancement: null when no such advancement is loaded. */
    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }
}
