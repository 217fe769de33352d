/*
 * Every 300 server ticks, at the end of the tick, rolls a 0.3% chance for each eligible player to
 * try spawning an anguish near them. Players are skipped if they are dead, in creative or
 * spectator, not in a server level, or not under open sky.
 */
package com.valdenor.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "valdenor")
public final class AnguishNaturalEvents {

    private AnguishNaturalEvents() {}

    private static final int CHECK_INTERVAL_TICKS = 300;
    private static final float SPAWN_CHANCE = 0.003f;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick count modulo 300 gives one check every 15 seconds at 20 ticks per second. At
        // 0.003 per check, that averages about one attempt per 333 checks per player, roughly
        // every 83 minutes.
        if (event.phase != TickEvent.Phase.END
                || (event.getServer().m_129921_() % CHECK_INTERVAL_TICKS) != 0) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) {
                continue;
            }
            if (!(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            // only for players standing under open sky
            if (!level.m_45527_(player.m_20183_())) {
                continue;
            }
            if (level.m_213780_().m_188501_() < SPAWN_CHANCE) {
                // AnguishEntity.spawn() itself checks the one-per-player
                // singleton - this just decides *whether* an attempt happens
                // at all this interval
                AnguishEntity.spawn(level, player);
            }
        }
    }
}
