// Stand-in for Minecraft's Skeleton: a vanilla monster the mod keeps out of its levels.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Shoots no arrows, unlike Minecraft's Skeleton.
 */
public class Skeleton extends Monster {
    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }
}
