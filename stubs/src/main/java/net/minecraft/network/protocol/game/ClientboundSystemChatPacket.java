// Stand-in for Minecraft's ClientboundSystemChatPacket: a system message for the client's chat, or for its action bar when overlay is set.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
}
