// Stand-in for Forge's EntityJoinLevelEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent {
}
