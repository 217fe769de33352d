// Stand-in for Minecraft's LocalPlayer: only what the mod calls, with plain behaviour.
package net.minecraft.client.player;

public class LocalPlayer {
}
