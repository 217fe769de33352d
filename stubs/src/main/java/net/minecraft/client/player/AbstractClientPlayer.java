// Stand-in for Minecraft's AbstractClientPlayer: only what the mod calls, with plain behaviour.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
