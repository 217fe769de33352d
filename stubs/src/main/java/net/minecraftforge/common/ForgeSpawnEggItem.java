// Stand-in for Forge's ForgeSpawnEggItem: only what the mod calls, with plain behaviour.
package net.minecraftforge.common;

public class ForgeSpawnEggItem {
}
