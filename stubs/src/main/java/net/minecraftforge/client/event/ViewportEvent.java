// Stand-in for Forge's ViewportEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.client.event;

public class ViewportEvent {
}
