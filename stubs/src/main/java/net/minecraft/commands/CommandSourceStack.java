// Stand-in for Minecraft's CommandSourceStack: only what the mod calls, with plain behaviour.
package net.minecraft.commands;

public class CommandSourceStack {
}
