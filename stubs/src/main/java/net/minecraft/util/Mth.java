// Stand-in for Minecraft's Mth: only what the mod calls, with plain behaviour.
package net.minecraft.util;

public class Mth {
}
