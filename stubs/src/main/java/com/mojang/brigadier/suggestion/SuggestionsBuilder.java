// Stand-in for Brigadier's SuggestionsBuilder: only what the mod calls, with plain behaviour.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
