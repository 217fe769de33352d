// Stand-in for Forge's ForgeRegistries: only what the mod calls, with plain behaviour.
package net.minecraftforge.registries;

public class ForgeRegistries {
}
