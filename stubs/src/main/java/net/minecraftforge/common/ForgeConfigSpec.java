// Stand-in for Forge's ForgeConfigSpec: only what the mod calls, with plain behaviour.
package net.minecraftforge.common;

public class ForgeConfigSpec {
}
