// Stand-in for Forge's ModLoadingContext: only what the mod calls, with plain behaviour.
package net.minecraftforge.fml;

public class ModLoadingContext {
}
