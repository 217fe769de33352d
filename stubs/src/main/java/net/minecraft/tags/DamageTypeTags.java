// Stand-in for Minecraft's DamageTypeTags: only what the mod calls, with plain behaviour.
package net.minecraft.tags;

public class DamageTypeTags {
}
