/*
 * Syncs a pitch and roll for one entity, identified by an int id, from the server to a client.
 * handle stores the values through TiltRenderer.set, guarded to run only on the client
 * distribution.
 */
package com.valdenor.network;

import com.valdenor.client.TiltRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: set an entity's server-synced tilt (pitch and roll). */
public final class PuppetTiltPacket {
    private final int entityId;
    private final float pitch;
    private final float roll;

    public PuppetTiltPacket(int entityId, float pitch, float roll) {
        this.entityId = entityId;
        this.pitch = pitch;
        this.roll = roll;
    }

    /**
     * The order is id, then pitch, then roll. Both angles are floats, so reading them in a
     * different order in decode would swap the axes without any error.
     */
    public static void encode(PuppetTiltPacket m, FriendlyByteBuf buf) {
        buf.m_130130_(m.entityId);
        buf.writeFloat(m.pitch);
        buf.writeFloat(m.roll);
    }

    public static PuppetTiltPacket decode(FriendlyByteBuf buf) {
        return new PuppetTiltPacket(buf.m_130242_(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(PuppetTiltPacket m, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
            TiltRenderer.set(m.entityId, m.pitch, m.roll)));
        ctx.setPacketHandled(true);
    }
}
