package com.valdenor.entity;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Block peeks: a player who breaks blocks may get armed, and their next
 * block break (in survival or adventure) triggers a Stalker block peek.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class BlockPeekEvents {

    private BlockPeekEvents() {}

    /** 1 in ODDS chance per block break to arm the player's next break. */
    private static final int ODDS = 100;

    /**
     * A concurrent set, so it can be changed from handlers on other threads; each UUID appears
     * only once.
     */
    private static final Set<UUID> ARMED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Arms the player's next block break for a peek; returns false if no
     *  Stalker can currently spawn for them. */
    public static boolean arm(ServerPlayer player) {
        // No arming while a Stalker for this player cannot spawn, so an armed player always has a
        // chance of a spawn.
        if (!StalkerEntity.canSpawnSingleton(player.getUUID())) {
            return false;
        }
        ARMED.add(player.getUUID());
        return true;
    }

    /**
     * LOWEST priority makes this run after the other handlers, so a break that some other handler
     * cancels neither fires nor consumes the arm.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (player.isCreative() || player.isSpectator()) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        // An armed player gets the peek on this break.
        if (ARMED.remove(player.getUUID())) {
            StalkerEntity.triggerBlockPeek(level, player, event.getPos());
            return;
        }
        // The break that arms the player never fires a peek itself; the peek waits for the next
        // break.
        if (StalkerEntity.canSpawnSingleton(player.getUUID())
                && level.getRandom().nextInt(ODDS) == 0) {
            ARMED.add(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Without this, an arm would survive a relog and fire on the first break after rejoining.
        ARMED.remove(e.getEntity().getUUID());
    }
}
