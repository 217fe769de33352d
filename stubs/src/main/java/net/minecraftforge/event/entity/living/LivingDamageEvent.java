// Stand-in for Forge's LivingDamageEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent {
}
