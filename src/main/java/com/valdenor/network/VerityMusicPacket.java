/*
 * Sends one of three music commands from the server to a client. The client maps the command to
 * the matching VerityMusic call on the main thread, only on the client distribution.
 */
package com.valdenor.network;

import com.valdenor.client.VerityMusic;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: control Verity's music. */
public final class VerityMusicPacket {
    /**
     * Each switch case in handle maps one constant to one VerityMusic call. A constant added here
     * also needs its own case there, or packets carrying it will do nothing.
     */
    public enum Action { START, FADE_OUT, LOWER_PITCH }

    private final Action action;

    public VerityMusicPacket(Action action) { this.action = action; }

    public static void encode(VerityMusicPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
    }

    public static VerityMusicPacket decode(FriendlyByteBuf buf) {
        return new VerityMusicPacket(buf.m_130066_(Action.class));
    }

    public static void handle(VerityMusicPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            switch (msg.action) {
                case START -> VerityMusic.start();
                case FADE_OUT -> VerityMusic.fadeOut();
                case LOWER_PITCH -> VerityMusic.lowerPitch();
            }
        }));
        ctx.setPacketHandled(true);
    }
}
