/*
 * Once per client tick, this handler drains queued presses of a rebindable key. Each press made
 * in-game with no screen open sends the current Event Maker timeline to the server as JSON. When
 * there is nothing to run, a short hint is shown to the player instead.
 */
package com.valdenor.client.eventmaker;

import com.valdenor.eventmaker.Timeline;
import com.valdenor.eventmaker.TimelineIO;
import com.valdenor.network.CameraNetwork;
import com.valdenor.network.EventMakerActionPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Key (default R) that sends the current Event Maker timeline to the server to run.
 */
@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class EventMakerRunKey {
    public static final KeyMapping KEY = new KeyMapping(
            "key.valdenor.eventmaker_run",
            InputConstants.Type.KEYSYM,
            org.lwjgl.glfw.GLFW.GLFW_KEY_R,
            "key.categories.valdenor.main");

    private EventMakerRunKey() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Each loop pass consumes one queued press, including passes that hit continue, so skipped
        // presses do not linger and fire later.
        while (KEY.m_90859_()) {
            // Only in-game with no screen open, and only when there is an animation to run.
            if (mc.f_91074_ == null) continue;
            if (mc.f_91080_ != null) continue; // never pierce an open menu
            if (!EventMakerState.hasContent()) {
                // The true flag shows the hint above the hotbar instead of in chat.
                mc.f_91074_.m_5661_(Component
                        .m_237113_("No Event Maker animation yet - open /eventmaker and add a model first."), true);
                continue;
            }
            Timeline t = EventMakerState.timeline();
            // The timeline is sanitised before it is serialised, so the JSON that is sent reflects
            // the sanitised state.
            t.sanitise();
            // One packet goes out per accepted press, so two queued presses send the timeline
            // twice.
            CameraNetwork.CHANNEL.sendToServer(new EventMakerActionPacket(
                    1, t.name, TimelineIO.toJson(t)));
        }
    }
}
