/*
 * Moves the author's live timeline preview to a chosen tick on the server. handle re-parses the
 * JSON sent with each request, seeks with TimelinePlayer.scrub, and reads the resulting
 * actor-to-entity map from TimelinePlayer.sceneEntities. It sends that map back as an
 * EventMakerScenePacket and logs each actor's state. Rejected requests are only logged, and the
 * client gets no reply.
 */
package com.valdenor.network;

import com.valdenor.ValdeNor;
import com.valdenor.eventmaker.Timeline;
import com.valdenor.eventmaker.TimelineIO;
import com.valdenor.eventmaker.TimelinePlayer;

import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> server: jump the live timeline to {@code tick}. The server re-parses
 * {@code json}, seeks, and replies with the scene's entity ids.
 */
public final class EventMakerScrubPacket {

    private final int tick;
    private final String json;

    public EventMakerScrubPacket(int tick, String json) {
        this.tick = tick;
        this.json = json;
    }

    /**
     * The tick is written before the JSON, and decode reads them in that order with the same
     * 262144 limit.
     */
    public static void encode(EventMakerScrubPacket m, FriendlyByteBuf buf) {
        buf.m_130130_(m.tick);
        buf.m_130072_(m.json, 262144);
    }

    public static EventMakerScrubPacket decode(FriendlyByteBuf buf) {
        return new EventMakerScrubPacket(buf.m_130242_(), buf.m_130136_(262144));
    }

    public static void handle(EventMakerScrubPacket m, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null || !(sender.m_9236_() instanceof ServerLevel level)) return;
            // Unlike in EventMakerActionPacket, a failed m_20310_(2) test here leaves a warning in
            // the log.
            if (!sender.m_20310_(2)) {
                ValdeNor.LOGGER.warn("[EM] scrub: sender lacks permission, ignored");
                return;
            }
            // The JSON is parsed on every scrub, so the seek uses whatever the client sent,
            // whether saved or not.
            Timeline t = TimelineIO.fromJson(m.json);
            if (t == null) {
                ValdeNor.LOGGER.warn("[EM] scrub: bad json, ignored");
                return;
            }
            TimelinePlayer.scrub(level, sender, t, m.tick);
            // Hand the author the live entity id for each actor — see EventMakerScenePacket.
            Map<String, Integer> scene = TimelinePlayer.sceneEntities(sender);
            CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new EventMakerScenePacket(scene));
            // Debug log of where each actor ended up after the seek.
            StringBuilder sb = new StringBuilder();
            for (Timeline.Actor a : t.actors) {
                Integer id = scene.get(a.id);
                // An actor with no entry in the map, or whose id makes m_6815_ return null, is
                // reported as MISSING.
                Entity e = id == null ? null : level.m_6815_(id);
                sb.append(a.id).append('=');
                // Otherwise the entry shows the id and four values from e, with two, two, two and
                // one decimals. Locale.ROOT keeps the '.' separator, giving for example
                // "hero=id42(1.50,64.00,-3.25,yaw90.0) ".
                if (e == null) sb.append("MISSING");
                else sb.append(String.format(Locale.ROOT, "id%d(%.2f,%.2f,%.2f,yaw%.1f)",
                        id, e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_()));
                sb.append(' ');
            }
            ValdeNor.LOGGER.info("[EM] scrub tick={} -> {}", m.tick, sb);
        });
        ctx.setPacketHandled(true);
    }
}
