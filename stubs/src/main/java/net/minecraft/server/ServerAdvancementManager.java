// Stand-in for Minecraft's ServerAdvancementManager: only what the mod calls, with plain behaviour.
package net.minecraft.server;

public class ServerAdvancementManager {
}
