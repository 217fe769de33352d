// Stand-in for Forge's ModConfig: only what the mod calls, with plain behaviour.
package net.minecraftforge.fml.config;

public class ModConfig {
}
