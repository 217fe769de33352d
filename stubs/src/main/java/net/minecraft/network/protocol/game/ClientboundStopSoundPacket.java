// Stand-in for Minecraft's ClientboundStopSoundPacket: only what the mod calls, with plain behaviour.
package net.minecraft.network.protocol.game;

public class ClientboundStopSoundPacket {
}
