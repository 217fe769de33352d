/*
 * Sent by a client to ask the server to play one of the camera recorder's tapes. The index travels
 * as a single int and is passed as-is to CameraRecorder.startPlayback for the sender.
 */
package com.valdenor.network;

import com.valdenor.item.CameraRecorder;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: play back one of the camera recorder's tapes. */
public final class PlayTapePacket {
    private final int tapeIndex;

    public PlayTapePacket(int tapeIndex) { this.tapeIndex = tapeIndex; }

    public static void encode(PlayTapePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.tapeIndex);
    }
    public static PlayTapePacket decode(FriendlyByteBuf buf) {
        return new PlayTapePacket(buf.m_130242_());
    }

    public static void handle(PlayTapePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // The sender is looked up inside the queued task, and a null sender means the request
            // is ignored.
            ServerPlayer player = ctx.getSender();
            if (player != null) CameraRecorder.startPlayback(player, msg.tapeIndex);
        });
        ctx.setPacketHandled(true);
    }
}
