/*
 * Carries a start or fade signal for ColossusMusic from server to client as a single boolean. On
 * the game thread, handle calls fadeOut when the flag is true and start when it is false.
 * DistExecutor confines the call to the client distribution.
 */
package com.valdenor.network;

import com.valdenor.client.ColossusMusic;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: start (or fade out) the Colossus music. */
public final class ColossusMusicPacket {

    private final boolean fadeOut;

    public ColossusMusicPacket(boolean fadeOut) {
        this.fadeOut = fadeOut;
    }

    public static void encode(ColossusMusicPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.fadeOut);
    }

    public static ColossusMusicPacket decode(FriendlyByteBuf buf) {
        return new ColossusMusicPacket(buf.readBoolean());
    }

    public static void handle(ColossusMusicPacket msg,
                              Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // A value of false means start, so new ColossusMusicPacket(false) begins playback and
            // new ColossusMusicPacket(true) fades it out.
            if (msg.fadeOut) {
                ColossusMusic.fadeOut();
            } else {
                ColossusMusic.start();
            }
        }));
        ctx.setPacketHandled(true);
    }
}
