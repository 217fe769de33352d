// Stand-in for Minecraft's InputConstants: only what the mod calls, with plain behaviour.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
