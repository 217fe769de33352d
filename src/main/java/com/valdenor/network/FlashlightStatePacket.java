/*
 * Carries one player's flashlight on/off flag from the server to clients, keyed by that player's
 * UUID. decode rebuilds the packet from the buffer, and handle stores the flag for that player
 * through FlashlightState.setRemote on the main thread.
 */
package com.valdenor.network;

import com.valdenor.client.FlashlightState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → tracking clients: sync a player's flashlight on/off. */
public final class FlashlightStatePacket {
    private final UUID playerId;
    private final boolean on;

    public FlashlightStatePacket(UUID playerId, boolean on) {
        this.playerId = playerId;
        this.on = on;
    }

    /**
     * The UUID goes first and the flag second, and decode must read them back in this same order.
     */
    public static void encode(FlashlightStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        buf.writeBoolean(msg.on);
    }

    public static FlashlightStatePacket decode(FriendlyByteBuf buf) {
        return new FlashlightStatePacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(FlashlightStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> FlashlightState.setRemote(msg.playerId, msg.on));
        ctx.setPacketHandled(true);
    }
}
