// Stand-in for Minecraft's BuiltInRegistries: only what the mod calls, with plain behaviour.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
