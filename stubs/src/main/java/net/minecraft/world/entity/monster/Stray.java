// Stand-in for Minecraft's Stray: a vanilla monster the mod keeps out of its levels.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Shoots no arrows, unlike Minecraft's Stray.
 */
public class Stray extends Monster {
    public Stray(EntityType<? extends Stray> type, Level level) {
        super(type, level);
    }
}
