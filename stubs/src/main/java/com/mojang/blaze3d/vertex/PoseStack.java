// Stand-in for Minecraft's PoseStack: only what the mod calls, with plain behaviour.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
