/*
 * Tracks which players say they are crawling and holds them in the swimming pose on the server. A
 * client payload adds or removes the player's UUID in a shared set, and an end-of-tick handler
 * reads that set to set the pose. Call register once at startup so both the packet and the tick
 * handler are hooked up.
 */
package com.valdenor.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;

/**
 * Server side of the crawl pose. The client reports when crawling starts or
 * stops; the server re-applies the swimming pose every tick to crawling
 * players who are alive and not riding anything.
 */
public final class CrawlState {

    /**
     * Holds the ids of players whose latest report was true; a false report removes the id.
     */
    private static final Set<UUID> CRAWLING = ConcurrentHashMap.newKeySet();

    private CrawlState() {
    }

    public static void register() {
        // The payload type and codec are registered before the receiver so incoming packets can be
        // decoded.
        PayloadTypeRegistry.serverboundPlay().register(CrawlPayload.TYPE, CrawlPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CrawlPayload.TYPE, (payload, ctx) -> {
            UUID id = ctx.player().getUUID();
            // Repeated true reports change nothing, since a set keeps one copy, and removing an
            // absent id is a no-op.
            if (payload.crawling()) CRAWLING.add(id);
            else CRAWLING.remove(id);
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Returns early so the player list is not scanned when nobody is crawling.
            if (CRAWLING.isEmpty()) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!CRAWLING.contains(player.getUUID())) continue;
                // Skipped players keep their id, so the pose comes back once they are alive and
                // not riding.
                if (!player.isAlive() || player.isPassenger()) continue;
                if (player.getPose() == Pose.SWIMMING) continue; // already in the pose
                player.setPose(Pose.SWIMMING);
                // Recomputes the hitbox so it matches the smaller swimming pose.
                player.refreshDimensions();
            }
        });
    }

    public static boolean isCrawling(ServerPlayer player) {
        // Reflects the last client report only, not whether the pose is currently applied.
        return CRAWLING.contains(player.getUUID());
    }

    /**
     * Client -> server: whether the player is crawling.
     */
    public record CrawlPayload(boolean crawling) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CrawlPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("valdenor", "crawl"));
        /**
         * The wire format is a single boolean.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CrawlPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, CrawlPayload::crawling,
                CrawlPayload::new
        );

        @Override
        public CustomPacketPayload.Type<CrawlPayload> type() {
            return TYPE;
        }
    }
}
