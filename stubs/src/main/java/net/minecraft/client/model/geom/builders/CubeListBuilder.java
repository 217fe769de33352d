// Stand-in for Minecraft's CubeListBuilder: only what the mod calls, with plain behaviour.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
