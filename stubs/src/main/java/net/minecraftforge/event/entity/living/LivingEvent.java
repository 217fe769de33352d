// Stand-in for Forge's LivingEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.event.entity.living;

public class LivingEvent {
}
