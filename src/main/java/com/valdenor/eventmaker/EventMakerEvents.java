/*
 * Connects server events to the event maker: triggers reload once the server has started, tracked
 * puppets are cleared as it stops, and on each server tick running timelines advance first and
 * triggers are scanned after.
 */
package com.valdenor.eventmaker;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "valdenor")
public final class EventMakerEvents {

    private EventMakerEvents() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        TimelineTriggers.reload();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PuppetControl.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in both START and END phases, so keeping only END runs playback and
        // scanning once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        TimelinePlayer.tickAll(event.getServer());
        TimelineTriggers.scan(event.getServer());
    }
}
