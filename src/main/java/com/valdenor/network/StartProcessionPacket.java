/*
 * Sends the three integer coordinates of a spawn position from the server to a client. The client
 * arms the death procession overlay with them through DeathProcessionOverlay.arm on the main
 * thread.
 */
package com.valdenor.network;

import com.valdenor.client.DeathProcessionOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: arm the death procession at the given spawn position. */
public final class StartProcessionPacket {
    public final int spawnX, spawnY, spawnZ;

    public StartProcessionPacket(int spawnX, int spawnY, int spawnZ) {
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.spawnZ = spawnZ;
    }

    /**
     * Coordinates are written as x, y, z, each a fixed-width int, and decode reads them back in
     * that order into the constructor.
     */
    public static void encode(StartProcessionPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.spawnX);
        buf.writeInt(msg.spawnY);
        buf.writeInt(msg.spawnZ);
    }

    public static StartProcessionPacket decode(FriendlyByteBuf buf) {
        return new StartProcessionPacket(buf.readInt(), buf.readInt(), buf.readInt());
    }

    public static void handle(StartProcessionPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DeathProcessionOverlay.arm(msg.spawnX, msg.spawnY, msg.spawnZ));
        ctx.setPacketHandled(true);
    }
}
