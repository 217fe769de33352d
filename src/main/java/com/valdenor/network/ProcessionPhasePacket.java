/*
 * Carries one death-procession phase number from the server to a client, which hands it to
 * DeathProcessionOverlay.onPhase on the main thread.
 */
package com.valdenor.network;

import com.valdenor.client.DeathProcessionOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: advance the death procession to the given phase. */
public final class ProcessionPhasePacket {
    /**
     * Phase codes are the ints 1 through 5. The packet itself carries any int, and handle does no
     * range check before passing it on.
     */
    public static final int RING = 1;
    public static final int RUIN = 2;
    public static final int DARK_HIDDEN = 3;
    public static final int DARK_REVEAL = 4;
    public static final int END = 5;

    public final int phase;

    public ProcessionPhasePacket(int phase) { this.phase = phase; }

    public static void encode(ProcessionPhasePacket msg, FriendlyByteBuf buf) {
        // The phase is written as a fixed-width int, which readInt in decode matches.
        buf.writeInt(msg.phase);
    }

    public static ProcessionPhasePacket decode(FriendlyByteBuf buf) {
        return new ProcessionPhasePacket(buf.readInt());
    }

    public static void handle(ProcessionPhasePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DeathProcessionOverlay.onPhase(msg.phase));
        ctx.setPacketHandled(true);
    }
}
