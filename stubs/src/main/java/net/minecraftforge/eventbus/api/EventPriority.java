// Stand-in for Forge's EventPriority: only what the mod calls, with plain behaviour.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
}
