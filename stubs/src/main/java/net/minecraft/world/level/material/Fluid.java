// Stand-in for Minecraft's Fluid: a kind of fluid and the fluid tags it is in.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public record Fluid(String id, Set<TagKey<Fluid>> tags) {
}
