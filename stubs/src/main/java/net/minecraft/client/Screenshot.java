// Stand-in for Minecraft's Screenshot: only what the mod calls, with plain behaviour.
package net.minecraft.client;

public class Screenshot {
}
