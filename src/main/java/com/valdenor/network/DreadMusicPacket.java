/*
 * Has the same shape as ColossusMusicPacket but drives DreadMusic. A lone boolean goes over the
 * wire, and on the client's game thread true fades the music out while false starts it. It is
 * registered as id 16, bound for the client.
 */
package com.valdenor.network;

import com.valdenor.client.DreadMusic;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: start (or fade out) the Dread music. */
public final class DreadMusicPacket {

    private final boolean fadeOut;

    public DreadMusicPacket(boolean fadeOut) {
        this.fadeOut = fadeOut;
    }

    public static void encode(DreadMusicPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.fadeOut);
    }

    public static DreadMusicPacket decode(FriendlyByteBuf buf) {
        return new DreadMusicPacket(buf.readBoolean());
    }

    public static void handle(DreadMusicPacket msg,
                              Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The inner call is wrapped in a double lambda so that DistExecutor evaluates it only when
        // running on the client.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (msg.fadeOut) {
                DreadMusic.fadeOut();
            } else {
                DreadMusic.start();
            }
        }));
        ctx.setPacketHandled(true);
    }
}
