// Stand-in for Minecraft's Structure: a kind of generated structure (a village...) and its structure tags.
package net.minecraft.world.level.levelgen.structure;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public record Structure(ResourceLocation id, Set<TagKey<Structure>> tags) {
}
