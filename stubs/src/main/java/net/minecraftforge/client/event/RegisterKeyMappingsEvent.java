// Stand-in for Forge's RegisterKeyMappingsEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent {
}
