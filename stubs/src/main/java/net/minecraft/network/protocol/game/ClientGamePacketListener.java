// Stand-in for Minecraft's ClientGamePacketListener: the client side of the game connection, as a packet target type.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
