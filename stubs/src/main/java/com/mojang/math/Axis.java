// Stand-in for Minecraft's Axis: only what the mod calls, with plain behaviour.
package com.mojang.math;

public interface Axis {
}
