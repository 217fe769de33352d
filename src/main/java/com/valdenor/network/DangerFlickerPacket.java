/*
 * Passes a single danger flag from server to client and hands it to Flashlight.setDangerNear on
 * the game thread. The DistExecutor wrapper keeps that call to the client distribution. It is
 * registered as id 9.
 */
package com.valdenor.network;

import com.valdenor.client.Flashlight;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: tell the flashlight whether danger is near. */
public final class DangerFlickerPacket {

    private final boolean near;

    public DangerFlickerPacket(boolean near) {
        this.near = near;
    }

    public static void encode(DangerFlickerPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.near);
    }

    public static DangerFlickerPacket decode(FriendlyByteBuf buf) {
        return new DangerFlickerPacket(buf.readBoolean());
    }

    /**
     * The handler sets the flashlight flag to whatever value was sent, so sending false clears it
     * again.
     */
    public static void handle(DangerFlickerPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Flashlight.setDangerNear(msg.near)));
        ctx.setPacketHandled(true);
    }
}
