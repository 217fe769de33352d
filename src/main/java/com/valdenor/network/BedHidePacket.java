/*
 * Carries a block position from client to server when the hide key is pressed. handle runs on the
 * server thread through enqueueWork and passes the sending player and the position to
 * BedHideEvents.onKeyPressed. It is registered as id 5, bound for the server only.
 */
package com.valdenor.network;

import com.valdenor.entity.BedHideEvents;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server (play-to-server): the player pressed the hide key at a bed. */
public final class BedHidePacket {

    private final BlockPos pos;

    public BedHidePacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(BedHidePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
    }

    public static BedHidePacket decode(FriendlyByteBuf buf) {
        return new BedHidePacket(buf.m_130135_());
    }

    public static void handle(BedHidePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Only a message sent by a client has a sender; without one there is no player to act
            // for, so the queued work does nothing.
            if (player == null) {
                return;
            }
            BedHideEvents.onKeyPressed(player, msg.pos);
        });
        ctx.setPacketHandled(true);
    }
}
