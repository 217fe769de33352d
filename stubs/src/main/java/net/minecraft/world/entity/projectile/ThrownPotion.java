// Stand-in for Minecraft's ThrownPotion: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.projectile;

public class ThrownPotion {
}
