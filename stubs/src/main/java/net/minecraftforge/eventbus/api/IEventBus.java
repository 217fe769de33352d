// Stand-in for Forge's IEventBus: only what the mod calls, with plain behaviour.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
}
