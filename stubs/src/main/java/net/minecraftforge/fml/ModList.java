// Stand-in for Forge's ModList: only what the mod calls, with plain behaviour.
package net.minecraftforge.fml;

public class ModList {
}
