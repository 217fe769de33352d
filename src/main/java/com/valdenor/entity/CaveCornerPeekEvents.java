package com.valdenor.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Arms a one-in-10K-per-tick chance per player for the Leaner corner peek. Once armed, it tries to
 * place the peek once a second until one lands. Per-player and never saved; cleared on logout.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class CaveCornerPeekEvents {

    private static final int ODDS = 10_000; // 1 in 10K per tick
    private static final int RETRY_INTERVAL = 20; // armed: try to place every second
    private static final Set<UUID> ARMED = new HashSet<>();

    private CaveCornerPeekEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick; the END check keeps the START phase from doubling the rolls.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // skip creative, spectators and the dead
            if (player.m_7500_() || player.m_5833_() || !player.m_6084_()) continue;
            if (!(player.m_9236_() instanceof ServerLevel level)) continue;
            UUID id = player.m_20148_();
            if (!ARMED.contains(id)) {
                // Each unarmed player rolls once per tick; with 20 ticks a second that averages
                // one arming per 500 seconds.
                if (level.m_213780_().m_188503_(ODDS) == 0) ARMED.add(id);
                continue;
            }
            // Spawn attempts are gated to every 20th server tick, and only while no Leaner is
            // already out for this player.
            if (event.getServer().m_129921_() % RETRY_INTERVAL != 0
                    || !LeanerEntity.canSpawnSingleton(player.m_20148_())) continue;
            // The player stays armed until a spawn actually succeeds, so a failed placement just
            // waits for the next second.
            if (LeanerEntity.spawnCornerPeek(level, player)) ARMED.remove(id);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this the set would keep the UUID of every armed player who ever left.
        ARMED.remove(event.getEntity().m_20148_());
    }
}
