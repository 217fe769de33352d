// Stand-in for Minecraft's ClientboundAddEntityPacket: only what the mod calls, with plain behaviour.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket {
}
