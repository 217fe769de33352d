/*
 * Delivers the timeline to edit and the names of the saved projects to the client, which opens
 * EventMakerScreen with them on its game thread. EventMakerActionPacket sends it in answer to
 * LOAD. The list goes out as a count followed by that many names, and decode rebuilds it in the
 * same order.
 */
package com.valdenor.network;

import com.valdenor.client.eventmaker.EventMakerScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: open the Event Maker with the timeline to edit and the saved list. */
public final class EventMakerOpenPacket {

    private final String json;
    private final List<String> saved;

    public EventMakerOpenPacket(String json, List<String> saved) {
        this.json = json;
        this.saved = saved;
    }

    public static void encode(EventMakerOpenPacket m, FriendlyByteBuf buf) {
        buf.m_130072_(m.json, 262144);
        // For saved = ["intro", "ending"], the buffer holds the JSON, then the count 2, then the
        // two names, each under the 64 limit that decode also uses.
        buf.m_130130_(m.saved.size());
        for (String s : m.saved) buf.m_130072_(s, 64);
    }

    public static EventMakerOpenPacket decode(FriendlyByteBuf buf) {
        String json = buf.m_130136_(262144);
        int n = buf.m_130242_();
        // The list's capacity is presized from the received count n.
        List<String> saved = new ArrayList<>(n);
        for (int i = 0; i < n; i++) saved.add(buf.m_130136_(64));
        return new EventMakerOpenPacket(json, saved);
    }

    public static void handle(EventMakerOpenPacket m, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EventMakerScreen.open(m.json, m.saved)));
        ctx.setPacketHandled(true);
    }
}
