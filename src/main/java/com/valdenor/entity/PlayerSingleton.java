package com.valdenor.entity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Shared lifecycle for "one instance per player" entities: claim, release and
 * healing of stale claims.
 */
final class PlayerSingleton<T extends Entity> {

    /**
     * Weak references so a claim never keeps a dead entity in memory; the concurrent map allows
     * lookups from more than one thread.
     */
    private final Map<UUID, WeakReference<T>> claimed = new ConcurrentHashMap<>();

    /**
     * Stale claims are cleared first, so a removed or collected instance does not block a new
     * spawn.
     */
    boolean canSpawnFor(UUID player) {
        healIfStale(player);
        return !claimed.containsKey(player);
    }

    /**
     * Replaces any earlier claim for this player without checking for one.
     */
    void claim(UUID player, T instance) {
        claimed.put(player, new WeakReference<>(instance));
    }

    void release(UUID player) {
        claimed.remove(player);
    }

    T instanceFor(UUID player) {
        healIfStale(player);
        WeakReference<T> ref = claimed.get(player);
        return ref == null ? null : ref.get();
    }

    /**
     * Strongly-referenced snapshot of every still-live owned instance - for
     * callers that need to operate over ALL of them rather than look up one
     * player's directly.
     */
    List<T> liveInstances() {
        List<T> out = new ArrayList<>();
        for (Map.Entry<UUID, WeakReference<T>> e : claimed.entrySet()) {
            T instance = e.getValue().get();
            // A stricter check than healIfStale: instances that are no longer alive are skipped as
            // well, but their claims are left in place.
            if (instance != null && instance.m_6084_() && !instance.m_213877_()) {
                out.add(instance);
            }
        }
        return out;
    }

    /**
     * Drops the player's claim if its instance was garbage-collected or has
     * been removed from the world, so a lingering entry can't block
     * canSpawnFor() for that player.
     */
    private void healIfStale(UUID player) {
        WeakReference<T> ref = claimed.get(player);
        if (ref == null) {
            return;
        }
        T instance = ref.get();
        // Only instances that have been collected or removed are cleared; a dead entity that has
        // not yet been removed keeps its claim.
        if (instance == null || instance.m_213877_()) {
            claimed.remove(player);
        }
    }
}
