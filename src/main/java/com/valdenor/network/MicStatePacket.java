/*
 * Sends two flags, listening and can-hear, from the server to a client. The client applies them to
 * the mic meter overlay through MicMeterOverlay.setListening on the main thread, only on the
 * client distribution.
 */
package com.valdenor.network;

import com.valdenor.client.MicMeterOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the listening and can-hear state for the mic meter overlay. */
public final class MicStatePacket {
    private final boolean listening;
    private final boolean canHear;

    public MicStatePacket(boolean listening, boolean canHear) {
        this.listening = listening;
        this.canHear = canHear;
    }

    /**
     * Both values are plain booleans, so their order is the only thing that tells them apart.
     * Swapping the writes here or the reads in decode would silently swap listening and canHear.
     */
    public static void encode(MicStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.listening);
        buf.writeBoolean(msg.canHear);
    }

    public static MicStatePacket decode(FriendlyByteBuf buf) {
        return new MicStatePacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(MicStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
            MicMeterOverlay.setListening(msg.listening, msg.canHear)));
        ctx.setPacketHandled(true);
    }
}
