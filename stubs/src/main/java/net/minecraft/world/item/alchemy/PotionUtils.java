// Stand-in for Minecraft's PotionUtils: only what the mod calls, with plain behaviour.
package net.minecraft.world.item.alchemy;

public class PotionUtils {
}
