/*
 * Tells the client to start the intro. The packet has no payload, so encode writes nothing and
 * decode just builds a new instance.
 */
package com.valdenor.network;

import com.valdenor.client.IntroSequence;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: start the intro sequence. Carries no data. */
public final class StartIntroPacket {

    public static void encode(StartIntroPacket msg, FriendlyByteBuf buf) {}

    public static StartIntroPacket decode(FriendlyByteBuf buf) {
        return new StartIntroPacket();
    }

    public static void handle(StartIntroPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // enqueueWork defers start() to the client main thread, where the tick handler and render
        // read the same static state.
        ctx.enqueueWork(IntroSequence::start);
        ctx.setPacketHandled(true);
    }
}
