// Stand-in for Minecraft's Commands: only what the mod calls, with plain behaviour.
package net.minecraft.commands;

public class Commands {
}
