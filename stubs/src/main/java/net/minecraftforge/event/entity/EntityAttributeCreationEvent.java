// Stand-in for Forge's EntityAttributeCreationEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.event.entity;

public class EntityAttributeCreationEvent {
}
