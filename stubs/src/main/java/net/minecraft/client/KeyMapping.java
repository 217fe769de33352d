// Stand-in for Minecraft's KeyMapping: only what the mod calls, with plain behaviour.
package net.minecraft.client;

public class KeyMapping {
}
