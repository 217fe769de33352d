// Stand-in for Minecraft's DamageSources: the damage sources a level hands out.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final DamageType MAGIC = new DamageType("magic", Set.of());
    private static final DamageType MOB_ATTACK = new DamageType("mob", Set.of());
    private static final DamageType PLAYER_ATTACK = new DamageType("player", Set.of());
    /**
     * Tags ride on the type here; Minecraft loads a damage type's tags from data-pack tag files.
     */
    private static final DamageType GENERIC_KILL = new DamageType("genericKill", Set.of(DamageTypeTags.f_268738_));

    private final DamageSource magic = new DamageSource(MAGIC);
    private final DamageSource genericKill = new DamageSource(GENERIC_KILL);

    public DamageSource m_269425_() {
        return magic;
    }

    public DamageSource magic() {
        return m_269425_();
    }

    public DamageSource m_287172_() {
        return genericKill;
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource(MOB_ATTACK, mob, mob);
    }

    public DamageSource m_269075_(Player player) {
        return new DamageSource(PLAYER_ATTACK, player, player);
    }
}
