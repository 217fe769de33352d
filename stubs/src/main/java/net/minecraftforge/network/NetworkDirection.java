// Stand-in for Forge's NetworkDirection: only what the mod calls, with plain behaviour.
package net.minecraftforge.network;

public enum NetworkDirection {
}
