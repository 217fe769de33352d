// Stand-in for Forge's FMLPaths: only what the mod calls, with plain behaviour.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
