/*
 * Sends the scrubbing author a map from actor id to entity id, and handle passes it to
 * EventMakerScene.update on the client game thread. EventMakerScrubPacket builds the map from
 * TimelinePlayer.sceneEntities after each seek. The entries go out as a count followed by key and
 * value pairs.
 */
package com.valdenor.network;

import com.valdenor.client.eventmaker.EventMakerScene;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client (to the scrubbing author): the live entity-id map for the current
 * scrub frame (actor id → entity id), resolved by the client against its own world.
 */
public final class EventMakerScenePacket {

    private final Map<String, Integer> scene;

    public EventMakerScenePacket(Map<String, Integer> scene) {
        this.scene = scene;
    }

    public static void encode(EventMakerScenePacket m, FriendlyByteBuf buf) {
        // For example, {"guard"=42} is written as the count 1, then "guard", then 42, and decode
        // reads the three values back in the same order.
        buf.m_130130_(m.scene.size());
        for (Map.Entry<String, Integer> e : m.scene.entrySet()) {
            buf.m_130072_(e.getKey(), 64);
            buf.m_130130_(e.getValue());
        }
    }

    public static EventMakerScenePacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A HashMap keeps no entry order, so actors are found by key rather than by position. If a
        // key appeared twice in the stream, the later value would replace the earlier one.
        Map<String, Integer> scene = new HashMap<>();
        for (int i = 0; i < n; i++) {
            scene.put(buf.m_130136_(64), buf.m_130242_());
        }
        return new EventMakerScenePacket(scene);
    }

    public static void handle(EventMakerScenePacket m, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EventMakerScene.update(m.scene)));
        ctx.setPacketHandled(true);
    }
}
