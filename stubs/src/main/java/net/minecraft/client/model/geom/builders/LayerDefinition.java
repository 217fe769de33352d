// Stand-in for Minecraft's LayerDefinition: only what the mod calls, with plain behaviour.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
