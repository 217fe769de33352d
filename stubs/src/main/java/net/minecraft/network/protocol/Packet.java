// Stand-in for Minecraft's Packet: only what the mod calls, with plain behaviour.
package net.minecraft.network.protocol;

public interface Packet {
}
