// Stand-in for Minecraft's RenderLayerParent: only what the mod calls, with plain behaviour.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent {
}
