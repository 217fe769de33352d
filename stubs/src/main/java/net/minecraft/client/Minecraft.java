// Stand-in for Minecraft's Minecraft: only what the mod calls, with plain behaviour.
package net.minecraft.client;

public class Minecraft {
}
