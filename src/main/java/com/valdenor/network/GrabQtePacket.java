/*
 * Bundles the whole state of a grab quick-time widget so the server can push it to a client: an
 * active flag, the key, the marker and zone values, and five counters. handle forwards every field
 * unchanged to GrabQteOverlay.update.
 */
package com.valdenor.network;

import com.valdenor.client.GrabQteOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: drives the {@code GrabQteOverlay} widget. */
public final class GrabQtePacket {
    private final boolean active;
    private final int key;
    private final float marker, zoneCenter, zoneHalf;
    private final int done, needed, fails, allowedFails, flash;

    public GrabQtePacket(boolean active, int key, float marker, float zoneCenter, float zoneHalf,
                         int done, int needed, int fails, int allowedFails, int flash) {
        this.active = active; this.key = key; this.marker = marker;
        this.zoneCenter = zoneCenter; this.zoneHalf = zoneHalf;
        this.done = done; this.needed = needed; this.fails = fails;
        this.allowedFails = allowedFails; this.flash = flash;
    }

    /**
     * Field order here is the wire format: one boolean, one int, three floats, then five ints.
     * decode reads them back in exactly this sequence, so adding or moving a field means changing
     * both methods in step.
     */
    public static void encode(GrabQtePacket m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.active);
        buf.m_130130_(m.key);
        buf.writeFloat(m.marker);
        buf.writeFloat(m.zoneCenter);
        buf.writeFloat(m.zoneHalf);
        buf.m_130130_(m.done);
        buf.m_130130_(m.needed);
        buf.m_130130_(m.fails);
        buf.m_130130_(m.allowedFails);
        buf.m_130130_(m.flash);
    }

    public static GrabQtePacket decode(FriendlyByteBuf buf) {
        return new GrabQtePacket(buf.readBoolean(), buf.m_130242_(), buf.readFloat(),
            buf.readFloat(), buf.readFloat(), buf.m_130242_(), buf.m_130242_(),
            buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(GrabQtePacket m, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The inner supplier runs only on the client distribution, so the client-only overlay
        // class is never reached when this code runs on a dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
            GrabQteOverlay.update(m.active, m.key, m.marker, m.zoneCenter, m.zoneHalf,
                m.done, m.needed, m.fails, m.allowedFails, m.flash)));
        ctx.setPacketHandled(true);
    }
}
