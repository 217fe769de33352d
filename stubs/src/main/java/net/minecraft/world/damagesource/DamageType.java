// Stand-in for Minecraft's DamageType: the name of a kind of damage and the damage-type tags it is in.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;

/**
 * Tags sit on the type here, not in a registry.
 */
public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
}
