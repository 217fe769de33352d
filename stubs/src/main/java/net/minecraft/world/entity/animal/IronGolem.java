// Stand-in for Minecraft's IronGolem: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.animal;

public class IronGolem {
}
