// Stand-in for Brigadier's StringArgumentType: only what the mod calls, with plain behaviour.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
