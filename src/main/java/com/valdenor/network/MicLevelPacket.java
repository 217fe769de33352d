/*
 * Pushes a microphone level and a receiving flag from the server to a client. handle passes both
 * to MicMeterOverlay.setLevel on the main thread.
 */
package com.valdenor.network;

import com.valdenor.client.MicMeterOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: a mic level for the mic meter overlay. */
public final class MicLevelPacket {
    private final float level;
    private final boolean receiving;

    public MicLevelPacket(float level, boolean receiving) {
        this.level = level;
        this.receiving = receiving;
    }

    /**
     * The float is written before the boolean, and decode reads them in that order.
     */
    public static void encode(MicLevelPacket msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.level);
        buf.writeBoolean(msg.receiving);
    }

    public static MicLevelPacket decode(FriendlyByteBuf buf) {
        return new MicLevelPacket(buf.readFloat(), buf.readBoolean());
    }

    public static void handle(MicLevelPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The call is wrapped in a client-only run, so the overlay class is reached only on the
        // client distribution.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
            MicMeterOverlay.setLevel(msg.level, msg.receiving)));
        ctx.setPacketHandled(true);
    }
}
