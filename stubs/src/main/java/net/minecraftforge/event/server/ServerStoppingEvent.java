// Stand-in for Forge's ServerStoppingEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
