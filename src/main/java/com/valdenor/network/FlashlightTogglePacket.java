package com.valdenor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Client → server: the player toggled their flashlight. */
public final class FlashlightTogglePacket {
    private final boolean on;

    /**
     * Carries only the requested state, not the player; the server takes identity from the
     * connection.
     */
    public FlashlightTogglePacket(boolean on) { this.on = on; }

    public static void encode(FlashlightTogglePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.on);
    }

    public static FlashlightTogglePacket decode(FriendlyByteBuf buf) {
        return new FlashlightTogglePacket(buf.readBoolean());
    }

    public static void handle(FlashlightTogglePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // The sender is read inside the queued task, so it is null when the packet did not
            // come from a player connection, and the toggle is dropped then.
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Rebroadcast to everyone tracking this player AND back to the player
            // (SELF) so their own render reflects the toggle too.
            CameraNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new FlashlightStatePacket(player.m_20148_(), msg.on));
        });
        ctx.setPacketHandled(true);
    }
}
