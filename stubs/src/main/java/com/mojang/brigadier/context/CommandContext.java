// Stand-in for Brigadier's CommandContext: only what the mod calls, with plain behaviour.
package com.mojang.brigadier.context;

public class CommandContext {
}
