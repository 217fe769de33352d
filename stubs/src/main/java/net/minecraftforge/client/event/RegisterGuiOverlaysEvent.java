// Stand-in for Forge's RegisterGuiOverlaysEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.client.event;

public class RegisterGuiOverlaysEvent {
}
