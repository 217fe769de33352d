// Stand-in for Forge's NetworkEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.network;

public class NetworkEvent {
}
