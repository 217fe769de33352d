package com.valdenor.entity;

import com.valdenor.network.CameraNetwork;
import com.valdenor.network.DangerFlickerPacket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Checks danger proximity every 5 ticks and toggles the client-side
 * "imminent danger" flicker on players who are within 24 blocks of a
 * Stalker or a Butler.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class DangerFlickerEvents {

    private DangerFlickerEvents() {}

    /**
     * At 20 ticks per second, checking every 5 ticks gives 4 checks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 5; // 4× per second
    private static final double RANGE = 24.0;

    // Track who is currently flickering so we only send toggle packets on change
    private static final Set<UUID> CURRENTLY_NEAR = new HashSet<>();
    /**
     * Starts at zero, so the first END tick pre-decrements to -1 and runs a check immediately.
     */
    private static int cooldown;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Counts down on every END tick; the proximity scan runs only when it falls to zero or
        // below.
        if (--cooldown > 0) return;
        cooldown = CHECK_INTERVAL_TICKS;

        for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
            boolean near = StalkerEntity.isDangerNear(p, RANGE)
                    || ButlerEntity.isDangerNear(p, RANGE);
            // The set holds the flicker state last sent to each client, so the two can be
            // compared.
            boolean wasNear = CURRENTLY_NEAR.contains(p.m_20148_());

            // A packet goes out only on a change, so a client stays in its last state until the
            // next toggle.
            if (near != wasNear) {
                if (near) CURRENTLY_NEAR.add(p.m_20148_());
                else      CURRENTLY_NEAR.remove(p.m_20148_());

                CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                        new DangerFlickerPacket(near));
            }
        }

        // Garbage-collect players who've disconnected
        CURRENTLY_NEAR.removeIf(uuid ->
                e.getServer().m_6846_().m_11259_(uuid) == null);
    }
}
