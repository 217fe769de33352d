// Stand-in for Forge's SimpleChannel: indexed messages, each encoded into a buffer and decoded again before its handler runs.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.logging.LogUtils;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;

public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private final ResourceLocation name;
    private final boolean compatible;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, boolean compatible) {
        this.name = name;
        this.compatible = compatible;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Invalid discriminator " + index);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate discriminator " + index);
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        byIndex.put(index, message);
        byType.put(type, message);
    }

    /** Client to server: arrives with the local player as sender. Dropped when no player is connected. */
    public <M> void sendToServer(M message) {
        ServerPlayer player = LocalConnection.player();
        if (player != null) deliver(message, NetworkDirection.PLAY_TO_SERVER, player);
    }

    /** Server to clients: the local client receives it when the target reaches its player. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer player = LocalConnection.player();
        if (player != null && target.reaches(player)) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /**
     * Unlike Forge, where the packet crosses the connection and its handler runs later on the
     * receiving side, this stub runs the handler before send or sendToServer returns and also
     * records the delivery in LocalConnection.
     */
    private void deliver(Object message, NetworkDirection direction, ServerPlayer sender) {
        // An incompatible channel drops every packet in this stub, while Forge compares the
        // versions during the login handshake and refuses the connection.
        if (!compatible) return;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encode(message, buf);
        decodeAndHandle(buf, direction, sender);
    }

    @SuppressWarnings("unchecked")
    private <M> void encode(M message, FriendlyByteBuf buf) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        buf.writeByte(m.index());
        m.encoder().accept(message, buf);
    }

    @SuppressWarnings("unchecked")
    private <M> void decodeAndHandle(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        int index = buf.readByte() & 0xFF;
        Message<M> m = (Message<M>) byIndex.get(index);
        if (m == null) throw new IllegalStateException("Received invalid discriminator byte " + index + " on channel " + name);
        if (m.direction().isPresent() && m.direction().get() != direction) {
            throw new IllegalStateException("Message " + m.type().getSimpleName() + " sent in the wrong direction " + direction);
        }
        M decoded = m.decoder().apply(buf);
        LocalConnection.record(new LocalConnection.Delivery(name, direction, decoded));
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        try {
            m.handler().accept(decoded, () -> context);
        } catch (RuntimeException e) {
            // the receiving side fails on its own; the sender never sees it
            LOGGER.error("Error handling {} ({}) on channel {}", m.type().getSimpleName(), direction, name, e);
        }
    }
}
