package com.valdenor.eventmaker;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the AI hands off the puppet. Timeline-driven entities are tracked
 * by UUID; on the server their living tick is cancelled so they only move
 * by script.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class PuppetControl {

    /**
     * Plain HashSet with no locking; it is meant to be touched only from the server thread.
     */
    private static final Set<UUID> PUPPETS = new HashSet<>();

    /** Entity tag for puppet actors; tagged entities that are not tracked puppets are refused on join. */
    public static final String TAG = "valdenor_puppet";

    private PuppetControl() {}

    public static void mark(Entity e) {
        if (e != null) {
            PUPPETS.add(e.m_20148_());
        }
    }

    public static void release(Entity e) {
        if (e != null) {
            PUPPETS.remove(e.m_20148_());
        }
    }

    public static boolean isPuppet(Entity e) {
        return e != null && PUPPETS.contains(e.m_20148_());
    }

    /** Drop all tracked puppets (server stopping - the level is going away). */
    public static void clear() {
        PUPPETS.clear();
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Client-side ticks are left alone; only the server copy is frozen.
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (isPuppet(event.getEntity())) {
            // Cancelling the living tick also skips AI and physics, so a puppet stays put unless a
            // script moves it.
            event.setCanceled(true); // full stop - position is entirely scripted
        }
    }

    /**
     * Refuses server-side joins of entities carrying the puppet tag that are
     * not currently tracked as puppets (e.g. leftovers loaded from disk).
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Tracked UUIDs are cleared on server stop, so after a restart every tagged entity loaded
        // from disk is refused here.
        if (e.m_19880_().contains(TAG) && !isPuppet(e)) {
            event.setCanceled(true);
        }
    }
}
