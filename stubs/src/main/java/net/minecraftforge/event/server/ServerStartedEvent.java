// Stand-in for Forge's ServerStartedEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.event.server;

public class ServerStartedEvent {
}
