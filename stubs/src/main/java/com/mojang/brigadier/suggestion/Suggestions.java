// Stand-in for Brigadier's Suggestions: only what the mod calls, with plain behaviour.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
