// Stand-in for Minecraft's MinecraftServer: only what the mod calls, with plain behaviour.
package net.minecraft.server;

public class MinecraftServer {
}
