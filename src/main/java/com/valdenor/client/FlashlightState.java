/*
 * Answers whether a player's flashlight is on. The local player's state comes straight from
 * Flashlight; every other player's comes from a UUID map filled by setRemote, and unknown players
 * count as off.
 */
package com.valdenor.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class FlashlightState {

    /**
     * Concurrent map, so writes and render-time reads need no extra locking; entries are
     * overwritten but never removed here.
     */
    private static final Map<UUID, Boolean> REMOTE_STATE = new ConcurrentHashMap<>();

    private FlashlightState() {
    }

    public static boolean isOn(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && player.m_20148_().equals(mc.f_91074_.m_20148_())) {
            return Flashlight.isOn();
        }
        return REMOTE_STATE.getOrDefault(player.m_20148_(), false);
    }

    public static void setRemote(UUID playerId, boolean on) {
        REMOTE_STATE.put(playerId, on);
    }
}
