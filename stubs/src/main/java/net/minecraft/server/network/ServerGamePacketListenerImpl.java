// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, which keeps the packets sent to it.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    /** The packets sent to the player so far, oldest first. */
    public List<Packet<?>> getSentPackets() {
        return Collections.unmodifiableList(sent);
    }

    /** teleport: moves the player to the position and rotation. */
    public void m_9774_(double x, double y, double z, float yaw, float pitch) {
        // Moves at once; Minecraft also sends a position packet.
        player.m_7678_(x, y, z, yaw, pitch);
    }
}
