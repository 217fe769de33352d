// Stand-in for Minecraft's FriendlyByteBuf: only what the mod calls, with plain behaviour.
package net.minecraft.network;

public class FriendlyByteBuf {
}
