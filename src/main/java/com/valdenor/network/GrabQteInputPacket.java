/*
 * Sends one quick-time key press from the client, together with the marker value the client saw at
 * that moment. The server hands both to GrabQte.input for the sending player on the main thread.
 */
package com.valdenor.network;

import com.valdenor.entity.GrabQte;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a QTE key press + the marker value the client saw it on. */
public final class GrabQteInputPacket {
    private final int key;
    private final float seenMarker;

    public GrabQteInputPacket(int key, float seenMarker) {
        this.key = key;
        this.seenMarker = seenMarker;
    }

    public static void encode(GrabQteInputPacket m, FriendlyByteBuf buf) {
        buf.m_130130_(m.key);
        buf.writeFloat(m.seenMarker);
    }

    public static GrabQteInputPacket decode(FriendlyByteBuf buf) {
        return new GrabQteInputPacket(buf.m_130242_(), buf.readFloat());
    }

    public static void handle(GrabQteInputPacket m, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The sender is read before the work is queued, and the null check happens inside the
        // queued task. If there is no sender, the task does nothing.
        ServerPlayer sender = ctx.getSender();
        ctx.enqueueWork(() -> {
            if (sender != null) GrabQte.input(sender, m.key, m.seenMarker);
        });
        ctx.setPacketHandled(true);
    }
}
