// Stand-in for Minecraft's Registries: only what the mod calls, with plain behaviour.
package net.minecraft.core.registries;

public class Registries {
}
