// Stand-in for Forge's MobSpawnEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.event.entity.living;

public class MobSpawnEvent {
}
