/*
 * Carries a client's space tap to the server as a message with no payload. encode writes nothing
 * and decode makes a new instance. handle passes the sending player to
 * AnguishPossessionEvents.onSpaceTap.
 */
package com.valdenor.network;

import com.valdenor.entity.AnguishPossessionEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: the possessed player tapped space to fight back. Carries no data. */
public final class AnguishSpaceTapPacket {

    public static void encode(AnguishSpaceTapPacket msg, FriendlyByteBuf buf) {}

    public static AnguishSpaceTapPacket decode(FriendlyByteBuf buf) {
        return new AnguishSpaceTapPacket();
    }

    public static void handle(AnguishSpaceTapPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The tap is applied inside enqueueWork rather than on the network thread. A null sender
        // drops it.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }
            AnguishPossessionEvents.onSpaceTap(player);
        });
        // Marked handled at once, before the queued work has run.
        ctx.setPacketHandled(true);
    }
}
