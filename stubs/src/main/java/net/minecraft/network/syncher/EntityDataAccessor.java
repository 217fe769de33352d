// Stand-in for Minecraft's EntityDataAccessor: only what the mod calls, with plain behaviour.
package net.minecraft.network.syncher;

public class EntityDataAccessor {
}
