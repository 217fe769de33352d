// Stand-in for Forge's RegisterCommandsEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
