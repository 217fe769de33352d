/*
 * Carries an active flag and a progress value from the server to a client. handle passes both to
 * VerityJumpscareOverlay.update on the main thread.
 */
package com.valdenor.network;

import com.valdenor.client.VerityJumpscareOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: update the Verity jumpscare overlay's active state and progress. */
public final class VerityJumpscarePacket {
    public final boolean active;
    public final float progress;

    public VerityJumpscarePacket(boolean active, float progress) {
        this.active = active;
        this.progress = progress;
    }

    /**
     * The boolean is written first and the float second, and decode mirrors that order. Progress
     * is sent exactly as the sender gave it, with no clamping on either side.
     */
    public static void encode(VerityJumpscarePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.writeFloat(msg.progress);
    }

    public static VerityJumpscarePacket decode(FriendlyByteBuf buf) {
        return new VerityJumpscarePacket(buf.readBoolean(), buf.readFloat());
    }

    public static void handle(VerityJumpscarePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> VerityJumpscareOverlay.update(msg.active, msg.progress));
        ctx.setPacketHandled(true);
    }
}
