// Stand-in for Minecraft's LightBlock: only what the mod calls, with plain behaviour.
package net.minecraft.world.level.block;

public class LightBlock {
}
