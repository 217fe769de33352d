// Stand-in for Minecraft's RenderLayer: only what the mod calls, with plain behaviour.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer {
}
