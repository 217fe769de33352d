/*
 * Carries an editor command from client to server and dispatches it on the server thread, by
 * action code, to TimelineIO, TimelinePlayer and TimelineTriggers. Saving and deleting both change
 * the stored set of timelines, so each one reloads TimelineTriggers afterwards. Loading replies to
 * the same player with an EventMakerOpenPacket holding the timeline JSON and the saved names.
 */
package com.valdenor.network;

import com.valdenor.eventmaker.Timeline;
import com.valdenor.eventmaker.TimelineIO;
import com.valdenor.eventmaker.TimelinePlayer;
import com.valdenor.eventmaker.TimelineTriggers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> server: a timeline action. action 0 = save ({@code json}), 1 = play,
 * 2 = stop, 3 = load by {@code name} (server replies {@link EventMakerOpenPacket}),
 * 4 = delete by {@code name}.
 */
public final class EventMakerActionPacket {

    /**
     * The action codes travel as integers, so their values form part of the wire format shared
     * with the client.
     */
    public static final int SAVE = 0;
    public static final int PLAY = 1;
    public static final int STOP = 2;
    public static final int LOAD = 3;
    public static final int DELETE = 4;

    private final int action;
    private final String name;
    private final String json;

    public EventMakerActionPacket(int action, String name, String json) {
        this.action = action;
        this.name = name;
        this.json = json;
    }

    /**
     * Both strings are written for every action, so an action that ignores one still supplies a
     * value for it. decode must read them in the same order with the same 64 and 262144 limits.
     */
    public static void encode(EventMakerActionPacket m, FriendlyByteBuf buf) {
        buf.m_130130_(m.action);
        buf.m_130072_(m.name, 64);
        buf.m_130072_(m.json, 262144);
    }

    public static EventMakerActionPacket decode(FriendlyByteBuf buf) {
        return new EventMakerActionPacket(buf.m_130242_(), buf.m_130136_(64), buf.m_130136_(262144));
    }

    public static void handle(EventMakerActionPacket m, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            // The result of sender.m_9236_() must be a ServerLevel, which is bound as level for
            // PLAY.
            if (sender == null || !(sender.m_9236_() instanceof ServerLevel level)) return;
            // SAVE, PLAY and DELETE require sender.m_20310_(2) to be true and are silently dropped
            // otherwise; STOP and LOAD skip this test.
            if ((m.action == SAVE || m.action == PLAY || m.action == DELETE) && !sender.m_20310_(2)) return;
            switch (m.action) {
                case SAVE -> {
                    // A parse failure (null) and a failed save produce the same reply text.
                    Timeline t = TimelineIO.fromJson(m.json);
                    if (t != null && TimelineIO.save(t)) {
                        TimelineTriggers.reload();
                        sender.m_213846_(Component.m_237113_("Saved '" + t.name + "'."));
                    } else {
                        sender.m_213846_(Component.m_237113_("Could not save that project."));
                    }
                }
                case PLAY -> {
                    // PLAY parses the JSON sent with the packet, so it runs the editor's current
                    // content whether or not that content was saved. A null parse does nothing.
                    Timeline t = TimelineIO.fromJson(m.json);
                    if (t != null) TimelinePlayer.start(level, sender, t, true);
                }
                case STOP -> TimelinePlayer.stop(sender);
                case LOAD -> {
                    Timeline t = TimelineIO.load(m.name);
                    if (t == null) {
                        sender.m_213846_(Component.m_237113_("No project called '" + m.name + "'."));
                        // This return exits only the queued lambda, so no reply packet is sent.
                        return;
                    }
                    CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                            new EventMakerOpenPacket(TimelineIO.toJson(t), TimelineIO.list()));
                }
                case DELETE -> {
                    // If delete returns false, the player gets no reply at all.
                    if (TimelineIO.delete(m.name)) {
                        TimelineTriggers.reload();
                        sender.m_213846_(Component.m_237113_("Deleted '" + m.name + "'."));
                    }
                }
                // Unknown action codes land here and are ignored.
                default -> {
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}
