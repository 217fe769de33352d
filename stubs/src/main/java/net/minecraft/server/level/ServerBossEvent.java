// Stand-in for Minecraft's ServerBossEvent: only what the mod calls, with plain behaviour.
package net.minecraft.server.level;

public class ServerBossEvent {
}
