// Stand-in for the in-memory connection between the local client and the integrated server, carrying one player.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class LocalConnection {
    /** One packet that arrived at its handler. */
    public record Delivery(ResourceLocation channel, NetworkDirection direction, Object message) {
    }

    private static ServerPlayer player;
    private static final List<Delivery> DELIVERED = new ArrayList<>();

    private LocalConnection() {
    }

    /** The server player of the local client once it has joined; null before and after. */
    public static ServerPlayer player() {
        return player;
    }

    public static void connect(ServerPlayer serverPlayer) {
        player = serverPlayer;
    }

    public static void disconnect() {
        player = null;
    }

    public static List<Delivery> delivered() {
        return DELIVERED;
    }

    public static void record(Delivery delivery) {
        DELIVERED.add(delivery);
    }
}
