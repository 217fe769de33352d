/*
 * Asks the client to show EventMakerFlashOverlay with a color and a duration in ticks. encode
 * writes the color with writeInt and the ticks with m_130130_, and decode reads them in that order
 * with readInt and m_130242_. handle calls the overlay on the client game thread, and the message
 * is registered as id 22.
 */
package com.valdenor.network;

import com.valdenor.client.EventMakerFlashOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: overlay a solid screen flash using the timeline event's color/duration. */
public final class EventMakerFlashPacket {

    private final int color;
    private final int ticks;

    public EventMakerFlashPacket(int color, int ticks) {
        this.color = color;
        this.ticks = ticks;
    }

    public static void encode(EventMakerFlashPacket m, FriendlyByteBuf buf) {
        buf.writeInt(m.color);
        buf.m_130130_(m.ticks);
    }

    /**
     * Field order matters here: swapping the two reads would take the color's bytes as the tick
     * count.
     */
    public static EventMakerFlashPacket decode(FriendlyByteBuf buf) {
        return new EventMakerFlashPacket(buf.readInt(), buf.m_130242_());
    }

    public static void handle(EventMakerFlashPacket m, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EventMakerFlashOverlay.flash(m.color, m.ticks)));
        ctx.setPacketHandled(true);
    }
}
