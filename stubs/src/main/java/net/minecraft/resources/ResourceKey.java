// Stand-in for Minecraft's ResourceKey: only what the mod calls, with plain behaviour.
package net.minecraft.resources;

public class ResourceKey {
}
