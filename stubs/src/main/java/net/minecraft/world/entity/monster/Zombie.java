// Stand-in for Minecraft's Zombie: a vanilla monster of the night (it walks and hits like any monster here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Sets up no goals, unlike Minecraft's Zombie.
 */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }
}
