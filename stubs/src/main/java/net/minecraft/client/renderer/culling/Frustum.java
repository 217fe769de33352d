// Stand-in for Minecraft's Frustum: only what the mod calls, with plain behaviour.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
