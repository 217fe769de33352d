// Stand-in for Minecraft's ArmorStand: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
