// Stand-in for Forge's PacketDistributor: only what the mod calls, with plain behaviour.
package net.minecraftforge.network;

public class PacketDistributor {
}
