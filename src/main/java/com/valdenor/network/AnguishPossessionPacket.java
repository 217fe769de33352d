/*
 * Carries the possession overlay state from the server into AnguishPossessionOverlay. encode
 * writes the flag and then the fraction, and decode reads them back in that same order. handle
 * defers the overlay update to the game thread through enqueueWork. CameraNetwork registers it as
 * id 12, bound for the client only.
 */
package com.valdenor.network;

import com.valdenor.client.AnguishPossessionOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Drives the possession meter overlay: {@code active} toggles it and
 * {@code meterFraction} is the meter's fill.
 */
public final class AnguishPossessionPacket {

    public final boolean active;
    public final float meterFraction;

    public AnguishPossessionPacket(boolean active, float meterFraction) {
        this.active = active;
        this.meterFraction = meterFraction;
    }

    public static void encode(AnguishPossessionPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.writeFloat(msg.meterFraction);
    }

    /**
     * The boolean is read before the float to mirror encode; if this order were swapped, the float
     * would be read from the wrong bytes.
     */
    public static AnguishPossessionPacket decode(FriendlyByteBuf buf) {
        return new AnguishPossessionPacket(buf.readBoolean(), buf.readFloat());
    }

    public static void handle(AnguishPossessionPacket msg,
                              Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The overlay update runs later on the main thread rather than on the thread that calls
        // handle, and setPacketHandled marks the message as consumed either way.
        ctx.enqueueWork(() -> AnguishPossessionOverlay.update(msg.active, msg.meterFraction));
        ctx.setPacketHandled(true);
    }
}
