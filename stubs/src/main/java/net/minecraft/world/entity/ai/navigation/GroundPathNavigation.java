// Stand-in for Minecraft's GroundPathNavigation: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation {
}
