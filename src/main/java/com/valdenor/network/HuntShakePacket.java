/*
 * Tells a client to start or stop its hunt camera shake. The tick count doubles as the on/off
 * switch, and handle applies it through CameraMotion on the main thread.
 */
package com.valdenor.network;

import com.valdenor.client.CameraMotion;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: start (or stop, when ticks is not positive) the hunt camera shake. */
public final class HuntShakePacket {
    private final int ticks;
    private final boolean ramping;

    public HuntShakePacket(int ticks, boolean ramping) {
        this.ticks = ticks;
        this.ramping = ramping;
    }

    public static void encode(HuntShakePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.ticks);
        buf.writeBoolean(msg.ramping);
    }

    public static HuntShakePacket decode(FriendlyByteBuf buf) {
        return new HuntShakePacket(buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(HuntShakePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // Any positive count starts a shake of that many ticks, for example 40 with ramping
            // true. Zero or a negative count stops the shake, and the ramping flag is then
            // ignored.
            if (msg.ticks > 0) CameraMotion.startHuntShake(msg.ticks, msg.ramping);
            else CameraMotion.stopHuntShake();
        });
        ctx.setPacketHandled(true);
    }
}
