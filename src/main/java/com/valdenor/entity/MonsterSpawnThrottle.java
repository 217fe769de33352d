/*
 * A single static FinalizeSpawn handler runs a chain of early returns (config switch, spawn type,
 * category, namespace) and only then rolls against CANCEL_CHANCE.
 */
package com.valdenor.entity;

import com.valdenor.config.ModSettings;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Thins the vanilla hostile spawn stream by cancelling about one in three
 * natural monster spawns. This mod's own monsters are never cancelled.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class MonsterSpawnThrottle {

    private static final float CANCEL_CHANCE = 0.3333333f;

    private MonsterSpawnThrottle() {}

    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!ModSettings.VANILLA_MOB_THROTTLE_ENABLED.get()) return;
        // Spawner, spawn-egg, command and other non-NATURAL spawns pass untouched.
        if (event.getSpawnType() != MobSpawnType.NATURAL) return;

        Mob mob = event.getEntity();
        if (mob.m_6095_().m_20674_() != MobCategory.MONSTER) return;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // getKey can return null for an unregistered type. Such mobs are not exempted and go on to
        // the roll.
        if (key != null && key.m_135827_().equals("valdenor")) return;

        // A draw of 0.2 cancels the spawn; a draw of 0.5 lets the mob spawn.
        if (mob.m_217043_().m_188501_() < CANCEL_CHANCE) {
            event.setSpawnCancelled(true);
        }
    }
}
